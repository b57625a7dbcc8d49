/*
 * Bundles a lock object, a pool of four worker threads built by TaskThreadFactory, and a slot for
 * a main-thread Handler.
 */
package app.tasks;

import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * スレッドプールとハンドラを保持する。
 */
public final class ExecutorHolder extends a.a_2 {

    public final Object lock = new Object();
    public final ExecutorService threadPool;

    /**
     * Starts null because the constructor never sets it; volatile so a Handler assigned on one
     * thread is visible to other threads.
     */
    public volatile Handler mainHandler;

    public ExecutorHolder() {
        threadPool = Executors.newFixedThreadPool(4, new TaskThreadFactory());
    }

}
