package unnamed;

import android.view.KeyEvent;
import android.window.OnBackInvokedCallback;

import com.meldavex.jet.JetJniLib;

/**
 * Back gesture or button on Android 13 and later: handed to the engine as a KEYCODE_BACK press,
 * the way older releases deliver it through onKeyDown/onKeyUp.
 */
public final class BackInvokedCallbackHolder implements OnBackInvokedCallback {

    @Override
    public void onBackInvoked() {
        JetJniLib.onKeyDown(KeyEvent.KEYCODE_BACK);
        JetJniLib.onKeyUp(KeyEvent.KEYCODE_BACK);
    }
}
