// Stand-in for Play Core review's review manager (not the real library; `b` is the name the app's
// code uses): wraps the service client `a` that the app reads.
package com.google.android.play.core.review;

import unnamed.ReviewManagerImpl;

public final class b {

    public final ReviewManagerImpl a;

    public b(ReviewManagerImpl a) {
        this.a = a;
    }
}
