// Stand-in for Play Billing's Purchase (not the real library): a purchase's JSON (keys as in
// Play's purchase data: productId or productIds, purchaseToken, orderId, purchaseState,
// obfuscatedAccountId, obfuscatedProfileId) and its signature. Only test code creates them
// (see BillingClientWrapper.testOwnedPurchases).
package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseInfo {
    public final String originalJson;
    public final String signature;
    public final JSONObject json;

    public PurchaseInfo(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public ArrayList getProducts() {
        ArrayList<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }
}
