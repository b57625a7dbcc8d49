// Stand-in for Firebase Analytics (not the real library): keeps the user id and user properties it
// is given and logs every call under tag "FirebaseAnalytics"; an event's line carries the user id
// and properties it would be sent with.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private String userId;
    private final Map<String, String> userProperties = new TreeMap<>();

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "setUserId " + id);
    }

    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.i(TAG, "setUserProperty " + name + "=" + value);
    }

    public synchronized void logEvent(String name, Bundle params) {
        Log.i(TAG, "logEvent " + name + " " + params + " userId=" + userId + " userProperties=" + userProperties);
    }
}
