// Stand-in for a Play Billing timeout task (not the real library): when the purchases query of
// executeAsync times out, the manager gets SERVICE_TIMEOUT (-3) with no purchases.
package unnamed;

import com.google.android.gms.internal.play_billing.zzca;

import jp.co.meldavex.BLUE.BillingManager;

public final class PurchaseQueryTask implements Runnable {
    private final BillingManager manager;

    public PurchaseQueryTask(BillingClientWrapper client, BillingManager manager, int kind) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.onQueryPurchasesResult(new BillingResult(-3), zzca.zzk());
    }
}
