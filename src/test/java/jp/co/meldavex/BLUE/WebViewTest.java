/*
 * Robolectric tests for the web view that the engine drives through PlatformUtility's static cpp*
 * calls, with the open view held in PlatformUtility.webView. The first test covers placement from
 * fractions of the surface and reuse of the open view. It also covers the background colour, which
 * carries over to later views, and the clearing of cache and cookies, closing, and the making of a
 * fresh view. The second test feeds URLs and page events to the view's WebViewClient and
 * WebChromeClient. It checks the clipboard copy and browser intent that some URLs cause, and the
 * setLoadingFlag and onCloseWebView calls that EngineLog records.
 */
package jp.co.meldavex.BLUE;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldavex.jet.PlatformUtility;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The web view the engine opens over the game, through PlatformUtility's cpp* calls. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void launch() {
        // The view is held in a static field, so it is cleared before each test to keep a view
        // from an earlier test from being reused.
        PlatformUtility.webView = null;
        controller = Launcher.start(MainActivity.class);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView open(String url, boolean clearCache) {
        // The four fractions place and size the view against the surface, in this order: left,
        // top, width, height.
        PlatformUtility.cppOpenWebView(url, 0.1f, 0.2f, 0.5f, 0.25f, clearCache);
        idle();
        return PlatformUtility.webView;
    }

    @Test(timeout = 60000)
    public void openReuseColourAndClose() {
        PlatformUtility.cppSetWebViewBackgroundColor(0xff112233);
        WebView view = open("event/index.html", false);
        ShadowWebView shadow = shadowOf(view);
        // In the root layout MainActivity filled, placed and sized by the 320x470 surface.
        assertSame(((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0), view.getParent());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // On the 320x470 surface, left is 0.1*320=32, top is 0.2*470=94, width is 0.5*320=160, and
        // height is 0.25*470=117.5, cut to 117.
        assertEquals(Arrays.asList(32, 94, 160, 117), Arrays.asList(lp.leftMargin, lp.topMargin, lp.width, lp.height));
        String url = shadow.getLastLoadedUrl();
        // A relative URL is loaded as a file under the app's external files directory.
        assertTrue(url, url.startsWith("file:///") && url.endsWith("/Android/data/jp.co.meldavex.BLUE/files/event/index.html"));
        assertFalse(shadow.wasClearCacheCalled());
        // A colour set before any view is open still applies to the view opened next.
        assertEquals(0xff112233, shadow.getBackgroundColor());

        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://example.com", "session=1");
        // This is a second open while a view is open. It reuses that view and keeps its layout, so
        // the width stays 160 despite the new fractions of 0,0,1,1. It loads the new URL, and
        // because clearCache is true it clears the cache and the cookies.
        PlatformUtility.cppOpenWebView("https://example.com/news", 0, 0, 1, 1, true);
        idle();
        assertSame(view, PlatformUtility.webView);
        assertEquals(160, view.getLayoutParams().width);
        assertEquals("https://example.com/news", shadow.getLastLoadedUrl());
        assertTrue(shadow.wasClearCacheCalled());
        assertNull(cookies.getCookie("https://example.com"));

        PlatformUtility.cppSetWebViewBackgroundColor(0xff445566);
        idle();
        assertEquals(0xff445566, shadow.getBackgroundColor());

        PlatformUtility.cppCloseWebView();
        idle();
        assertNull(view.getParent());
        assertTrue(shadow.wasDestroyCalled());
        WebView next = open("https://example.com/", false);
        // After a close, open makes a new view, and that view still takes the last colour that was
        // set.
        assertNotSame(view, next);
        assertEquals(0xff445566, shadowOf(next).getBackgroundColor());
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // A dynamic proxy answers isForMainFrame with mainFrame and every other method with the
        // same Uri, which covers getUrl.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame
                        : Uri.parse("https://example.com/"));
    }

    @Test(timeout = 60000)
    public void clientRules() {
        WebView view = open("https://example.com/", false);
        WebViewClient client = shadowOf(view).getWebViewClient();
        EngineLog.start();

        // A "#_copy" URL is handled in place: the clipboard receives "ABC123", taken from the
        // URL's path.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/code/ABC123#_copy"));
        ClipboardManager clipboard = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A "#_blank" URL is sent to an ACTION_VIEW intent without its fragment rather than loaded
        // in the view.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/help#_blank"));
        idle();
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());
        // The close URLs give codes 5, 12 (from query=close12), 7 (when followed by another
        // fragment) and 0 (for the non-numeric "X"). These are the first four entries of the
        // onCloseWebView list checked at the end.
        for (String url : new String[] {"https://example.com/#_close5", "https://example.com/?query=close12&b=1",
                "https://example.com/?a=1&query=close7#top", "https://example.com/#_closeX"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(view, url));
        }
        // Any other URL is left for the view to load.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/next"));

        client.onPageStarted(view, "https://example.com/", null);
        client.onPageFinished(view, "https://example.com/");
        client.onPageStarted(view, "https://example.com/a", null);
        WebResourceError lookup = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        };
        // Errors and HTTP errors for requests outside the main frame are ignored, so neither -2
        // nor 500 appears in the record.
        client.onReceivedError(view, request(false), lookup);
        // A main-frame error ends loading and closes with its error code, -2.
        client.onReceivedError(view, request(true), lookup);
        client.onPageStarted(view, "https://example.com/b", null);
        client.onReceivedHttpError(view, request(false), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        // A main-frame HTTP error ends loading and closes with its status, 404.
        client.onReceivedHttpError(view, request(true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        // The page closing itself sends 0.
        shadowOf(view).getWebChromeClient().onCloseWindow(view);

        // The three page starts each set the flag true. The finish, the main-frame error and the
        // main-frame 404 each set it false.
        assertEquals(Arrays.asList("setLoadingFlag true", "setLoadingFlag false", "setLoadingFlag true",
                "setLoadingFlag false", "setLoadingFlag true", "setLoadingFlag false"), EngineLog.calls("setLoadingFlag"));
        assertEquals(Arrays.asList("onCloseWebView 5", "onCloseWebView 12", "onCloseWebView 7", "onCloseWebView 0",
                "onCloseWebView -2", "onCloseWebView 404", "onCloseWebView 0"), EngineLog.calls("onCloseWebView"));
    }
}
