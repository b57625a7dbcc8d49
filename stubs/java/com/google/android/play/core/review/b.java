// Stand-in for Play Core review's review manager (not the real library; `b` is the name the app's
// code uses): wraps the service client `a` that the app reads. launchReviewFlow stands in for the
// Play Store's review dialog: it logs the package it runs for and completes at once.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import unnamed.ReviewManagerImpl;

public final class b {

    public final ReviewManagerImpl a;

    public b(ReviewManagerImpl a) {
        this.a = a;
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
        ReviewManagerImpl.logger.info("launchReviewFlow (%s)", activity.getPackageName());
        return Tasks.forResult(null);
    }
}
