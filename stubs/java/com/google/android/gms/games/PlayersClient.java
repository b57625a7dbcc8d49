// Stand-in for Play Games Services v2's players client (not the real library): the current player
// is the one PlayGames reads from the system properties; without one the task fails.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayersClient {

    PlayersClient() {}

    public Task<Player> getCurrentPlayer() {
        Player player = PlayGames.currentPlayer();
        return player == null ? Tasks.forException(PlayGames.signInRequired()) : Tasks.forResult(player);
    }
}
