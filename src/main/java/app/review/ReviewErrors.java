/*
 * Fills two static lookup maps, keyed by the same integer error codes, with a message and a
 * constant-style name for each review error.
 */
package app.review;

import java.util.HashMap;

/**
 * Messages and names for the in-app review error codes.
 */
public abstract class ReviewErrors {
    /**
     * Raw map whose keys autobox to Integer, so a lookup with a Long such as -1L finds nothing.
     */
    public static final HashMap errorMessages = new HashMap();
    public static final HashMap errorNames = new HashMap();

    static {
        // Each static block adds one code to both maps, keeping their keys identical.
        errorMessages.put(-1, "The Play Store app is either not installed or not the official version.");
        errorNames.put(-1, "PLAY_STORE_NOT_FOUND");
    }

    static {
        errorMessages.put(-2, "Call first requestReviewFlow to get the ReviewInfo.");
        errorNames.put(-2, "INVALID_REQUEST");
    }

    static {
        // -100 is the only code whose message advises retrying.
        errorMessages.put(-100, "Retry with an exponential backoff. Consider filing a bug if fails consistently.");
        errorNames.put(-100, "INTERNAL_ERROR");
    }
}
