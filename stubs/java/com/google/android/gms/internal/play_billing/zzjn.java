// Stand-in for a Play Billing internal (not the real library): the failure reasons the client logs.
package com.google.android.gms.internal.play_billing;

public enum zzjn {
    MISSING_RESULT_FROM_EXECUTE_ASYNC
}
