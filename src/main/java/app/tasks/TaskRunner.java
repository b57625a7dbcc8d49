/*
 * Lazily creates a shared TaskRunner through getInstance, and that runner owns an ExecutorHolder
 * and so the worker pool.
 */
package app.tasks;

/**
 * ExecutorHolderを保持するシングルトン。
 */
public final class TaskRunner extends a.a_2 {

    public static volatile TaskRunner instance;

    /**
     * The volatile read skips locking once an instance exists; the second null check under the
     * class lock stops two racing first callers from each building one.
     */
    public static TaskRunner getInstance() {
        TaskRunner result = instance;
        if (result != null) {
            return result;
        }
        synchronized (TaskRunner.class) {
            if (instance == null) {
                instance = new TaskRunner();
            }
            result = instance;
        }
        return result;
    }

    public final ExecutorHolder executorHolder;

    public TaskRunner() {
        executorHolder = new ExecutorHolder();
    }

}
