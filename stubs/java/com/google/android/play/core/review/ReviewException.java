// Stand-in for Play Core review's ReviewException (not the real library): the ApiException a
// failed review request carries, with the Status it is given.
package com.google.android.play.core.review;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

public class ReviewException extends ApiException {

    public ReviewException(Status status) {
        super(status);
    }
}
