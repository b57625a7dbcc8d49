// Stand-in for Play Games Services v2's entry point (not the real library): hands out the clients
// of this package. Who is signed in comes from system properties: `playgames.playerId` (unset or
// empty: nobody is signed in) and `playgames.playerName` (the display name, default ""). The
// achievements come from the JSON file that `playgames.achievements` names (format: see
// AchievementsClient).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class PlayGames {

    private PlayGames() {}

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    /** Each client reads the achievements file anew; its unlocks and increments stay in memory. */
    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient(System.getProperty("playgames.achievements"));
    }

    /** The signed-in player, or null when nobody is signed in. */
    static Player currentPlayer() {
        String id = System.getProperty("playgames.playerId", "");
        return id.isEmpty() ? null : new Player(id, System.getProperty("playgames.playerName", ""));
    }

    /** How a call that needs a signed-in player fails without one. */
    static Exception signInRequired() {
        return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No player is signed in."));
    }
}
