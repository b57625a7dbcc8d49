// Stand-in for Firebase Cloud Messaging (not the real library): keeps the topics subscribed to and
// logs each under tag "FirebaseMessaging". A topic name must match [a-zA-Z0-9-_.~%]{1,900}, as the
// library documents; another fails the task with IllegalArgumentException.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;

public final class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !topic.matches("[a-zA-Z0-9\\-_.~%]{1,900}")) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        topics.add(topic);
        Log.i("FirebaseMessaging", "subscribeToTopic " + topic + " subscribed=" + topics);
        return Tasks.forResult(null);
    }
}
