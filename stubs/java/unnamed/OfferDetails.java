// Stand-in for Play Billing's one-time purchase offer (not the real library): the price data of
// one product of the billing.products file (see BillingClientWrapper). The stand-in's products
// carry no offer token.
package unnamed;

import org.json.JSONObject;

public final class OfferDetails {
    public String offerToken;
    public final String currencyCode;
    public final long priceMicros;
    public final String formattedPrice;

    OfferDetails(JSONObject json) {
        currencyCode = json.optString("currency");
        priceMicros = json.optLong("priceMicros");
        formattedPrice = json.optString("price");
    }
}
