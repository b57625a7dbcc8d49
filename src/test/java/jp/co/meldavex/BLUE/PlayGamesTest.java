/*
 * Exercises Play Games sign-in, server auth codes and achievements through the cpp* entry points
 * of MainActivity and PlatformUtility, reading the engine callbacks back from EngineLog. Before
 * each test, system properties set a player id, a player name and a JSON achievements file, the
 * static achievements client is cleared, and the activity is launched with its launch-time result
 * requests drained. Expected auth codes are the SHA-256 hex of the server client id and the player
 * id. The last two tests feed the completion listeners directly to check that the engine hears of
 * completion once, after both player and code are in, in either order.
 */
package jp.co.meldavex.BLUE;

import android.os.Looper;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.tasks.Tasks;
import com.meldavex.jet.BaseGameActivity;
import com.meldavex.jet.PlatformUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Play Games sign-in and achievements through the engine's cpp* calls, against the Play Games stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        File file = File.createTempFile("achievements", ".json");
        // Two achievements: inc, at 7 of 20 steps, and std, with only an id.
        Files.write(file.toPath(), ("[{\"id\":\"inc\",\"type\":1,\"currentSteps\":7,\"totalSteps\":20},"
                + "{\"id\":\"std\"}]").getBytes());
        System.setProperty("playgames.achievements", file.getPath());
        System.setProperty("playgames.playerId", "p1");
        System.setProperty("playgames.playerName", "Alice");
        // Cleared so each test starts signed out; sign-in sets it again.
        BaseGameActivity.achievementsClient = null;
        activity = Launcher.start(MainActivity.class).get();
        // Empties the activities started for a result at launch, so later checks see only the
        // achievements UI.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {} // the notification permission
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> calls(String method) {
        return EngineLog.calls(method);
    }

    private String code(String playerId) throws Exception {
        // Hashes "server client id:player id" and prints it as 64 hex digits, zero-padded by
        // %064x.
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((activity.getString(R.string.server_client_id) + ":" + playerId).getBytes("UTF-8"));
        return "nativeSetServerAuthCode " + String.format("%064x", new BigInteger(1, hash));
    }

    private static Achievement achievement(String id) {
        // Reads through the static client's load and takes the result directly, returning null
        // when no achievement has the id.
        for (Achievement a : BaseGameActivity.achievementsClient.load(false).getResult().get()) {
            if (a.getAchievementId().equals(id)) return a;
        }
        return null;
    }

    @Test(timeout = 60000)
    public void signInHandsPlayerAndAuthCodeToEngine() throws Exception {
        MainActivity.cppExecuteGooglePlayGamesSignIn();
        idle();
        // Per-player directories named by the player id are expected under both the files and the
        // cache directory, and must exist.
        String files = activity.getFilesDir() + "/p1", cache = activity.getCacheDir() + "/p1";
        assertEquals(List.of("nativeSetIsGooglePlayGamesSignIn true"), calls("nativeSetIsGooglePlayGamesSignIn"));
        assertEquals(List.of("nativeSetUserName Alice"), calls("nativeSetUserName"));
        assertEquals(List.of("nativeSetUserFilesDirectory " + files + " " + cache), calls("nativeSetUserFilesDirectory"));
        assertTrue(new File(files).isDirectory() && new File(cache).isDirectory());
        assertEquals(List.of(code("p1")), calls("nativeSetServerAuthCode"));
        assertEquals(1, calls("nativeSetIsCompletedGetPlayerAuthInformation").size());
        assertNotNull(BaseGameActivity.achievementsClient);

        // Changing the id and asking again yields a second code, for p2, after the first in the
        // log.
        System.setProperty("playgames.playerId", "p2");
        MainActivity.cppGooglePlayGamesGetServerAuthCode();
        idle();
        assertEquals(List.of(code("p1"), code("p2")), calls("nativeSetServerAuthCode"));
    }

    @Test(timeout = 60000)
    public void achievementsReachTheClient() {
        MainActivity.cppExecuteGooglePlayGamesSignIn();
        idle();
        // Unlocking takes effect without draining the looper.
        PlatformUtility.cppGooglePlayUnlockAchievement("std");
        assertEquals(Achievement.STATE_UNLOCKED, achievement("std").getState());

        PlatformUtility.cppGooglePlayProgressAchievement("inc", 10);
        // The update flag stays up until the main looper runs the update, after which the client
        // holds 10 steps.
        assertTrue(PlatformUtility.cppGooglePlayIsAchievementUpdate());
        idle();
        assertFalse(PlatformUtility.cppGooglePlayIsAchievementUpdate());
        assertEquals(10, achievement("inc").getCurrentSteps());

        PlatformUtility.cppGooglePlayOpenAchievementUI();
        idle();
        assertEquals(9003, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test(timeout = 60000)
    public void progressPastTheTargetSendsNothingAndClearsTheFlag() {
        MainActivity.cppExecuteGooglePlayGamesSignIn();
        idle();
        // A value of 5, below the 7 steps already made, leaves the count at 7 and the flag down.
        PlatformUtility.cppGooglePlayProgressAchievement("inc", 5);
        idle();
        assertEquals(7, achievement("inc").getCurrentSteps());
        assertFalse(PlatformUtility.cppGooglePlayIsAchievementUpdate());
    }

    @Test(timeout = 60000)
    public void completionComesOnceAfterPlayerAndCodeWhicheverIsLast() {
        SignInController helper = activity.playGamesHelper;
        // Both readiness flags are reset so the listeners below start from scratch; the code
        // arriving first completes nothing.
        helper.playerInfoReady = helper.authCodeReady = false;
        new AuthCompleteListener(helper, 2).onComplete(Tasks.forResult("c"));
        assertTrue(calls("nativeSetIsCompletedGetPlayerAuthInformation").isEmpty());
        // A failed player lookup arriving second completes once, with an empty user name and no
        // directories.
        new TaskCallback(0, helper, activity).onComplete(Tasks.<Player>forException(new Exception("none")));
        assertEquals(1, calls("nativeSetIsCompletedGetPlayerAuthInformation").size());
        assertEquals(List.of("nativeSetUserName \"\""), calls("nativeSetUserName"));
        assertTrue(calls("nativeSetUserFilesDirectory").isEmpty());

        // Same again in the other order: the failed player lookup comes first and completes
        // nothing.
        helper.playerInfoReady = helper.authCodeReady = false;
        new TaskCallback(0, helper, activity).onComplete(Tasks.<Player>forException(new Exception("none")));
        assertEquals(1, calls("nativeSetIsCompletedGetPlayerAuthInformation").size());
        // A failed code fetch logs an empty code and then the completion.
        new AuthCompleteListener(helper, 2).onComplete(Tasks.forException(new Exception("none")));
        assertEquals(2, calls("nativeSetIsCompletedGetPlayerAuthInformation").size());
        assertEquals("nativeSetServerAuthCode \"\"", calls("nativeSetServerAuthCode").get(1));
    }

    @Test(timeout = 60000)
    public void signedOutOrGoneActivityTakesTheFailurePath() {
        // Without a player id, sign-in takes the failure path, and the achievement calls do
        // nothing.
        System.clearProperty("playgames.playerId");
        MainActivity.cppExecuteGooglePlayGamesSignIn();
        idle();
        PlatformUtility.cppGooglePlayProgressAchievement("inc", 10);
        assertFalse(PlatformUtility.cppGooglePlayIsAchievementUpdate());
        PlatformUtility.cppGooglePlayUnlockAchievement("std");
        PlatformUtility.cppGooglePlayOpenAchievementUI();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        BaseGameActivity.achievementsClient = PlayGames.getAchievementsClient(activity);
        // Confirming the sign status while signed out clears the client again.
        MainActivity.cppExecuteGooglePlayGamesConfirmSignStatus();
        idle();
        assertNull(BaseGameActivity.achievementsClient);
        // With no activity behind the reference, sign-in fails straight away, without draining the
        // looper.
        activity.playGamesHelper.activityRef = new WeakReference<>(null);
        MainActivity.cppExecuteGooglePlayGamesSignIn();
        // Three failure reports: the first sign-in, the status confirmation and the sign-in with
        // no activity.
        assertEquals(3, calls("nativeSetIsGooglePlayGamesSignIn false").size());
        assertEquals(3, calls("nativeSetServerAuthCode \"\"").size());
        assertEquals(3, calls("nativeSetIsCompletedGetPlayerAuthInformation").size());
        assertTrue(calls("nativeSetIsGooglePlayGamesSignIn true").isEmpty() && calls("nativeSetUserName").isEmpty());
    }
}
