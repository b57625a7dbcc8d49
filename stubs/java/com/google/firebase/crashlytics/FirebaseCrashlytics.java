// Stand-in for Firebase Crashlytics (not the real library): keeps the user id, custom keys and log
// lines it is given, logs every call under tag "FirebaseCrashlytics", and a recorded exception's
// line carries the user id, keys and log lines the report would be sent with.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private String userId;
    private final Map<String, String> customKeys = new TreeMap<>();
    private final List<String> logLines = new ArrayList<>();

    private FirebaseCrashlytics() {}

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }

    public synchronized void log(String message) {
        logLines.add(message);
        Log.i(TAG, "log " + message);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }

    public synchronized void recordException(Throwable throwable) {
        Log.w(TAG, "recordException userId=" + userId + " keys=" + customKeys + " log=" + logLines, throwable);
    }
}
