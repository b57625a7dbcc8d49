// Stand-in for Play Games Services v2's achievements client (not the real library). Its
// achievements come from the JSON file that system property `playgames.achievements` names (unset:
// none), read when the client is made; unlock and increment change them in memory only. Format:
//   [{"id": "CgkI_example", "type": 1, "state": 1, "currentSteps": 3, "totalSteps": 10}, ...]
// "id" is required; "type" 0 standard (default) or 1 incremental; "state" 0 unlocked, 1 revealed
// (default) or 2 hidden; "currentSteps" / "totalSteps" default 0 and matter for incremental ones.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class AchievementsClient {

    private final List<Achievement> achievements = new ArrayList<>();

    AchievementsClient(String path) {
        if (path == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                achievements.add(new Achievement(item.getString("id"),
                        item.optInt("type", Achievement.TYPE_STANDARD),
                        item.optInt("state", Achievement.STATE_REVEALED),
                        item.optInt("currentSteps"), item.optInt("totalSteps")));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("playgames.achievements: cannot read " + path, e);
        }
    }

    /** A snapshot: later unlocks and increments do not change a buffer already handed out. */
    public synchronized Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(achievements))));
    }

    public synchronized void unlock(String id) {
        int i = indexOf(id);
        if (i >= 0) {
            Achievement a = achievements.get(i);
            achievements.set(i, new Achievement(id, a.getType(), Achievement.STATE_UNLOCKED,
                    a.getCurrentSteps(), a.getTotalSteps()));
        }
    }

    /** Adds steps to an incremental achievement, up to its total, which unlocks it. */
    public synchronized void increment(String id, int numSteps) {
        int i = indexOf(id);
        if (i < 0) {
            return;
        }
        Achievement a = achievements.get(i);
        if (a.getType() != Achievement.TYPE_INCREMENTAL || a.getState() == Achievement.STATE_UNLOCKED) {
            return;
        }
        int steps = Math.min(a.getCurrentSteps() + numSteps, a.getTotalSteps());
        achievements.set(i, new Achievement(id, a.getType(),
                steps == a.getTotalSteps() ? Achievement.STATE_UNLOCKED : a.getState(), steps, a.getTotalSteps()));
    }

    /** A plain Intent: the stand-in has no achievements screen of its own. */
    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent());
    }

    private int indexOf(String id) {
        for (int i = 0; i < achievements.size(); i++) {
            if (achievements.get(i).getAchievementId().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
