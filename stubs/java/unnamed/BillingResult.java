// Stand-in for Play Billing's BillingResult (not the real library): the response code of a call
// (0 OK, 1 USER_CANCELED, 7 ITEM_ALREADY_OWNED, 8 ITEM_NOT_OWNED, -1 SERVICE_DISCONNECTED,
// -3 SERVICE_TIMEOUT).
package unnamed;

public final class BillingResult {
    public final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }
}
