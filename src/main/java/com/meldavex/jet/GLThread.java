/*
 * Runs a render loop on its own thread, deciding under the shared
 * CustomGLSurfaceView.versionChecker monitor when to run queued events, claim or give up EGL, and
 * start a render pass. Other threads change its public flags under that monitor and call
 * notifyAll, and the loop re-checks every flag each time wait returns. EGL ownership is shared
 * between GLThread instances through checker.current. Work chosen under the lock is done after
 * leaving it.
 */
package com.meldavex.jet;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLDisplay;

import app.net.GlesVersionChecker;

public final class GLThread extends Thread {
    public GLThread() {
    }

    /**
     * The stage flags are locals, so they persist across passes; they are set while holding the
     * monitor and acted on outside it.
     */
    public final void runLoop() throws InterruptedException {
        boolean createEglContext = false;
        boolean createEglSurface = false;
        boolean tellRendererSurfaceChanged = false;
        boolean requestReleaseEgl = false;
        Runnable event = null;

        this.eglHelper = new EglHelper();
        this.eglInitialized = false;
        this.eglContextCreated = false;

        try {
            while (true) {
                synchronized (CustomGLSurfaceView.versionChecker) {
                    // The inner loop exits by returning on shouldExit, breaking with an event, or
                    // breaking once a context exists and a pass is due; otherwise it waits.
                    while (true) {
                        if (this.shouldExit) {
                            return;
                        }

                        // Events are taken from index 0, first in first out, one per pass and
                        // ahead of any rendering.
                        if (this.eventQueue.isEmpty() == false) {
                            event = (Runnable) this.eventQueue.remove(0);
                            break;
                        }

                        if (this.requestPaused) {
                            this.requestPaused = false;
                            CustomGLSurfaceView.versionChecker.notifyAll();
                        }

                        // Release the EGL context when another thread asked for it
                        if (this.releaseEglRequested) {
                            this.stopEglSurface();
                            this.stopEgl();

                            this.releaseEglRequested = false;
                            requestReleaseEgl = true;
                        }

                        // While paused is false this runs once: it drops any surface, sets
                        // surfaceChangeNeeded and clears waitingForSurface, and the branch below
                        // clears surfaceChangeNeeded once paused becomes true.
                        if (this.paused == false && this.surfaceChangeNeeded == false) {
                            if (this.eglContextCreated) {
                                this.stopEglSurface();
                            }
                            this.surfaceChangeNeeded = true;
                            this.waitingForSurface = false;

                            CustomGLSurfaceView.versionChecker.notifyAll();
                        }

                        if (this.paused && this.surfaceChangeNeeded) {
                            this.surfaceChangeNeeded = false;

                            CustomGLSurfaceView.versionChecker.notifyAll();
                        }

                        if (this.readyToRender()) {
                            if (!this.eglInitialized) {
                                // Right after a requested release, one ready pass skips
                                // initialization and falls to wait, so EGL is not taken back at
                                // once.
                                if (requestReleaseEgl) {
                                    requestReleaseEgl = false;
                                } else {
                                    GlesVersionChecker checker = CustomGLSurfaceView.versionChecker;
                                    boolean acquired = true;
                                    // If another thread owns EGL, a GLES 2 device lets this thread
                                    // initialize without becoming current, and otherwise the owner
                                    // is asked to release. With no owner, or already owner, this
                                    // thread records itself as current.
                                    if (checker.current != this && checker.current != null) {
                                        checker.checkGlesVersion();
                                        if (!checker.isGles2) {
                                            // Ask the current owner to give up its EGL context
                                            if (checker.current != null) {
                                                checker.current.releaseEglRequested = true;
                                                checker.notifyAll();
                                            }
                                            acquired = false;
                                        }
                                    } else {
                                        checker.current = this;
                                        checker.notifyAll();
                                    }

                                    if (acquired) {
                                        try {
                                            this.eglHelper.initialize();
                                            throw null;
                                        } catch (RuntimeException e) {
                                            checker = CustomGLSurfaceView.versionChecker;
                                            if (checker.current == this) {
                                                checker.current = null;
                                            }
                                            checker.notifyAll();
                                            throw e;
                                        }
                                    }
                                }
                            }

                            // The first pass after initialization marks the context created and
                            // schedules context creation, surface creation and a size-changed
                            // notice.
                            if (this.eglInitialized && !this.eglContextCreated) {
                                this.eglContextCreated = true;
                                createEglContext = true;
                                createEglSurface = true;
                                tellRendererSurfaceChanged = true;
                            }

                            if (this.eglContextCreated) {
                                // firstRun starts true and is only cleared here, so this extra
                                // context and size-changed notice happen on the first pass with a
                                // context.
                                if (this.firstRun) {
                                    this.firstRun = false;

                                    tellRendererSurfaceChanged = true;
                                    createEglContext = true;
                                }
                                // In mode 0 each request yields one pass; mode 1 stays ready
                                // without a request.
                                this.requestRender = false;
                                CustomGLSurfaceView.versionChecker.notifyAll();
                                break;
                            }
                        }

                        CustomGLSurfaceView.versionChecker.wait();
                    }
                }

                // The event runs with the monitor released, so other threads can update flags
                // meanwhile.
                if (event != null) {
                    event.run();
                    event = null;
                    continue;
                }

                // Each remaining render stage ends in a NullPointerException
                if (createEglContext) {
                    this.eglHelper.checkInitialized();
                    throw null;
                }

                if (createEglSurface) {
                    throw null;
                }

                if (tellRendererSurfaceChanged) {
                    throw null;
                }

                throw null;
            }

        } finally {
            // EGL is released under the monitor so threads waiting on versionChecker see current
            // cleared.
            synchronized (CustomGLSurfaceView.versionChecker) {
                this.stopEglSurface();
                this.stopEgl();
                throw null;
            }
        }
    }

