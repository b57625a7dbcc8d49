package app.net;

import android.os.Build;

import com.meldavex.jet.JetJniLib;
import com.meldavex.jet.VkMainSurfaceView;

public final class RenderThread extends Thread {

    /** lock */
    public final Object lock;

    /** set once the native library has been initialized */
    public boolean initialized;

    public volatile boolean surfaceReady;

    public volatile boolean windowReady;

    public volatile boolean idle;

    /** now pause */
    public boolean pausedState;

    /** try pause */
    public boolean pauseRequested;

    /** set by the activity to stop the thread; cleared by the thread once it has stopped */
    public boolean exitRequested;

    public RenderThread() {
        lock = new Object();

        initialized = false;

        surfaceReady = false;
        windowReady = false;
        idle = false;
        pausedState = false;
        pauseRequested = false;
        exitRequested = false;
    }

    /**
     * Pause changes are applied under the lock and announced with notifyAll; while paused the loop
     * waits, then re-checks after any notify. An exit request ends the loop.
     */
    public final void runLoop() throws InterruptedException {
        while (true) {
            synchronized (lock) {
                if (exitRequested) {
                    return;
                }

                if (pausedState != pauseRequested) {
                    pausedState = pauseRequested;
                    lock.notifyAll();
                }

                if (pausedState) {
                    lock.wait();
                    continue;
                }
            }

            // Steps only while both surface and window are ready; otherwise it marks itself idle
            // and polls every 1 ms.
            if (surfaceReady && windowReady) {
                idle = false;

                // Native init and SDK version are set once, on this thread, before the first step.
                if (!initialized) {
                    JetJniLib.init();
                    JetJniLib.setSDKVersion(Build.VERSION.SDK_INT);
                    initialized = true;
                }

                JetJniLib.step(0);

                if (VkMainSurfaceView.eventHandler != null) {
                    JetJniLib.networkPooling();
                }
                continue;
            }

            idle = true;
            Thread.sleep(1);
        }
    }

    @Override
    public final void run() {
        setName("VkThread " + getId());

        try {
            runLoop();
        } catch (InterruptedException ex) {
            // Interruption ends the thread quietly; other throwables propagate.
            return;
        } finally {
            // Exit hand-shake: the activity waits until exitRequested is cleared.
            synchronized (lock) {
                exitRequested = false;
                lock.notifyAll();
            }
        }
    }
}
