package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.meldavex.BLUE.BillingManager;
import jp.co.meldavex.BLUE.JniLib;

/**
 * Billing answers that BillingManager hands on. The billing config gives the engine the billing
 * country code (nativeFailedCollectBillingAddressCountyCode when there is none). The details of
 * purchases that onQueryPurchasesResult set aside are cached, those purchases become status-1
 * buys and are tracked, and the check transaction is finished; a failed query answers null/false.
 */
public final class BillingCallback implements ProductDetailsListener {

    private final BillingManager manager;

    public BillingCallback(BillingManager manager) {
        this.manager = manager;
    }

    public void onBillingConfigResponse(BillingResult result, String countryCode) {
        if (result != null && result.responseCode == 0 && !TextUtils.isEmpty(countryCode)) {
            JniLib.nativeSetBillingAddressCountyCode(countryCode);
        } else {
            handleResult(result);
        }
    }

    public static void handleResult(BillingResult result) {
        JniLib.nativeFailedCollectBillingAddressCountyCode();
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, ProductParamsBuilder response) {
        ArrayList purchases = new ArrayList(manager.unprocessedPurchases);
        manager.unprocessedPurchases.clear();
        if (result == null || result.responseCode != 0 || response.payload == null) {
            JniLib.nativeFinishPurchaseCheckTransaction(null, false);
            return;
        }
        for (Object details : (List) response.payload) {
            manager.productDetailsById.put(((ProductDetails) details).productId, details);
        }
        for (Object purchase : purchases) {
            manager.pendingBuys.add(manager.createPurchaseBuy((PurchaseInfo) purchase, 1));
            manager.trackOrQueryProduct((PurchaseInfo) purchase);
        }
        manager.finishCheckTransaction();
    }
}
