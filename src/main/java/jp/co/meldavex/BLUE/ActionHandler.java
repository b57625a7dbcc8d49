/*
 * Callback shape for an action that runs against a PlayBillingBridge.
 */
package jp.co.meldavex.BLUE;

public interface ActionHandler {
    void accept(PlayBillingBridge target);
}
