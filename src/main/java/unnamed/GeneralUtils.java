package unnamed;

import android.util.Log;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Static precondition checks plus two callbacks, each kind serving one of the interfaces:
 * kind 23 receives the notification-permission result, kind 24 the completion of a topic
 * subscription. Neither result changes anything; both are logged under "GeneralUtils".
 */
public final class GeneralUtils implements ActivityResultCallback<Boolean>, OnCompleteListener<Void> {

    public GeneralUtils(int kind) {
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void reportError(String message) {
        throw new IllegalArgumentException(message);
    }

    @Override
    public void onActivityResult(Boolean granted) {
        Log.i("GeneralUtils", "notification permission granted: " + granted);
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (task.isSuccessful()) {
            Log.i("GeneralUtils", "topic subscription done");
        } else {
            Log.w("GeneralUtils", "topic subscription failed", task.getException());
        }
    }
}
