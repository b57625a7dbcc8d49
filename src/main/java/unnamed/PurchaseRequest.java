package unnamed;

import android.util.Log;

import java.util.Locale;

/**
 * Small parameter holder of several roles, told apart by the kind it is built with.
 * Kind 0 ({@code new PurchaseRequest(accountId, 0)}): a purchase's account identifiers, id = the
 * account id. Kinds 1 and 2: the acknowledge and consume parameters, value = the purchase token.
 * Kind 5: one product of a details query, id = the product id. Kind 3
 * ({@code new PurchaseRequest(tag, 3)}): the Play Core logger, value = its tag; info and error
 * write to Logcat under "PlayCore".
 */
public final class PurchaseRequest {

    public String id;
    public String value;

    public PurchaseRequest(int kind) {
    }

    public PurchaseRequest(String text, int kind) {
        if (kind == 0) {
            id = text;
        } else {
            value = text;
        }
    }

    public void info(String format, Object... args) {
        if (Log.isLoggable("PlayCore", Log.INFO)) {
            Log.i("PlayCore", value + " : " + String.format(Locale.US, format, args));
        }
    }

    public static void error(String tag, String format, Object... args) {
        Log.e("PlayCore", tag + " : " + String.format(Locale.US, format, args));
    }
}
