// Stand-in for Play Billing's BillingFlowParams (not the real library): what a buy flow is
// launched with; updateParams is an opaque SurfaceEventHandler (kind 13).
package unnamed;

import com.google.android.gms.internal.play_billing.zzca;

import java.util.ArrayList;

public final class BillingFlowParams {
    public boolean hasPackageName;
    public String accountId;
    public SurfaceEventHandler updateParams;
    public ArrayList additionalParams;
    public zzca productDetailsParamsList;
}
