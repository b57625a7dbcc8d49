// Stand-in for Play Billing's product-details listener (not the real library): the details list
// travels in response.payload.
package unnamed;

public interface ProductDetailsListener {
    void onProductDetailsResponse(BillingResult result, ProductParamsBuilder response);
}
