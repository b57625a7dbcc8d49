// Stand-in for Play Games Services v2's Player (not the real library): the id and display name
// taken from the system properties `playgames.playerId` / `playgames.playerName`.
package com.google.android.gms.games;

public final class Player {

    private final String playerId;
    private final String displayName;

    Player(String playerId, String displayName) {
        this.playerId = playerId;
        this.displayName = displayName;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getDisplayName() {
        return displayName;
    }
}
