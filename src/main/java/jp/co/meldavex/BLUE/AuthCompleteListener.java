/*
 * Completion listener used by two Play Games tasks: kinds 0 and 1 handle the sign-in
 * authentication result, and any other kind handles the server auth code request.
 */
package jp.co.meldavex.BLUE;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class AuthCompleteListener implements OnCompleteListener {

    public final int kind;
    public final SignInController owner;

    public AuthCompleteListener(SignInController owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onComplete(Task task) {
        SignInController controller = this.owner;
        switch (kind) {
            case 0:
            case 1:
                // Success needs both a successful task and an authenticated result; a failed task
                // goes straight to the failure path and getResult is not called.
                if (task.isSuccessful() && ((AuthenticationResult) task.getResult()).isAuthenticated()) {
                    controller.onSignInSucceeded();
                } else {
                    controller.onSignInFailed();
                }
                break;
            default:
                // A failed request sends an empty code; the completion signal fires here only if
                // the player lookup already set playerInfoReady, so whichever callback finishes
                // second sends it.
                JniLib.nativeSetServerAuthCode(task.isSuccessful() ? (String) task.getResult() : "");
                controller.authCodeReady = true;
                if (controller.playerInfoReady) {
                    JniLib.nativeSetIsCompletedGetPlayerAuthInformation();
                }
                break;
        }
    }
}
