package app.review;

import java.util.HashMap;

/**
 * Messages and names for the in-app review error codes.
 */
public abstract class ReviewErrors {
    /**
     * Keys are boxed Integer codes, so a lookup with a Long or other numeric type finds nothing.
     */
    public static final HashMap errorMessages = new HashMap();
    public static final HashMap errorNames = new HashMap();

    static {
        // Each block adds the same code to both maps, keeping messages and names in step.
        Integer CODE = -1;
        String MESSAGE = "The Play Store app is either not installed or not the official version.";
        errorMessages.put(CODE, MESSAGE);
        String NAME = "PLAY_STORE_NOT_FOUND";
        errorNames.put(CODE, NAME);
    }

    static {
        Integer CODE = -2;
        String MESSAGE = "Call first requestReviewFlow to get the ReviewInfo.";
        errorMessages.put(CODE, MESSAGE);
        String NAME = "INVALID_REQUEST";
        errorNames.put(CODE, NAME);
    }

    static {
        Integer CODE = -100;
        String MESSAGE = "Retry with an exponential backoff. Consider filing a bug if fails consistently.";
        errorMessages.put(CODE, MESSAGE);
        String NAME = "INTERNAL_ERROR";
        errorNames.put(CODE, NAME);
    }
}
