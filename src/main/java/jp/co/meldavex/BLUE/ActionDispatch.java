/*
 * Holds one billing action code and its string argument, and replays that action on a
 * PlayBillingBridge when accept is called.
 */
package jp.co.meldavex.BLUE;

public final class ActionDispatch implements ActionHandler {

    public final int actionType;
    public final PlayBillingBridge target;
    public final String argument;

    public ActionDispatch(PlayBillingBridge target, String arg, int actionType) {
        this.actionType = actionType;
        this.target = target;
        this.argument = arg;
    }

    @Override
    public void accept(PlayBillingBridge target) {
        // Codes 0, 1 and 2 launch a billing flow, acknowledge and consume; any other code, such as
        // 3 or -1, runs a purchase query by type.
        switch (actionType) {
            case 0:
                target.launchBillingFlow(this.argument);
                break;
            case 1:
                target.acknowledgePurchase(this.argument);
                break;
            case 2:
                target.consumePurchase(this.argument);
                break;
            default:
                target.queryPurchasesByType(this.argument);
                break;
        }
    }
}
