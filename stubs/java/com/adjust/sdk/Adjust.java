// Stand-in for the Adjust SDK v5 facade (not the real library): keeps the config it is started with
// and the global callback parameters, and logs every call under tag "Adjust"; an event's line
// carries the environment, external device id and global parameters it would be sent with.
package com.adjust.sdk;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class Adjust {

    private static final String TAG = "Adjust";
    private static AdjustConfig config;
    private static final Map<String, String> globalCallbackParameters = new TreeMap<>();

    private Adjust() {}

    public static synchronized void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "initSdk " + adjustConfig);
    }

    public static synchronized void addGlobalCallbackParameter(String key, String value) {
        globalCallbackParameters.put(key, value);
        Log.i(TAG, "addGlobalCallbackParameter " + key + "=" + value);
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        Log.i(TAG, "trackEvent " + event + " sdk=" + config + " global=" + globalCallbackParameters);
    }
}
