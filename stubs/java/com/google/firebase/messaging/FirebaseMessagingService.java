// Stand-in for Firebase Cloud Messaging's service base class (not the real library): a plain
// android.app.Service that no message ever reaches, as nothing here delivers push messages.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
