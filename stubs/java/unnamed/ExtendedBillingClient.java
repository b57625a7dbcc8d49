// Stand-in for Play Billing's alternative client implementation (not the real library): the
// builder picks it when its option is on; it answers exactly like BillingClientWrapper.
package unnamed;

import android.content.Context;

import jp.co.meldavex.BLUE.BillingManager;

public final class ExtendedBillingClient extends BillingClientWrapper {
    public ExtendedBillingClient(SurfaceEventHandler params, Context context, BillingManager listener, BillingClientBuilder builder) {
        super(params, context, listener, builder);
    }

    public ExtendedBillingClient(SurfaceEventHandler params, Context context, BillingClientBuilder builder) {
        super(params, context, builder);
    }
}
