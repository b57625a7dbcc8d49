/*
 * Messaging service subclass that adds nothing to what FirebaseMessagingService already handles.
 */
package jp.co.meldavex.BLUE;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
}
