/*
 * Executes WebView commands posted as messages: what 0 creates the view on first use and loads a
 * URL, what 1 tears it down, and what 2 sets the background colour; other values do nothing. The
 * view and its settings live in static PlatformUtility fields shared with other code.
 */
package app.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.meldavex.jet.PlatformUtility;

/**
 * WebView
 */
public final class WebViewHandler extends Handler {

    @Override
    public final void handleMessage(Message message) {
        float x;
        float y;
        float w;
        float h;
        int containerWidth;
        int containerHeight;
        float scaleX;
        float scaleY;
        ViewGroup.MarginLayoutParams params;

        Bundle data = message.getData();
        if (message.what == 0) {
            String url = data.getString("url");
            boolean clearCache = data.getBoolean("is_clear_cache");
            // Position and size are read only when the view is created; later loads reuse the view
            // and ignore x, y, w and h.
            if (PlatformUtility.webView == null) {
                x = data.getFloat("x");
                y = data.getFloat("y");
                w = data.getFloat("w");
                h = data.getFloat("h");

                containerWidth = PlatformUtility.surfaceView.getWidth();
                containerHeight = PlatformUtility.surfaceView.getHeight();
                // x, y, w and h are fractions of the surface. On a 1080x1920 surface, w 0.5 and h
                // 0.25 give 540x480, and x 0.25 gives a 270 px left margin; the casts truncate.
                scaleX = containerWidth;
                scaleY = containerHeight;

                PlatformUtility.webView = new WebView(PlatformUtility.activity);
                PlatformUtility.webView.setWebChromeClient(new GameWebChromeClient());
                PlatformUtility.webView.setWebViewClient(new GameWebViewClient());
                // Page script must run for window.close to reach GameWebChromeClient.
                PlatformUtility.webView.getSettings().setJavaScriptEnabled(true);
                PlatformUtility.webView.setVerticalScrollbarOverlay(true);
                PlatformUtility.webView.getSettings().setLoadWithOverviewMode(true);
                PlatformUtility.webView.getSettings().setUseWideViewPort(true);
                PlatformUtility.webView.getSettings().setBuiltInZoomControls(false);
                params = new FrameLayout.LayoutParams((int) (w * scaleX), (int) (h * scaleY));
                params.setMargins((int) (x * scaleX), (int) (y * scaleY), 0, 0);
                // Uses the colour last stored by message 2, so a colour set before creation still
                // applies.
                PlatformUtility.webView.setBackgroundColor(PlatformUtility.backgroundColor);
                PlatformUtility.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                PlatformUtility.frameLayout.addView(PlatformUtility.webView, params);
            }

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // clearCache(true) also deletes disk files; cookie removal runs asynchronously, and
            // flush writes the cleared store.
            if (clearCache) {
                PlatformUtility.webView.clearCache(true);
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
            }

            // Runs whether or not the view was just created, replacing any page already shown.
            PlatformUtility.webView.loadUrl(url);

            return;
        } else if (message.what == 1) {
            WebView webView = PlatformUtility.webView;
            if (webView != null) {
                // Clients are detached before destroy so that no later page or close events reach
                // native code; clearing the field lets the next message 0 build a new view.
                PlatformUtility.frameLayout.removeView(webView);
                PlatformUtility.webView.stopLoading();
                PlatformUtility.webView.setWebViewClient(null);
                PlatformUtility.webView.setWebChromeClient(null);
                PlatformUtility.webView.destroy();
                PlatformUtility.webView = null;
                return;
            }

        } else if (message.what == 2) {
            int color = data.getInt("rgba");
            PlatformUtility.backgroundColor = color;
            WebView webView = PlatformUtility.webView;
            if (webView != null) {
                webView.setBackgroundColor(color);
            }

            return;
        }
    }
}
