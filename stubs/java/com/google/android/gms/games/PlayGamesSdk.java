// Stand-in for Play Games Services v2's SDK initializer (not the real library): the stand-in
// clients need no set-up, so it only logs the call.
package com.google.android.gms.games;

import android.content.Context;
import android.util.Log;

public final class PlayGamesSdk {

    private PlayGamesSdk() {}

    public static void initialize(Context context) {
        Log.i("PlayGames", "initialize " + context.getPackageName());
    }
}
