// Stand-in for Play Games Services v2's sign-in client (not the real library): answers from the
// player that PlayGames reads from the system properties. The server auth code is the lower-case
// hex SHA-256 of "<serverClientId>:<playerId>" (UTF-8), so it changes with either input.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GamesSignInClient {

    GamesSignInClient() {}

    /** There is no sign-in screen: the player from the properties is signed in or nobody is. */
    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.currentPlayer() != null));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        Player player = PlayGames.currentPlayer();
        if (player == null) {
            return Tasks.forException(PlayGames.signInRequired());
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((serverClientId + ":" + player.getPlayerId()).getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(String.format("%064x", new BigInteger(1, hash)));
        } catch (NoSuchAlgorithmException e) {
            return Tasks.forException(e);
        }
    }
}
