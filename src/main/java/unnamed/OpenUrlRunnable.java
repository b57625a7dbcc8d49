package unnamed;

import android.content.Intent;
import android.net.Uri;

import com.meldavex.jet.PlatformUtility;

/**
 * Runnable of several roles. Kind 7 ({@code new OpenUrlRunnable(url, 7)}, run on the UI thread):
 * opens the URL with ACTION_VIEW from PlatformUtility's activity. Kind 6: does nothing.
 * (client, callback): the timeout of the billing-config query; the callback gets SERVICE_TIMEOUT
 * (-3) and no country code.
 */
public final class OpenUrlRunnable implements Runnable {

    private final Object target;
    private final int kind;
    private final BillingCallback callback;

    public OpenUrlRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
        this.callback = null;
    }

    public OpenUrlRunnable(BillingClientWrapper client, BillingCallback callback) {
        this.target = client;
        this.kind = 0;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback != null) {
            callback.onBillingConfigResponse(new BillingResult(-3), null);
        } else if (kind == 7) {
            PlatformUtility.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) target)));
        }
    }
}
