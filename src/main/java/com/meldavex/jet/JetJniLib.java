/*
 * Binds Java to the native engine. Most members are native entry points that push lifecycle
 * changes, frame steps, surface and input events, device state, and network and web view results
 * into native code. The one Java method, cppCreateNetworkLoader, takes request fields as raw UTF-8
 * byte arrays, packs them into a Bundle and starts an HttpTaskLoader on the main activity's
 * LoaderManager. It needs activityHolder to be set first. networkProgress and networkFinished also
 * take a loader_id.
 */
package com.meldavex.jet;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Surface;

import core.ActivityHolder;

import jp.co.meldavex.BLUE.MainActivity;

public class JetJniLib {

    /**
     * cppCreateNetworkLoader casts this holder's mainActivity to MainActivity, so it must be
     * assigned before any request. Otherwise the request fails inside that method's catch and no
     * loader starts.
     */
    public static ActivityHolder activityHolder;

    public static native void init();
	public static native void setLoadingFlag(boolean is_loading);
    public static native void onTouch(int action, int pointer_id, int x, int y);
    public static native void setPadConnect(boolean is_connect);
    public static native void setPadInputDeviceId(int input_device_id);
    public static native void setPadPlatformType(int ptype);
    public static native void setDispDpi(int dpi);
    public static native void setSDKVersion(int version);

    public static native void setCPUInfo(float cpu_max_ghz, int corenum);
    public static native void setBatteryStatus(boolean is_batt_charging, float batt_level);

    public static native void HistoricalTouchEvent(int action, int x, int y, int p, long ms);

    public static native void onKeyDown(int keyCode);
    public static native void onKeyUp(int keyCode);

    public static native void onTrimMemory(int level);
    public static native void step(int fps);
    public static native void resize(int width, int height);
    public static native void setSafeAreaInsets(int top, int left, int bottom, int right);
    public static native void onPause();
    public static native void onResume();
    public static native void networkPooling();
    public static native void onStop();
    public static native void onDestroy();

    public static native void setSurface(final Surface surface);
    public static native void setAssetManager(AssetManager mgr);
    public static native void setActivity(Activity activity);
    public static native void retSoftwareKeyboard(String text);
    public static native void onGenericMotionEvent( int deviceId, float x, float y ); // for GamePad.
	public static native void setPadVibrateStatus(int pad_id, boolean is_lstrength, boolean is_rstrength);
	public static native void setVibrateStatus(boolean is_lstrength, boolean is_rstrength);

    /**
     * network native function
     */
    public static native void networkFinished(int loader_id, int http_status, int response_type, byte[] recv_buf, int recv_byte, int retry_cnt, int time, Object[] responseHeaderNames, Object[] responseHeaderValues);

    public static native void networkProgress(int loader_id, int progress, int total_size);
    /**
     * webview native function
     */
	public static native void onCloseWebView(int status);

    /**
     * Every byte array argument except requestParam is decoded as UTF-8, so none may be null.
     * requestHeaderNames and requestHeaderValues must hold byte[] elements, and the values array
     * must be at least as long as the names array. Any failure is caught below and no request is
     * started.
     */
    public static void cppCreateNetworkLoader(
        int loader_id, 
        int requestOption, 
        int retryNum, 
        int timeoutSecond, 
        byte[] urlString, 
        byte[] pathString, 
        byte[] basicUserName, 
        byte[] basicPassword, 
        byte[] secretkeyStr, 
        byte[] requestParam, 
        byte[] binaryParamName, 
        byte[] authHeader, 
        Object[] requestHeaderNames, 
        Object[] requestHeaderValues
    ) {
        byte[] namebuf = null;
        byte[] valuebuf = null;

        try {
            // 11 is only the initial capacity; the header entries added in the loop grow the
            // bundle past it.
            Bundle bundle = new Bundle(11);
            /** create bundle data */
            // url
            bundle.putString("urlString", new String(urlString, "UTF-8"));
            // request option
            bundle.putLong("requestOption", requestOption);
            // path string
            bundle.putString("pathString", new String( pathString, "UTF-8"));
            // basic user name
            bundle.putString("basicUserName", new String(basicUserName, "UTF-8"));
            // basic password
            bundle.putString("basicPassword", new String(basicPassword, "UTF-8"));
            // secret key
            bundle.putString("secretKey", new String( secretkeyStr, "UTF-8"));
            // request parameters as raw bytes
            bundle.putByteArray("requestParam", requestParam);
            // binary param name
            bundle.putString("binaryParamName", new String(binaryParamName, "UTF-8"));
            // auth header
            bundle.putString("authHeader", new String(authHeader, "UTF-8"));
            // request header
            // number of request headers
            bundle.putInt("requestHeaderNum", requestHeaderNames.length);
            // Headers are flattened into indexed keys. For example, two headers give
            // requestHeaderNum 2 and the keys requestHeaderNames0, requestHeaderValues0,
            // requestHeaderNames1 and requestHeaderValues1.
            for(int i = 0; i < requestHeaderNames.length; i++) {
                namebuf = (byte[])requestHeaderNames[i];
                bundle.putString("requestHeaderNames"+i, new String(namebuf, "UTF-8"));
                valuebuf = (byte[])requestHeaderValues[i];
                bundle.putString("requestHeaderValues"+i, new String(valuebuf, "UTF-8"));
            }

            // retry num
            bundle.putInt("retryNum", retryNum);
            // timeout sec
            bundle.putInt("timeoutSecond", timeoutSecond);

            // The request is assumed online here and the flag is cleared below. When offline the
            // request still reaches the loader, only with this flag false.
            bundle.putBoolean("enableNetwork", true);

            MainActivity activity = ((MainActivity) activityHolder.mainActivity);
            ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, hence the null
            // check before isConnected.
            NetworkInfo netinfo = cm.getActiveNetworkInfo();
            if(netinfo == null || !netinfo.isConnected()) {
                bundle.putBoolean("enableNetwork", false);
            }
            android.app.LoaderManager lm = activity.getLoaderManager();
            Context ac = activity.getApplicationContext();

            HttpTaskLoader loader = new HttpTaskLoader();
            loader.context = ac;

            // restartLoader drops any existing loader with this id and starts a new one with the
            // bundle as its arguments, so reusing an id replaces the earlier request.
            lm.restartLoader(loader_id, bundle, loader);
        } catch(Exception e) {
            // A stack trace is printed only for exceptions without a message; any other exception
            // ends the method with no output.
            if (e.getMessage() == null) {
                e.printStackTrace();
            }
        }
    }
}
