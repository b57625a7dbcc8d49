/*
 * Checks the device services PlatformUtility offers the engine, each test against a freshly
 * launched MainActivity that is paused, stopped and destroyed afterwards. Tests call the cpp*
 * methods directly, then inspect the platform's shadowed managers: sensor listeners, scheduled
 * alarms, posted notifications, vibrator patterns, the clipboard, started activities, storage
 * paths and a PBKDF2 key. Work that the methods post to the main thread runs only when idle()
 * drains the main looper, so where idle() sits among the calls decides what each assertion can
 * see.
 */
package jp.co.meldavex.BLUE;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;

import com.meldavex.jet.PlatformUtility;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Device services the engine reaches through PlatformUtility's cpp* calls. */
@RunWith(RobolectricTestRunner.class)
public class PlatformServicesTest {
    /**
     * Kept so close can drive the activity through pause, stop and destroy, and so the gyroscope
     * test can pause and resume it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = Launcher.start(MainActivity.class);
        activity = controller.get();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Runs everything queued on the main looper, which holds posted work until it is drained.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test(timeout = 60000)
    public void gyroscopeListensBetweenInitAndTerm() {
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyro);
        // Init registers PlatformUtility's listener on the gyroscope, and an event's three values
        // become the X, Y and Z rotations exactly.
        PlatformUtility.cppInitSensorManager();
        assertTrue(sensors.hasListener(PlatformUtility.sensorListener, gyro));
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyro, new float[] {0.5f, -1.25f, 2f}).build());
        assertEquals(0.5f, PlatformUtility.cppGetGyroSensorRotateX(), 0f);
        assertEquals(-1.25f, PlatformUtility.cppGetGyroSensorRotateY(), 0f);
        assertEquals(2f, PlatformUtility.cppGetGyroSensorRotateZ(), 0f);

        // Pausing removes the listener and resuming adds it back, with no further init call.
        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        controller.resume();
        assertTrue(sensors.hasListener(PlatformUtility.sensorListener, gyro));

        // Term removes the listener and resets the rotations to 0.
        PlatformUtility.cppTermSensorManager();
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(0f, PlatformUtility.cppGetGyroSensorRotateX(), 0f);
        assertEquals(0f, PlatformUtility.cppGetGyroSensorRotateZ(), 0f);
    }

    @Test(timeout = 60000)
    public void localNotificationFiresOnlyOutsideTheForeground() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager posted =
                shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        long now = System.currentTimeMillis();
        // Delays are in seconds and two shows share id 7, so the later replaces the earlier: two
        // alarms remain, and the next fires near now + 60000 ms, checked within 5 s.
        PlatformUtility.cppLocalNotificationShow("Stamina is full", 3600, 7);
        PlatformUtility.cppLocalNotificationShow("Event starts", 60, 7);
        PlatformUtility.cppLocalNotificationShow("Gift arrived", 600, 8);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 5000);

        // Sending the alarm's PendingIntent by hand delivers it as the alarm would.
        alarm.operation.send();
        idle();
        assertEquals(0, posted.size()); // the game is in front

        // Marking the app's process as cached means the game is no longer in front, so the second
        // delivery posts a notification.
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        alarm.operation.send();
        idle();
        // The notification keeps id 7, shows BLUE as title and the shown text as body, uses the
        // app icon and opens MainActivity when tapped.
        Notification notification = posted.getNotification(7);
        assertEquals("BLUE", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Event starts", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Cancelling 7 unschedules its alarm and leaves id 8's, whose intent carries the id as
        // notification_id.
        PlatformUtility.cppLocalNotificationCancel(7);
        scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(8, shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("notification_id", 0));
    }

    @Test(timeout = 60000)
    public void vibrationSegmentsSkipsRepeatsAndHonoursSilentMode() {
        ShadowVibrator vibrator = shadowOf(PlatformUtility.vibrator);
        // A duration becomes a pattern of a 3 ms delay and pieces of at most 5000 ms: 12000 gives
        // 3, 5000, 5000, 2000.
        PlatformUtility.cppVibrate(12000, 128);
        assertArrayEquals(new long[] {3, 5000, 5000, 2000}, vibrator.getPattern());
        PlatformUtility.cppVibrate(0, 128); // same amplitude, no duration: skipped
        assertArrayEquals(new long[] {3, 5000, 5000, 2000}, vibrator.getPattern());
        PlatformUtility.cppVibrate(0, 90); // no duration: the whole 15 s less the delay
        assertArrayEquals(new long[] {3, 5000, 5000, 4997}, vibrator.getPattern());
        // 5000 fits in one piece, so the pattern is only the delay and that piece.
        PlatformUtility.cppVibrate(5000, 90);
        assertArrayEquals(new long[] {3, 5000}, vibrator.getPattern());
        // Amplitude 0 cancels any vibration.
        PlatformUtility.cppVibrate(0, 0);
        assertTrue(vibrator.isCancelled());

        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // In silent ringer mode the phone's motor stays off.
        PlatformUtility.cppVibrate(1000, 50);
        assertFalse(vibrator.isVibrating());

        // Robolectric has no pad with motors: without one (id 0, unknown id, motor past 3) nothing vibrates.
        PlatformUtility.cppPadVibrate(0, 0, 1000, 50);
        PlatformUtility.cppPadVibrate(99, 0, 1000, 50);
        PlatformUtility.cppPadVibrate(99, 4, 1000, 50);
        assertFalse(vibrator.isVibrating());
    }

    @Test(timeout = 60000)
    public void clipboardBrowserStoreAndFinish() throws Exception {
        PlatformUtility.cppSetClipboard("FRIEND-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("FRIEND-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ShadowActivity started = shadowOf(activity);
        started.clearNextStartedActivities(); // the notification permission request at launch
        Thread engine = new Thread(() -> PlatformUtility.cppOpenWebBrowser("https://example.com/news"));
        engine.start();
        engine.join(5000);
        assertNull(started.peekNextStartedActivity()); // waits for the UI thread
        // Draining the main looper performs the start, which is a VIEW intent for the URL.
        idle();
        Intent browser = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());

        // Store intents target the Play Store app's package; an empty package name falls back to
        // this app's own id.
        PlatformUtility.cppOpenGooglePlayStore("com.example.other");
        Intent store = started.getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.other", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        PlatformUtility.cppOpenGooglePlayStore("");
        assertEquals("https://play.google.com/store/apps/details?id=jp.co.meldavex.BLUE",
                started.getNextStartedActivity().getDataString());

        PlatformUtility.cppFinishActivity();
        assertTrue(activity.isFinishing());
    }

    @Test(timeout = 60000)
    public void directoriesAndKeyDerivation() throws Exception {
        // Both directories come back as the activity's own paths, and when shared storage is not
        // mounted the external one is an empty string.
        assertEquals(activity.getFilesDir().toString(), PlatformUtility.cppGetApplicationFilesDir());
        assertEquals(activity.getExternalFilesDir(null).toString(), PlatformUtility.cppGetApplicationExternalFilesDir());
        ShadowEnvironment.setExternalStorageState("unknown"); // no shared storage
        assertEquals("", PlatformUtility.cppGetApplicationExternalFilesDir());

        // RFC 6070: PBKDF2-HMAC-SHA1("password", "salt", 2 iterations) = ea6c014d...
        byte[] salt = "salt".getBytes(StandardCharsets.US_ASCII);
        assertEquals("ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957",
                String.format("%040x", new BigInteger(1, PlatformUtility.cppGenerateKeyWithPBKDF2("password", salt, 2, 20))));
        // Asking for 32 bytes gives 32, past the 20 bytes of a single SHA-1 block.
        assertEquals(32, PlatformUtility.cppGenerateKeyWithPBKDF2("password", salt, 2, 32).length);
    }
}
