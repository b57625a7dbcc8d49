package unnamed;

import android.text.TextUtils;

import java.util.List;

import jp.co.meldavex.BLUE.BillingManager;

/**
 * Small object of several roles, told apart by kind. Kind 4: the per-product parameters of a buy
 * flow being built (productDetails, offerToken). Kind 5: the details listener of a completed
 * purchase whose details were not cached; when they arrive the purchase is tracked as revenue.
 * Kind 0: a details response, whose payload is the list of ProductDetails.
 */
public final class ProductParamsBuilder implements ProductDetailsListener {

    public Object productDetails;
    public String offerToken;
    public Object payload;
    private final PurchaseInfo purchase;

    public ProductParamsBuilder(int kind) {
        this.purchase = null;
    }

    public ProductParamsBuilder(int kind, BillingManager manager, PurchaseInfo purchase) {
        this.purchase = purchase;
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, ProductParamsBuilder response) {
        if (result == null || result.responseCode != 0 || response.payload == null) {
            return;
        }
        String productId = (String) purchase.getProducts().get(0);
        for (Object product : (List) response.payload) {
            ProductDetails details = (ProductDetails) product;
            if (productId.equals(details.productId)) {
                String orderId = purchase.json.optString("orderId");
                BillingManager.trackPurchase(TextUtils.isEmpty(orderId) ? null : orderId, details);
            }
        }
    }
}
