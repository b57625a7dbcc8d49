/*
 * Task callbacks: a success result is cast to an Intent and started for a result with request code
 * 9003; a failure only clears the shared achievement-update flag.
 */
package app.net;

import android.content.Intent;

import com.meldavex.jet.BaseGameActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class GamesCallbackListener implements OnSuccessListener, OnFailureListener {

    public final BaseGameActivity activity;

    public GamesCallbackListener(BaseGameActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Exception e) {
        BaseGameActivity.isAchievementUpdate = false;
    }

    @Override
    public void onSuccess(Object intent) {
        activity.startActivityForResult((Intent)intent, 9003);
    }
}
