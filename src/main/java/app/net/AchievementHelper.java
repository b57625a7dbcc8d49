/*
 * Handles the success result of an achievement load. It finds the entry whose id is achievementId
 * and, if that entry is incremental and still locked, increments it by the gap up to the target in
 * steps. The buffer is released and the shared BaseGameActivity.isAchievementUpdate flag is
 * cleared on every normal return, whether or not an entry matched.
 */
package app.net;

import com.meldavex.jet.BaseGameActivity;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Iterator;

/**
 * Tops up an incremental achievement to a step total.
 */
public final class AchievementHelper implements OnSuccessListener {

    public final String achievementId;
    /**
     * A target total, not a delta; onSuccess subtracts the achievement's current steps from it.
     */
    public int steps = 0;
    /**
     * Holds the activity.
     */
    public Object context;

    public AchievementHelper(BaseGameActivity context, String achievement, int steps) {
        this.context = context;
        this.achievementId = achievement;
        this.steps = steps;
    }

    @Override
    public void onSuccess(Object buffer) {
        AchievementBuffer achievements = (AchievementBuffer) ((AnnotatedData)buffer).get();
        Iterator iterator = achievements.iterator();

        while (iterator.hasNext()) {
            Achievement achievement = (Achievement) iterator.next();
            if (!achievementId.equals(achievement.getAchievementId())) {
                continue;
            }

            int state = achievement.getState();
            int type = achievement.getType();
            // only incremental achievements that are not yet unlocked
            if (state != Achievement.STATE_UNLOCKED && type == Achievement.TYPE_INCREMENTAL) {
                int oldSteps = achievement.getCurrentSteps();
                // With a target of 10 and 7 steps done, it increments by 3; with 12 done the
                // result is -2 and nothing is sent.
                int newSteps = steps - oldSteps;
                if (newSteps > 0) {
                    BaseGameActivity.achievementsClient.increment(achievementId, newSteps);
                }
            }
            // Stops at the first id match, whether or not that entry qualified.
            break;
        }

        achievements.release();
        BaseGameActivity.isAchievementUpdate = false;
    }
}