    /**
     * Example: width 0 gives false whatever the other flags; otherwise it needs no pause request,
     * paused true, no surface wait, and requestRender or renderMode 1.
     */
    public final boolean readyToRender() {
        return !this.requestPaused && paused && !this.waitingForSurface && this.width > 0 && this.height > 0 && (this.requestRender || this.renderMode == 1);
    }

    /**
     * Blocks on the monitor until exited becomes true, re-checking it after each wake-up.
     */
    public final void requestExitAndWait() {
        synchronized (CustomGLSurfaceView.versionChecker) {
            this.shouldExit = true;
            CustomGLSurfaceView.versionChecker.notifyAll();
            while (!this.exited) {
                try {
                    CustomGLSurfaceView.versionChecker.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    
    /**
     * Only 0 and 1 pass, so 2 or -1 throws before the lock is taken.
     */
    public final void setRenderMode(int mode) {
        if (((0 <= mode) && (mode <= 1)) == false) {
            throw new IllegalArgumentException("renderMode");
        }
        synchronized (CustomGLSurfaceView.versionChecker) {
            this.renderMode = mode;
            CustomGLSurfaceView.versionChecker.notifyAll();
        }
    }

    /**
     * Does nothing unless EGL was initialized; nulling the display makes checkInitialized throw
     * afterwards, and checker ownership is dropped only if held.
     */
    public final void stopEgl() {
        if (this.eglInitialized) {
            EglHelper eglHelper = this.eglHelper;
            EGLDisplay eglDisplay = eglHelper.eglDisplay;
            if (eglDisplay != null) {
                eglHelper.egl.eglTerminate(eglDisplay);
                eglHelper.eglDisplay = null;
            }
            this.eglInitialized = false;

            if (CustomGLSurfaceView.versionChecker.current == this) {
                CustomGLSurfaceView.versionChecker.current = null;
            }
            CustomGLSurfaceView.versionChecker.notifyAll();
        }
    }

    /**
     * Clearing only this flag makes the next ready pass with EGL initialized set all three stage
     * flags again.
     */
    public final void stopEglSurface() {
        if (this.eglContextCreated) {
            this.eglContextCreated = false;
        }
    }

    @Override
    public final void run() {
        // For id 12 the name becomes "GLThread 12".
        setName("GLThread " + this.getId());

        // An InterruptedException ends the loop quietly, and complete(this) runs whether runLoop
        // returns or throws.
        try {
            this.runLoop();
        } catch (InterruptedException ignored) {
        } finally {
            CustomGLSurfaceView.versionChecker.complete(this);
        }
    }

    public EglHelper eglHelper;
    public boolean eglInitialized;
    public boolean eglContextCreated;
    public final ArrayList eventQueue = new ArrayList();
    public boolean firstRun = true;
    public boolean pendingFlag;
    public boolean reservedFlag;
    /**
     * Sizes start at 0, so readyToRender stays false until both are positive.
     */
    public int width = 0;
    public int height = 0;
    public boolean requestRender = true;
    public int renderMode = 1;
    public boolean requestPaused;
    public boolean paused;
    public boolean surfaceChangeNeeded;
    public boolean waitingForSurface;
    public boolean exited;
    public boolean releaseEglRequested;
    public boolean shouldExit;
}
