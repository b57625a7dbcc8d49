/*
 * Shared holder for an analytics flag and a FirebaseAnalytics instance, which default to false and
 * null.
 */
package jp.co.meldavex.BLUE;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsState {

    public boolean enabled;
    public FirebaseAnalytics analytics;

    public static final AnalyticsState defaultInstance = new AnalyticsState();
}
