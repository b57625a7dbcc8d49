package jp.co.meldavex.BLUE;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program: Robolectric, as the host, launches MainActivity through the manifest and takes it
 * through create, start, resume, pause, stop and destroy; then prints what the engine stand-in received.
 * Run with: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /** The host's part: what a device always has before an app starts. */
    static void host() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("status", 2).putExtra("level", 80).putExtra("scale", 100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    /** Points the engine stand-in at a fresh log, does the host's part and launches the activity. */
    static <T extends MainActivity> ActivityController<T> start(Class<T> type) {
        EngineLog.start();
        host();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void launch() {
        start(MainActivity.class).pause().stop().destroy();
        for (String line : EngineLog.lines()) System.out.println(line);
    }
}
