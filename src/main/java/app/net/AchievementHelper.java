package app.net;

import B.M_2;
import B.S_2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.meldavex.jet.BaseGameActivity;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnSuccessListener;

import i.Q0_2;
import i.j0_2;

import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Serves two uses chosen by constructor: tinting an ImageView's drawable, or topping up an
 * incremental achievement to a step total.
 */
public final class AchievementHelper implements OnSuccessListener {

    public final Object target;
    public int steps = 0;
    /**
     * Holds tint info for the ImageView form and the activity for the achievement form; the
     * ImageView constructor leaves it null, so tint is then skipped.
     */
    public Object context;

    public AchievementHelper(ImageView view) {
        target = view;
    }

    public AchievementHelper(BaseGameActivity context, String achievement, int steps) {
        this.context = context;
        this.target = achievement;
        this.steps = steps;
    }

    public void applyTint() {
        ImageView view = (ImageView) target;
        Drawable background = view.getDrawable();
        if (background != null) {
            j0_2.a(background);
        }

        if (background != null) {
            Q0_2 tintInfo = (Q0_2) this.context;
            if (tintInfo != null) {
                i.w_2.d(background, tintInfo, view.getDrawableState());
            }
        }
    }

    public void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        ImageView view = (ImageView) target;
        A0.d_2 tintAttr = A0.d_2.i(view.getContext(), attrs, d.a_2.f, defStyleAttr);
        Context context = view.getContext();
        int[] styleable = d.a_2.f;
        WeakHashMap weakHashMap = S_2.a;
        M_2.d(view, context, styleable, attrs, (TypedArray) tintAttr.c, defStyleAttr, 0);
        try {
            Drawable background = view.getDrawable();
            TypedArray array = (TypedArray) tintAttr.c;
            if (background == null) {
                // Attribute index 1 supplies a drawable resource only when the view has none; -1
                // means the attribute is absent.
                int someInt = array.getResourceId(1, -1);
                if (someInt != -1) {
                    background = D0.a_2.i(view.getContext(), someInt);
                    if (background != null) {
                        view.setImageDrawable(background);
                    }
                }
            }

            if (background != null) {
                j0_2.a(background);
            }

            if (array.hasValue(2)) {
                G.g_2.c(view, tintAttr.d(2));
            }

            if (array.hasValue(3)) {
                G.g_2.d(view, j0_2.b(array.getInt(3, -1), null));
            }

        } finally {
            // Runs in finally so it happens even if a resource lookup throws.
            tintAttr.k();
        }
    }

    @Override
    public void onSuccess(Object buffer) {
        AchievementBuffer achievements = (AchievementBuffer) ((AnnotatedData)buffer).get();
        Iterator to = achievements.iterator();
        BaseGameActivity context = (BaseGameActivity) this.context;

        while (to.hasNext()) {
            Achievement achievement = (Achievement) to.next();
            String id = (String) target;
            if (!id.equals(achievement.getAchievementId())) {
                continue;
            }

            int state = achievement.getState();
            int type = achievement.getType();
            // only incremental achievements that are not yet unlocked
            if (state != 0 && type == 1) {
                int oldSteps = achievement.getCurrentSteps();
                // steps is a target total, not a delta: requesting 10 with 7 recorded increments
                // by 3; requesting 5 sends nothing.
                int newSteps = steps - oldSteps;
                if (newSteps > 0) {
                    BaseGameActivity.achievementsClient.increment(id, newSteps);
                } else if (newSteps < 0) {
                    context.logger.getClass();
                }
            }
            // Only the first achievement with a matching id is examined.
            break;
        }

        // Reached whether or not a match was found, so the buffer is released and the busy flag
        // cleared even with no match.
        achievements.release();
        context.getClass();
        BaseGameActivity.achievementBusy = false;
    }
}
