package core;

import android.app.Activity;

/**
 * Holds the game activity for JetJniLib.cppCreateNetworkLoader, which starts its loaders on it.
 */
public class ActivityHolder {

    public final Activity mainActivity;

    public ActivityHolder(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
