// Stand-in for a Play Billing background task (not the real library), run by
// BillingClientWrapper.executeAsync: with a BillingCallback it fetches the billing config (the
// country of the device locale), with a BillingManager it queries the owned in-app purchases
// (BillingClientWrapper.testOwnedPurchases). The answer is posted to the client's handler.
package unnamed;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Callable;

import jp.co.meldavex.BLUE.BillingManager;

public final class TransactionQueryTask implements Callable<Void> {
    private final BillingClientWrapper client;
    private final BillingCallback callback;
    private final BillingManager manager;

    public TransactionQueryTask(BillingClientWrapper client, BillingCallback callback) {
        this.client = client;
        this.callback = callback;
        this.manager = null;
    }

    public TransactionQueryTask(BillingClientWrapper client, BillingManager manager) {
        this.client = client;
        this.callback = null;
        this.manager = manager;
    }

    @Override
    public Void call() {
        BillingResult result = new BillingResult(client.isReady() ? 0 : -1);
        if (callback != null) {
            String countryCode = result.responseCode == 0 ? Locale.getDefault().getCountry() : null;
            client.getHandler().post(() -> callback.onBillingConfigResponse(result, countryCode));
        } else {
            ArrayList<PurchaseInfo> owned = new ArrayList<>();
            if (result.responseCode == 0) {
                owned.addAll(BillingClientWrapper.testOwnedPurchases);
            }
            client.getHandler().post(() -> manager.onQueryPurchasesResult(result, owned));
        }
        return null;
    }
}
