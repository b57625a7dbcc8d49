// Stand-in for Play Billing's product of a details query (not the real library): an in-app
// product id.
package unnamed;

public final class ProductQuery {
    public final String productId;
    public final String productType = "inapp";

    public ProductQuery(PurchaseRequest product) {
        productId = product.id;
    }
}
