/*
 * Forwards WebView events to native code. Page start and finish set and clear its loading flag,
 * and main-frame failures clear the flag and close the view with the error or HTTP status code.
 * URLs with special suffixes or markers are intercepted to copy text, open the external browser,
 * or close with a code.
 */
package app.net;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldavex.jet.JetJniLib;
import com.meldavex.jet.PlatformUtility;

public final class GameWebViewClient extends WebViewClient {

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        JetJniLib.setLoadingFlag(false);
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        JetJniLib.setLoadingFlag(true);
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(webView, request, error);
        // Failures of subresources such as images or scripts are ignored; only a failure of the
        // top-level page closes the view.
        if (request.isForMainFrame()) {
            JetJniLib.setLoadingFlag(false);
            JetJniLib.onCloseWebView(error.getErrorCode());
        }
    }

    @Override
    public final void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(webView, request, errorResponse);
        if (request.isForMainFrame()) {
            JetJniLib.setLoadingFlag(false);
            JetJniLib.onCloseWebView(errorResponse.getStatusCode());
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url.endsWith("#_copy")) {
            PlatformUtility.cppSetClipboard(
                    url.substring(url.lastIndexOf("/") + 1, url.length() - 6));
            return true;
        } else if (url.endsWith("#_blank")) {
            // Strips the 7-character "#_blank" and opens the remaining URL outside the WebView.
            PlatformUtility.cppOpenWebBrowser(
                    url.substring(0, url.length() - 7));
            return true;

        } else {

            String[] markers = new String[]{"#_close", "?query=close", "&query=close"};
            for (int i = 0; i < 3; i++) {
                int index = url.indexOf(markers[i]);
                if (index != -1) {
                    // Markers are tried in order and the first one found wins;
                    // "...?query=close42&x=1" gives "42&x=1", which is cut at "&" to 42. An empty
                    // or non-numeric code closes with 0.
                    String codeText = url.substring(markers[i].length() + index);
                    int end = codeText.indexOf("&");
                    // A "#" is looked for only when no "&" follows the marker.
                    if (end == -1) {
                        end = codeText.indexOf("#");
                    }
                    if (end != -1) {
                        codeText = codeText.substring(0, end);
                    }
                    int code = 0;
                    if (codeText.length() > 0) {
                        try {
                            code = Integer.parseInt(codeText);
                        } catch (NumberFormatException unused) {
                        }
                    }
                    JetJniLib.onCloseWebView(code);
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(webView, url);
        }
    }
}
