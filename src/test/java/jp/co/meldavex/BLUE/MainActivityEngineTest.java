/*
 * Drives MainActivity the way Android would, through lifecycle calls, surface callbacks, touch,
 * pad, key and back input, and compares the ordered EngineLog lines with expected sequences. Each
 * test launches a fresh activity and keeps its surface view, holder and RenderThread; surfaceReady
 * gets that thread stepping, and end tears the activity down and requires the thread to finish
 * within 5 s. Render-thread work is awaited by polling, main-looper work is flushed with idle, and
 * most tests finish with end so no thread outlives its test.
 */
package jp.co.meldavex.BLUE;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.SurfaceHolder;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.window.WindowOnBackInvokedDispatcher;

import app.net.RenderThread;

import com.meldavex.jet.PlatformUtility;
import com.meldavex.jet.VkMainSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity as Android drives it: lifecycle, render thread, surface and input reach the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityEngineTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private VkMainSurfaceView surface;
    private SurfaceHolder holder;
    /**
     * Its idle, pausedState, exitRequested and lock fields are read directly to tell where the
     * thread is in its loop.
     */
    private RenderThread render;

    @Before
    public void create() {
        controller = Launcher.start(MainActivity.class);
        activity = controller.get();
        surface = activity.surfaceView;
        holder = surface.getHolder();
        render = surface.renderState;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 5 s for what another thread makes true. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 tries of 10 ms; the final check turns a timeout into a failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** The logged calls of the named methods, in the order they came. */
    private static List<String> calls(String... methods) {
        List<String> found = new ArrayList<>();
        for (String line : EngineLog.lines()) {
            // Matching the first space-separated token keeps names exact and keeps the
            // interleaving of different methods, which one EngineLog.calls per name would lose.
            if (Arrays.asList(methods).contains(line.split(" ")[0])) found.add(line);
        }
        return found;
    }

    /** Surface created and sized: the render thread steps. */
    private void surfaceReady(int width, int height) throws InterruptedException {
        // Creation alone leaves the thread idle; the size change starts stepping, and only a step
        // clears idle.
        surface.surfaceCreated(holder);
        surface.surfaceChanged(holder, 0, width, height);
        await(() -> !render.idle);
    }

    private void end() throws InterruptedException {
        controller.pause().stop().destroy();
        render.join(5000);
        assertFalse(render.isAlive());
    }

    @Test(timeout = 60000)
    public void lifecycleReachesEngineInOrder() throws Exception {
        // The gyroscope must be present before cppInitSensorManager for the listener checks below
        // to hold.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        PlatformUtility.cppInitSensorManager();
        SensorEventListener gyro = PlatformUtility.sensorListener;

        // Pausing must unregister the listener and resuming must register it again.
        controller.pause();
        assertFalse(shadowOf(sensors).hasListener(gyro));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(gyro));
        assertNull(MainActivity.purchaseManager.lastProductId); // no restore: the engine did not allow it
        controller.pause();
        System.setProperty("GameClient.nativeCanAutoPurchaseQueryTransaction", "true");
        controller.resume();
        System.clearProperty("GameClient.nativeCanAutoPurchaseQueryTransaction");
        // The purchase check finishes through main-looper work, so each poll idles first; exactly
        // one finish call is expected.
        await(() -> {
            idle();
            return EngineLog.calls("nativeFinishPurchaseCheckTransaction").size() == 1;
        });

        // Showing the bars and then gaining focus must leave no system-bar type requested visible.
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        bars.show(WindowInsets.Type.systemBars());
        activity.onWindowFocusChanged(true);
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());

        // TRIM_MEMORY_RUNNING_LOW is logged as 10; the expected order also puts nativeRelease
        // between onStop and onDestroy.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        end();
        assertEquals(Arrays.asList("onResume", "onPause", "onResume", "onPause", "onResume", "onTrimMemory 10", "onPause", "onStop",
                "nativeRelease", "onDestroy"),
                calls("onResume", "onPause", "onStop", "onDestroy", "nativeRelease", "onTrimMemory"));
    }

    @Test(timeout = 60000)
    public void surfaceDrivesRenderThreadAndHandsSizeAndInsetsToEngine() throws Exception {
        surface.surfaceCreated(holder);
        Thread.sleep(100); // the window is not ready yet: the thread idles, the engine is not started
        assertTrue(render.idle);
        assertTrue(EngineLog.calls("init").isEmpty());
        surface.surfaceChanged(holder, 0, 720, 1280);
        // Only once the surface has a size does the engine get init and a single setSDKVersion.
        await(() -> EngineLog.calls("setSDKVersion").size() == 1);

        surface.surfaceDestroyed(holder);
        await(() -> render.idle);
        // After destroy and re-creation, init and setSDKVersion are not repeated, while
        // setSurface, resize and setSafeAreaInsets are logged again.
        surfaceReady(720, 1280);
        controller.pause();
        assertEquals(Arrays.asList("init", "setSDKVersion 35"), calls("init", "setSDKVersion"));

        // Dispatching empty insets adds one more all-zero setSafeAreaInsets line.
        surface.dispatchApplyWindowInsets(new WindowInsets.Builder().build());
        String set = "setSurface null"; // Robolectric's holder has no Surface
        assertEquals(Arrays.asList(set, "resize 720 1280", "setSafeAreaInsets 0 0 0 0", set, "resize 720 1280",
                "setSafeAreaInsets 0 0 0 0", "setSafeAreaInsets 0 0 0 0"),
                calls("setSurface", "resize", "setSafeAreaInsets"));
        controller.resume();
        end();
    }

    @Test(timeout = 60000)
    public void pauseResumeAndDestroyWaitForTheSteppingThread() throws Exception {
        surfaceReady(720, 1280);
        // The test holds the lock: the thread can answer only while the activity waits on the lock.
        synchronized (render.lock) {
            // pause runs on this thread, which already holds the lock, so pause re-enters it
            // instead of blocking.
            controller.pause();
            assertTrue(render.pausedState);
            // WAITING shows the render thread took the pause and parked.
            await(() -> render.getState() == Thread.State.WAITING);
            controller.resume();
            assertFalse(render.pausedState);
            controller.pause().stop().destroy();
            // The flag is already false when destroy returns, so destroy waited for the thread to
            // take its exit request.
            assertFalse(render.exitRequested);
        }
        render.join(5000);
        assertFalse(render.isAlive());
    }

    @Test(timeout = 60000)
    public void surfaceChangedResizesOnNewSizeAlsoWhilePaused() throws Exception {
        surfaceReady(720, 1280);
        // The same size again adds no resize.
        surface.surfaceChanged(holder, 0, 720, 1280);
        assertEquals(1, EngineLog.calls("resize").size());

        controller.pause();
        // A size change from another thread while paused must return within 5 s and still resize
        // to the new size.
        Thread change = new Thread(() -> surface.surfaceChanged(holder, 0, 1280, 720));
        change.start();
        change.join(5000);
        assertFalse(change.isAlive());
        assertEquals(Arrays.asList("resize 720 1280", "resize 1280 720"), EngineLog.calls("resize"));

        render.idle = true; // only a step clears it again
        controller.resume();
        await(() -> !render.idle);
        end();
    }

    private static PointerProperties pointer(int id) {
        PointerProperties p = new PointerProperties();
        p.id = id;
        p.toolType = MotionEvent.TOOL_TYPE_FINGER;
        return p;
    }

    private static PointerCoords[] at(float... xy) {
        PointerCoords[] coords = new PointerCoords[xy.length / 2];
        for (int i = 0; i < coords.length; i++) {
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return coords;
    }

    private static MotionEvent event(long ms, int action, int source, int device, PointerCoords[] coords) {
        // Every event names pointers 3 and 8, but the pointer count is coords.length, so a
        // one-pair event uses only id 3.
        PointerProperties[] pointers = {pointer(3), pointer(8)};
        return MotionEvent.obtain(0, ms, action, coords.length, pointers, coords, 0, 0, 1, 1, device, 0, source, 0);
    }

    @Test(timeout = 60000)
    public void touchOnSurfaceReachesEngine() throws Exception {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_DOWN, 10, 20, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 6, MotionEvent.ACTION_UP, 11, 21, 0));
        // Event times in ms come back in ns, 5 becoming 5000000; on down onTouch precedes its
        // HistoricalTouchEvent, on up it follows.
        assertEquals(Arrays.asList("onTouch 0 0 10 20", "HistoricalTouchEvent 0 0 10 20 5000000",
                "HistoricalTouchEvent 1 0 11 21 6000000", "onTouch 1 0 11 21"),
                calls("onTouch", "HistoricalTouchEvent"));
        end();
    }

    @Test(timeout = 60000)
    public void touchSendsActionPointerAndEveryHistorySampleBeforeTheCurrentOne() throws Exception {
        // Pointer index 1 is put in the action bits, so the down and up events act on pointer id
        // 8.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int source = InputDevice.SOURCE_TOUCHSCREEN;
        surface.onTouchEvent(event(1, MotionEvent.ACTION_POINTER_DOWN | second, source, 0, at(1, 2, 5, 6)));
        MotionEvent move = event(2, MotionEvent.ACTION_MOVE, source, 0, at(1, 2, 5, 6));
        // The samples at time 2 become history and those at time 3 the current ones.
        move.addBatch(3, at(3, 4, 7, 8), 0);
        surface.onTouchEvent(move);
        surface.onTouchEvent(event(4, MotionEvent.ACTION_POINTER_UP | second, source, 0, at(3, 4, 7, 8)));
        // Each line gives action, pointer id, x and y, plus ns for history lines. A pointer down
        // or up reports only the indexed pointer with its masked action, 5 or 6; a move reports
        // each pointer as its older samples, onTouch at the current position, then the current
        // sample again.
        assertEquals(Arrays.asList("onTouch 5 8 5 6", "HistoricalTouchEvent 5 8 5 6 1000000",
                "HistoricalTouchEvent 2 3 1 2 2000000", "onTouch 2 3 3 4", "HistoricalTouchEvent 2 3 3 4 3000000",
                "HistoricalTouchEvent 2 8 5 6 2000000", "onTouch 2 8 7 8", "HistoricalTouchEvent 2 8 7 8 3000000",
                "HistoricalTouchEvent 6 8 7 8 4000000", "onTouch 6 8 7 8"),
                calls("onTouch", "HistoricalTouchEvent"));
        end();
    }

    /** What InputManagerGlobal does when the system reports a device: messages its registered listeners. */
    private static void deviceEvent(int what, int id) {
        // The private method is reached by reflection; idling then delivers the messages it posts
        // to the activity's listener.
        ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
                ClassParameter.from(int.class, what), ClassParameter.from(int.class, id));
        idle();
    }

    @Test(timeout = 60000)
    public void padsAndKeysReachEngine() throws Exception {
        InputManager input = activity.getSystemService(InputManager.class);
        // For this gamepad and joystick device the engine is expected to get platform type 2.
        shadowOf(input).addInputDevice(new InputDevice.Builder().setId(7).setName("pad").setVendorId(0x054C)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        deviceEvent(1, 7); // added
        shadowOf(input).removeInputDevice(7);
        deviceEvent(2, 7); // removed

        MotionEvent stick = event(5, MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 7, at(0.5f, -0.25f));
        // The joystick move is consumed both through the activity's generic-motion path and the
        // surface's touch dispatch, and each reaches the engine as onGenericMotionEvent, never as
        // touch.
        assertTrue(activity.dispatchGenericMotionEvent(stick));
        assertTrue(surface.dispatchTouchEvent(stick));

        for (int key : new int[] {KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_A}) {
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
        // Volume up is passed on to the system, returning false, yet still logged as onKeyDown 24.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        end();
        // A device added after destroy must log nothing: the expected pad lines end with the reset
        // group.
        deviceEvent(1, 7);

        // The reset group comes before the device is added and again on its removal.
        String[] none = {"setPadConnect false", "setPadInputDeviceId 0", "setPadPlatformType 0", "setPadVibrateStatus 0 false false"};
        List<String> pads = new ArrayList<>(Arrays.asList(none));
        pads.addAll(Arrays.asList("setPadConnect true", "setPadInputDeviceId 7", "setPadPlatformType 2", "setPadVibrateStatus 7 false false"));
        pads.addAll(Arrays.asList(none));
        assertEquals(pads, calls("setPadConnect", "setPadInputDeviceId", "setPadPlatformType", "setPadVibrateStatus"));
        assertEquals(Arrays.asList("onGenericMotionEvent 7 0.5 -0.25", "onGenericMotionEvent 7 0.5 -0.25",
                "onKeyDown 96", "onKeyUp 96", "onKeyDown 29", "onKeyUp 29", "onKeyDown 24"),
                calls("onGenericMotionEvent", "onTouch", "HistoricalTouchEvent", "onKeyDown", "onKeyUp"));
    }

    @Test(timeout = 60000)
    public void backOnAndroid13ReachesEngineAsBackKey() throws Exception {
        // The build's aapt (Android 10) cannot set android:enableOnBackInvokedCallback, so Android drops the
        // activity's callback and its own one on top sends KEYCODE_BACK; the activity's acts once opted in.
        WindowOnBackInvokedDispatcher dispatcher = (WindowOnBackInvokedDispatcher)
                activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        // The top callback is Android's own; idling delivers the back key it sends, then the
        // activity's callback is invoked directly, and both give keycode 4 down and up.
        dispatcher.getTopCallback().onBackInvoked();
        idle();
        activity.backInvokedCallback.onBackInvoked();
        assertEquals(Arrays.asList("onKeyDown 4", "onKeyUp 4", "onKeyDown 4", "onKeyUp 4"),
                calls("onKeyDown", "onKeyUp"));
        end();
    }
}
