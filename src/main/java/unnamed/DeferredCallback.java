package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.b;
import com.meldavex.jet.PlatformUtility;

import jp.co.meldavex.BLUE.JniLib;

/**
 * Callback of two roles, told apart by the interface it is called through. Kind 12: window-insets
 * listener on the game surface; each new set of insets refreshes the engine's safe area. Kind 6: completion listener
 * of the in-app review task (given the review manager); a review info from the request launches the review flow
 * for the running activity through the manager, and the engine is told the review has finished once that launch
 * completes, or at once when the request failed.
 */
public final class DeferredCallback implements OnApplyWindowInsetsListener, OnCompleteListener<Object> {

    private final Object owner;

    public DeferredCallback(Object owner, int kind) {
        this.owner = owner;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        PlatformUtility.updateSafeAreaInsets();
        return insets;
    }

    @Override
    public void onComplete(Task<Object> task) {
        if (task.isSuccessful() && task.getResult() instanceof ReviewInfo) {
            Task launch = ((b) owner).launchReviewFlow(PlatformUtility.activity, (ReviewInfo) task.getResult());
            launch.addOnCompleteListener(this);
            return;
        }
        JniLib.nativeFinishInAppReview();
    }
}
