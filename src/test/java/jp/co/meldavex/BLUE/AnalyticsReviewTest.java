/*
 * Robolectric tests that call MainActivity's static cpp* entry points and check two records: the
 * ShadowLog lines written under each SDK tag, and EngineLog's list of native callbacks. Each test
 * launches a new activity with a fixed app user id and with the shared analytics state reset, so
 * analytics calls made before cppAnalyticsInitialize must log nothing. Asynchronous work runs only
 * when the tests pump the main looper. The review test steps the looper one task at a time to
 * check that the finish callback comes after the launch.
 */
package jp.co.meldavex.BLUE;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import unnamed.PurchaseInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Analytics, messaging, Crashlytics and in-app review through the engine's cpp* calls and the stand-ins' logs. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsReviewTest {
    private MainActivity activity;

    @Before
    public void launch() {
        // The app user id the code reads; u42 later shows up as Adjust's externalDeviceId and in
        // every setUserId line.
        System.setProperty("GameClient.nativeGetAppUserID", "u42");
        // defaultInstance is static and outlives a test, so a previous initialisation is undone
        // here; otherwise analytics would already be running before cppAnalyticsInitialize.
        AnalyticsState.defaultInstance.enabled = false;
        AnalyticsState.defaultInstance.analytics = null;
        activity = Launcher.start(MainActivity.class).get();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted completions such as task listeners
        // have fired before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String log(String tag) {
        StringBuilder text = new StringBuilder();
        // Each message is followed by a newline, so one contains check can match consecutive
        // entries, as in "log boot\nsetCustomKey stage=3".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) text.append(item.msg).append('\n');
        return text.toString();
    }

    @Test(timeout = 60000)
    public void initialiseStartsAdjustAndSetsTheAppUserIdEverywhere() {
        MainActivity.cppAnalyticsInitialize();
        assertTrue(log("Adjust").contains("initSdk {appToken=YOUR_ADJUST_APP_TOKEN, environment=production, "
                + "logLevel=VERBOSE, externalDeviceId=u42}"));
        // Exactly one finish callback, and it reports success.
        assertEquals(List.of("nativeFinishAnalyticsSetup true"), EngineLog.calls("nativeFinishAnalyticsSetup"));
        assertTrue(log("FirebaseAnalytics").contains("setUserId u42"));
        assertTrue(log("FirebaseCrashlytics").contains("setUserId u42"));
        assertTrue(log("Adjust").contains("addGlobalCallbackParameter app_user_id=u42"));

        MainActivity.cppAnalyticsReportCompletedTutorial();
        assertTrue(log("FirebaseAnalytics").contains("logEvent tutorial_complete"));
        assertTrue(log("Adjust").contains("trackEvent {eventToken=YOUR_ADJUST_EVENT_TOKEN, "
                + "callbackParameters={app_user_id=u42}"));
    }

    @Test(timeout = 60000)
    public void analyticsCallsWorkOnlyAfterInitialisation() throws Exception {
        File products = File.createTempFile("products", ".json");
        // priceMicros 120000000 divided by 1,000,000 gives the revenue=120.0 checked at the end,
        // with currency JPY.
        Files.write(products.toPath(), "[{\"productId\":\"gem\",\"currency\":\"JPY\",\"priceMicros\":120000000}]".getBytes());
        System.setProperty("billing.products", products.getPath());
        // The orderId GPA.1 becomes Adjust's deduplicationId once the purchase is tracked.
        PurchaseInfo purchase = new PurchaseInfo("{\"productId\":\"gem\",\"orderId\":\"GPA.1\"}", "");
        Runnable calls = () -> {
            MainActivity.cppAnalyticsSetUserId("u7");
            MainActivity.cppAnalyticsReportCompletedTutorial();
            MainActivity.cppAnalyticsSetUserProperty("push", true);
            MainActivity.cppAnalyticsSetUserProperty("sound", false);
            MainActivity.purchaseManager.trackOrQueryProduct(purchase);
            // The idle lets the product lookup behind trackOrQueryProduct finish before the logs
            // are read.
            idle();
        };
        calls.run();
        // Before initialisation none of the calls, including the purchase tracking, reach any of
        // the three SDKs.
        assertEquals("", log("FirebaseAnalytics") + log("FirebaseCrashlytics") + log("Adjust"));

        // A test package makes initialisation pick Adjust's sandbox environment instead of
        // production.
        activity.isTestPackage = true;
        MainActivity.cppAnalyticsInitialize();
        assertTrue(log("Adjust").contains("environment=sandbox"));
        calls.run();
        String analytics = log("FirebaseAnalytics"), adjust = log("Adjust");
        assertTrue(analytics.contains("setUserId u7") && log("FirebaseCrashlytics").contains("setUserId u7"));
        assertTrue(adjust.contains("addGlobalCallbackParameter app_user_id=u7"));
        assertTrue(analytics.contains("logEvent tutorial_complete"));
        // Boolean user properties are logged as on/off strings.
        assertTrue(analytics.contains("setUserProperty push=on") && analytics.contains("setUserProperty sound=off"));
        assertTrue(analytics.contains("logEvent purchase"));
        assertTrue(adjust.contains("revenue=120.0, currency=JPY, deduplicationId=GPA.1"));
    }

    @Test(timeout = 60000)
    public void messagingAndCrashlyticsReachFirebase() {
        MainActivity.cppMessagingSubscribeToTopic("news");
        // The topic with a space is expected to fail, which exercises the failure branch of the
        // subscription completion callback.
        MainActivity.cppMessagingSubscribeToTopic("bad topic");
        idle();
        assertTrue(log("FirebaseMessaging").contains("subscribeToTopic news"));
        assertTrue(log("GeneralUtils").contains("topic subscription done"));
        assertTrue(log("GeneralUtils").contains("topic subscription failed"));

        MainActivity.cppCrashlyticsSetLog("boot");
        MainActivity.cppCrashlyticsSetCustomKey("stage", "3");
        assertTrue(log("FirebaseCrashlytics").contains("log boot\nsetCustomKey stage=3"));

        // The manifest must route this package's messaging events to MyFirebaseMessagingService.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(),
                activity.getPackageManager().resolveService(event, 0).serviceInfo.name);
    }

    @Test(timeout = 60000)
    public void reviewFlowRunsWithThePlayStore() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // Installing a package named com.android.vending makes the Play Store count as present for
        // the review request.
        shadowOf(activity.getPackageManager()).installPackage(store);
        MainActivity.cppExecuteInAppReview();
        // The review runs asynchronously, so nothing has finished straight after the call.
        assertTrue(EngineLog.calls("nativeFinishInAppReview").isEmpty());
        // The looper is stepped one task at a time, for at most 10 tasks, and stops at
        // launchReviewFlow; idle() would also run the launch's completion and hide the state in
        // between.
        for (int i = 0; i < 10 && !log("PlayCore").contains("launchReviewFlow"); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(log("PlayCore").contains("ReviewService : onReviewFlowReady (jp.co.meldavex.BLUE)\n"
                + "ReviewService : launchReviewFlow (jp.co.meldavex.BLUE)"));
        assertTrue(EngineLog.calls("nativeFinishInAppReview").isEmpty()); // not before the launch
        idle();
        // Once the launch task completes, its listener tells the engine the review has finished,
        // exactly once.
        assertEquals(1, EngineLog.calls("nativeFinishInAppReview").size());
    }

    @Test(timeout = 60000)
    public void reviewWithoutThePlayStoreFailsAndStillFinishes() {
        // With no Play Store installed the request fails, but the engine must still receive
        // exactly one finish.
        MainActivity.cppExecuteInAppReview();
        idle();
        String playCore = log("PlayCore");
        assertTrue(playCore.contains("requestInAppReview (jp.co.meldavex.BLUE)"));
        assertTrue(playCore.contains("Play Store app is either not installed"));
        assertFalse(playCore.contains("onReviewFlowReady") || playCore.contains("launchReviewFlow"));
        assertEquals(1, EngineLog.calls("nativeFinishInAppReview").size());
    }
}
