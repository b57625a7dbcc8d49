// Stand-in for Play Billing's ProductDetails (not the real library): one product object of the
// billing.products file (see BillingClientWrapper).
package unnamed;

import org.json.JSONObject;

public final class ProductDetails {
    public final JSONObject json;
    public final String productId;
    public final String title;
    private final OfferDetails offerDetails;

    ProductDetails(JSONObject json) {
        this.json = json;
        productId = json.optString("productId");
        title = json.optString("title");
        offerDetails = new OfferDetails(json);
    }

    public OfferDetails getOfferDetails() {
        return offerDetails;
    }
}
