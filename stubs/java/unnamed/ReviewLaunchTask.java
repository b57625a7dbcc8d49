// Stand-in for Play Core review's request to the review service (not the real library): when it
// runs, the stand-in service answers at once through the flow callback, which completes the task.
package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class ReviewLaunchTask implements Runnable {

    private final ReviewFlowCallback callback;

    public ReviewLaunchTask(ReviewService service, TaskCompletionSource task, TaskCompletionSource callbackTask,
            ReviewFlowCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onReviewFlowReady();
    }
}
