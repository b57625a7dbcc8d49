// Stand-in for Play Billing's BillingClient.Builder (not the real library): pendingPurchasesParams
// is an opaque SurfaceEventHandler (kind 26); optionEnabled selects the ExtendedBillingClient.
package unnamed;

import android.content.Context;

import jp.co.meldavex.BLUE.BillingManager;

public final class BillingClientBuilder {
    public BillingManager listener;
    public SurfaceEventHandler pendingPurchasesParams;
    public boolean optionEnabled;

    public BillingClientBuilder(Context context) {
    }

    public boolean useExtendedClient() {
        return optionEnabled;
    }
}
