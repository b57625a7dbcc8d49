// Stand-in for the Adjust SDK v5 event (not the real library): holds what it is given for Adjust's
// log lines.
package com.adjust.sdk;

import java.util.Map;
import java.util.TreeMap;

public final class AdjustEvent {

    private final String eventToken;
    private final Map<String, String> callbackParameters = new TreeMap<>();
    private Double revenue;
    private String currency;
    private String deduplicationId;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    /**
     * Keeps any amount and currency as given, whereas the Adjust SDK rejects a negative amount or
     * a missing currency.
     */
    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setDeduplicationId(String deduplicationId) {
        this.deduplicationId = deduplicationId;
    }

    @Override
    public String toString() {
        return "{eventToken=" + eventToken + ", callbackParameters=" + callbackParameters + ", revenue=" + revenue
                + ", currency=" + currency + ", deduplicationId=" + deduplicationId + "}";
    }
}
