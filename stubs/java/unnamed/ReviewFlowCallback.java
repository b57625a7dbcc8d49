// Stand-in for Play Core review's review-flow callback (not the real library): the service's
// answer logs the package the flow ran for and completes the review task with a review info.
package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.review.ReviewInfo;

public final class ReviewFlowCallback {

    private final ReviewManagerImpl manager;
    private final TaskCompletionSource task;

    public ReviewFlowCallback(ReviewManagerImpl manager, TaskCompletionSource task, TaskCompletionSource unused) {
        this.manager = manager;
        this.task = task;
    }

    void onReviewFlowReady() {
        ReviewManagerImpl.logger.info("onReviewFlowReady (%s)", manager.packageName);
        task.trySetResult(new ReviewInfo());
    }
}
