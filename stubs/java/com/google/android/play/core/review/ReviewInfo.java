// Stand-in for Play Core review's ReviewInfo (not the real library): what a successful review
// request answers with, handed back to launchReviewFlow.
package com.google.android.play.core.review;

public final class ReviewInfo {
}
