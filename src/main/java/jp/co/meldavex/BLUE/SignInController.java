/*
 * Acts on the Play Games sign-in result: success reports sign-in, starts a current-player lookup
 * and a server auth code request, and sets the achievements client, while failure clears state and
 * signals completion at once. Both flags are reset before their requests, so the completion signal
 * fires only once both results have arrived.
 */
package jp.co.meldavex.BLUE;

import com.meldavex.jet.BaseGameActivity;
import com.google.android.gms.games.PlayGames;

import java.lang.ref.WeakReference;

/**
 * Google Play Games Services のサインインに関する制御を行う。
 */
public final class SignInController {

    /**
     * Must be assigned before any method runs, because get is called on it directly; because the
     * reference is weak, each method must also cope with the activity having been cleared.
     */
    public WeakReference activityRef;
    public boolean playerInfoReady, authCodeReady;

    public SignInController(){}

    public void onSignInFailed() {
        JniLib.nativeSetIsGooglePlayGamesSignIn(false);
        JniLib.nativeSetServerAuthCode("");
        MainActivity activity = (MainActivity) this.activityRef.get();
        if (activity != null) {
            BaseGameActivity.achievementsClient = null;
        }
        // Failure signals completion straight away, because no player lookup or auth code request
        // follows it.
        JniLib.nativeSetIsCompletedGetPlayerAuthInformation();
    }

    public void onSignInSucceeded() {
        if (this.activityRef.get() == null) {
            return;
        }
        JniLib.nativeSetIsGooglePlayGamesSignIn(true);
        MainActivity activity = (MainActivity) this.activityRef.get();
        if (activity != null) {
            // Cleared before the lookup starts, so a stale true cannot let the auth code callback
            // signal completion too early.
            this.playerInfoReady = false;
            PlayGames.getPlayersClient(activity)
                    .getCurrentPlayer()
                    .addOnCompleteListener(new TaskCallback(0, this, activity));
        }
        this.requestServerAuthCode();
        activity = (MainActivity) this.activityRef.get();
        if (activity != null) {
            BaseGameActivity.achievementsClient = PlayGames.getAchievementsClient(activity);
        }

    }

    public void requestServerAuthCode() {
        final MainActivity activity = (MainActivity) this.activityRef.get();
        if (activity == null) {
            return;
        }
        // Cleared before the request so the player callback waits for this new code instead of an
        // earlier one.
        this.authCodeReady = false;

        String serverClientId =
                activity.getApplicationContext().getString(R.string.server_client_id);

        PlayGames.getGamesSignInClient(activity).requestServerSideAccess(serverClientId, false)
                .addOnCompleteListener(new AuthCompleteListener(this, 2));
    }
}
