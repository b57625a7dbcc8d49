// Stand-in for Play Games Services v2's AuthenticationResult (not the real library): whether a
// player is signed in (system property `playgames.playerId` set).
package com.google.android.gms.games;

public final class AuthenticationResult {

    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
