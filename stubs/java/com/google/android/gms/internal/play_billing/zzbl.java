// Stand-in for a Play Billing internal (not the real library): the not-null precondition check.
package com.google.android.gms.internal.play_billing;

public final class zzbl {
    public static void zzc(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}
