package unnamed;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.meldavex.jet.PlatformUtility;

import jp.co.meldavex.BLUE.JniLib;

/**
 * Callback of two roles, told apart by the interface it is called through. Kind 12: window-insets
 * listener on the game surface; each new set of insets refreshes the engine's safe area. Kind 6: completion listener
 * of the in-app review task (given the review manager); success or failure, the engine is told
 * the review has finished.
 */
public final class DeferredCallback implements OnApplyWindowInsetsListener, OnCompleteListener<Object> {

    public DeferredCallback(Object owner, int kind) {
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        PlatformUtility.updateSafeAreaInsets();
        return insets;
    }

    @Override
    public void onComplete(Task<Object> task) {
        JniLib.nativeFinishInAppReview();
    }
}
