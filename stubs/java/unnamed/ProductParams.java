// Stand-in for Play Billing's per-product parameters of a billing flow (not the real library).
package unnamed;

public final class ProductParams {
    public final ProductDetails productDetails;

    public ProductParams(ProductParamsBuilder builder) {
        productDetails = (ProductDetails) builder.productDetails;
    }
}
