/*
 * When page script closes its window, reports this to native code with code 0.
 */
package app.net;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.meldavex.jet.JetJniLib;

public final class GameWebChromeClient extends WebChromeClient {
    @Override
    public final void onCloseWindow(WebView webView) {
        JetJniLib.onCloseWebView(0);
    }
}
