// Stand-in for Play Billing's product-details query parameters (not the real library): a list of
// ProductQuery.
package unnamed;

import com.google.android.gms.internal.play_billing.zzca;

public final class ProductQueryParams {
    public zzca productList;
}
