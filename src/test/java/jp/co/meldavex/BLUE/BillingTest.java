/*
 * Robolectric tests of the purchase path. The engine's cppPurchase* calls, or BillingManager's
 * billing callbacks called directly, go in, and the answers the engine receives through JniLib, as
 * recorded by EngineLog, come out. System properties set the player id and the engine flags that
 * the code asks about. A product fixture supplies the catalogue, and static owned purchases of
 * BillingClientWrapper serve as the store's inventory. Many steps are asynchronous, so every
 * answer is awaited by pumping the main looper. Details queries fill the manager's cache, and the
 * buy, restore and tracking paths depend on that cache.
 */
package jp.co.meldavex.BLUE;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.BillingClientWrapper;
import unnamed.BillingFlowParams;
import unnamed.BillingResult;
import unnamed.PurchaseInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's purchases: MainActivity's cppPurchase* calls and BillingManager's answers through JniLib. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Expected text of a status-1 buy of gem_100 owned by p1, with the USD price from the fixture
     * (990000 micros, $0.99).
     */
    private static final String BUY_100 = "PurchaseBuy{CurrencyData=USD, PriceMicrosData=990000, ProductID=gem_100, "
            + "PurchaseData={\"productId\":\"gem_100\",\"purchaseToken\":\"t-gem_100\",\"orderId\":\"o-gem_100\","
            + "\"obfuscatedAccountId\":\"p1\",\"purchaseState\":0}, PurchaseToken=t-gem_100, SignatureData=sig, State=1}";
    private ActivityController<MainActivity> controller;
    private BillingManager manager;

    @Before
    public void launch() throws Exception {
        // Product catalogue fixture; per the assertions below it defines gem_100 in USD and
        // gem_500 in EUR.
        System.setProperty("billing.products", new File(getClass().getResource("/billing-products.json").toURI()).getPath());
        System.setProperty("GameClient.nativeGetPlayerID", "p1");
        // While this reads true, purchase-flow results are answered to the engine; one test
        // switches it off to show that nothing is answered.
        System.setProperty("GameClient.nativeIsLaunchingBillingFlow", "true");
        // Keeps onResume from restoring on its own until a test enables it.
        System.setProperty("GameClient.nativeCanAutoPurchaseQueryTransaction", "false");
        // The owned-purchase list is static, so it is emptied here to stop purchases leaking
        // between tests.
        BillingClientWrapper.testOwnedPurchases.clear();
        AnalyticsState.defaultInstance.enabled = false;
        controller = Launcher.start(MainActivity.class);
        manager = MainActivity.purchaseManager;
    }

    @After
    public void close() {
        // Tears down the activity launched in launch() before the next test.
        controller.pause().stop().destroy();
    }

    private static PurchaseInfo purchase(String product, String owner, int state) throws JSONException {
        // Token t-<product>, order o-<product>, signature sig; state is the raw purchaseState,
        // where 0 maps to buy status 1 and 4 to status 2 in the assertions.
        return new PurchaseInfo("{\"productId\":\"" + product + "\",\"purchaseToken\":\"t-" + product + "\",\"orderId\":\"o-"
                + product + "\",\"obfuscatedAccountId\":\"" + owner + "\",\"purchaseState\":" + state + "}", "sig");
    }

    /** Waits (up to 5 s) for the engine's answer through method; all its lines, so a double answer shows. */
    private static String await(String method) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, about 5 s, and idles the looper each time so
        // answers posted from other threads can run.
        for (int i = 0; i < 500 && EngineLog.calls(method).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after the first answer lets an already queued second answer land as well,
        // so a double answer shows in the result.
        shadowOf(Looper.getMainLooper()).idle();
        return String.join("\n", EngineLog.calls(method));
    }

    /** Runs call with a fresh engine log and returns the engine's answer through method. */
    private static String call(Runnable call, String method) throws InterruptedException {
        // Clears the record, so the result holds only this call's answers.
        EngineLog.start();
        call.run();
        return await(method);
    }

    private void queryBoth() throws InterruptedException {
        // Caches the details of both products; buy and flow answers carry price data only for
        // cached products.
        call(() -> MainActivity.cppPurchaseQueryProductDetails(new String[] {"gem_100", "gem_500"}, 2),
                "nativeFinishPurchaseItemQuery");
    }

    /** A purchases-updated result as the billing service gives it. */
    private String flow(int code, PurchaseInfo... purchases) throws InterruptedException {
        // Calls the purchases-updated callback directly, as the billing service would after a
        // flow.
        return call(() -> manager.onPurchaseFlowResult(new BillingResult(code), Arrays.asList(purchases)),
                "nativeFinishPurchaseBuy");
    }

    /**
     * An empty productId means no product is being restored.
     */
    private static String restore(String productId) throws InterruptedException {
        return call(() -> MainActivity.cppPurchaseQueryTransaction(productId), "nativeFinishPurchaseCheckTransaction");
    }

    @Test(timeout = 60000)
    public void engineQueriesBuysRestoresAndConsumesThroughCppCalls() throws Exception {
        // The billing country comes from the billing config during launch, so it is awaited rather
        // than triggered.
        assertEquals("nativeSetBillingAddressCountyCode US", await("nativeSetBillingAddressCountyCode"));
        assertEquals("nativeFinishPurchaseCheck true", call(MainActivity::cppPurchaseCheck, "nativeFinishPurchaseCheck"));
        // The unknown id x is dropped; each price is formatted in its own currency, for example
        // 4990000 micros as 4,99 EUR.
        assertEquals("nativeFinishPurchaseItemQuery [PurchaseProductDetails{Currency=USD, Price=$0.99, PriceMicros=990000, "
                + "ProductID=gem_100, Title=100 Gems}, PurchaseProductDetails{Currency=EUR, Price=4,99 EUR, "
                + "PriceMicros=4990000, ProductID=gem_500, Title=500 Gems}]",
                call(() -> MainActivity.cppPurchaseQueryProductDetails(new String[] {"gem_100", "gem_500", "x"}, 2),
                        "nativeFinishPurchaseItemQuery"));
        // The buy answers status 3, the same status that result code 1 maps to in the flow test.
        assertTrue(call(() -> MainActivity.cppPurchaseBuy("gem_500"), "nativeFinishPurchaseBuy").endsWith("State=3}"));

        BillingClientWrapper.testOwnedPurchases.add(purchase("gem_100", "p1", 0));
        // The p1 purchase of gem_100 comes back as BUY_100; the flag is false because no product
        // was named.
        assertEquals("nativeFinishPurchaseCheckTransaction [" + BUY_100 + "] false", restore(""));
        // The token of a known purchase acknowledges and consumes; the unknown token fails further
        // down.
        assertEquals("nativeFinishPurchaseAcknowledge true",
                call(() -> MainActivity.cppPurchaseAcknowledge("t-gem_100"), "nativeFinishPurchaseAcknowledge"));
        assertEquals("nativeFinishPurchaseConsume true",
                call(() -> MainActivity.cppPurchaseConsume("t-gem_100"), "nativeFinishPurchaseConsume"));
    }

    @Test(timeout = 60000)
    public void buyStartsFlowForPlayerAndMapsResultsToStatuses() throws Exception {
        EngineLog.start();
        MainActivity.cppPurchaseBuy("gem_100");
        // Nothing is cached yet, so the buy answers null synchronously, with no await.
        assertEquals("uncached: null at once", "nativeFinishPurchaseBuy null", String.join("\n", EngineLog.calls("nativeFinishPurchaseBuy")));

        queryBoth();
        String[] accountId = new String[1];
        // Subclass that captures the accountId placed in BillingFlowParams, to show that the flow
        // uses the player id.
        manager.billingClient = new BillingClientWrapper(null, null, manager, null) {
            @Override
            public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
                accountId[0] = params.accountId;
                return super.launchBillingFlow(activity, params);
            }
        };
        // The buy needs a connected client; the failed queries with connected false further down
        // show that.
        manager.billingClient.connected = true;
        assertTrue(call(() -> MainActivity.cppPurchaseBuy("gem_100"), "nativeFinishPurchaseBuy").endsWith("State=3}"));
        assertEquals("p1", accountId[0]);

        // Result 0 with purchaseState 0 gives the full status-1 buy; with purchaseState 4 it gives
        // status 2; codes 1, 7, 6 and -1 give 3, 4, 5 and 5.
        assertEquals("nativeFinishPurchaseBuy " + BUY_100, flow(0, purchase("gem_100", "p1", 0)));
        assertTrue(flow(0, purchase("gem_100", "p1", 4)).endsWith("State=2}"));
        assertTrue(flow(1).endsWith("State=3}"));
        assertTrue(flow(7).endsWith("State=4}"));
        assertTrue(flow(6).endsWith("State=5}"));
        assertTrue(flow(-1).endsWith("State=5}"));
        // A purchase for another account, or for a product other than the pending gem_100, is
        // answered with null, as is a null result.
        assertEquals("another player's", "nativeFinishPurchaseBuy null", flow(0, purchase("gem_100", "p2", 0)));
        assertEquals("another product", "nativeFinishPurchaseBuy null", flow(0, purchase("gem_500", "p1", 0)));
        assertEquals("nativeFinishPurchaseBuy null", call(() -> manager.onPurchaseFlowResult(null, null), "nativeFinishPurchaseBuy"));

        // With flow launching reported off, even a failure result sends no answer at all.
        System.setProperty("GameClient.nativeIsLaunchingBillingFlow", "false");
        EngineLog.start();
        manager.onPurchaseFlowResult(new BillingResult(1), null);
        assertTrue("no flow launching: no answer", EngineLog.calls("nativeFinishPurchaseBuy").isEmpty());
    }

    @Test(timeout = 60000)
    public void restoreTakesThePlayersPurchasesAndFlagsAnotherPlayersOtherProduct() throws Exception {
        queryBoth();
        // Own gem_100 becomes BUY_100, the pending gem_500 with no account becomes an all-null
        // status-2 entry, and p2's gem_500 is left out of the list.
        BillingClientWrapper.testOwnedPurchases.addAll(Arrays.asList(
                purchase("gem_100", "p1", 0), purchase("gem_500", "", 4), purchase("gem_500", "p2", 0)));
        String own = "[" + BUY_100 + ", PurchaseBuy{CurrencyData=null, PriceMicrosData=null, ProductID=null, "
                + "PurchaseData=null, PurchaseToken=null, SignatureData=null, State=2}]";
        // The flag is true only when another player holds a product other than the one being
        // restored; gem_500, the same product, gives false, and so does no product.
        assertEquals("nativeFinishPurchaseCheckTransaction " + own + " true", restore("gem_100"));
        assertEquals("same product", "nativeFinishPurchaseCheckTransaction " + own + " false", restore("gem_500"));
        assertEquals("no product", "nativeFinishPurchaseCheckTransaction " + own + " false", restore(""));

        manager.billingClient.connected = false;
        // A disconnected client makes the purchases query fail, which answers null and false.
        assertEquals("failed query", "nativeFinishPurchaseCheckTransaction null false", restore(""));
    }

    @Test(timeout = 60000)
    public void restoreQueriesUncachedDetailsBeforeFinishing() throws Exception {
        BillingClientWrapper.testOwnedPurchases.add(purchase("gem_100", "p1", 0));
        // Without a prior query the restore first fetches the details it lacks, leaving gem_100 in
        // the cache.
        assertEquals("nativeFinishPurchaseCheckTransaction [" + BUY_100 + "] false", restore(""));
        assertTrue(manager.productDetailsById.containsKey("gem_100"));

        manager.productDetailsById.clear();
        manager.billingClient.connected = false;
        // With the cache empty and the client disconnected, the details re-query fails, so the
        // restore answers null and false.
        assertEquals("failed re-query", "nativeFinishPurchaseCheckTransaction null false",
                call(() -> manager.onQueryPurchasesResult(new BillingResult(0),
                        new ArrayList<>(BillingClientWrapper.testOwnedPurchases)), "nativeFinishPurchaseCheckTransaction"));

        manager.billingClient.connected = true;
        EngineLog.start();
        // This resume must answer nothing, because auto query is still off; the single line
        // awaited below proves it.
        controller.pause().resume();
        System.setProperty("GameClient.nativeCanAutoPurchaseQueryTransaction", "true");
        // Now the flag reads true, so this resume runs the restore by itself.
        controller.pause().resume();
        assertEquals("onResume, once allowed", "nativeFinishPurchaseCheckTransaction [" + BUY_100 + "] false",
                await("nativeFinishPurchaseCheckTransaction"));
    }

    private static List<String> logs(String tag, String start) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Keeps only the messages that start with the prefix, so other entries under the same
            // tag are not counted.
            if (item.msg.startsWith(start)) found.add(item.msg);
        }
        return found;
    }

    @Test(timeout = 60000)
    public void completedOwnPurchaseIsTrackedAsRevenueOnceAnalyticsIsInitialised() throws Exception {
        // Set by hand because no cppPurchaseBuy ran; the flow only accepts the pending product.
        manager.pendingProductId = "gem_100";
        flow(0, purchase("gem_100", "p1", 0));
        // Analytics is not initialised yet, so the completed purchase is not tracked.
        assertTrue(logs("FirebaseAnalytics", "logEvent purchase").isEmpty());

        MainActivity.cppAnalyticsInitialize();
        // Nothing is cached, so the answer has no price; tracking waits for a details query, and
        // the loop waits up to 5 s for its Adjust event.
        assertTrue(flow(0, purchase("gem_100", "p1", 0)).contains("CurrencyData=null"));
        for (int i = 0; i < 500 && logs("Adjust", "trackEvent").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        queryBoth();
        flow(0, purchase("gem_100", "p1", 0));
        // Of the uncached and cached completed purchases and this pending one, only the first two
        // are tracked.
        flow(0, purchase("gem_100", "p1", 4));
        List<String> events = logs("FirebaseAnalytics", "logEvent purchase");
        List<String> revenue = logs("Adjust", "trackEvent");
        assertEquals("uncached, then cached; not pending", 2, events.size());
        assertEquals(2, revenue.size());
        for (int i = 0; i < 2; i++) {
            // 990000 micros / 1,000,000 = 0.99, tracked in USD, with the order id o-gem_100 used
            // for deduplication.
            assertTrue(events.get(i), events.get(i).contains("currency=USD") && events.get(i).contains("value=0.99"));
            assertTrue(revenue.get(i), revenue.get(i).contains("revenue=0.99, currency=USD, deduplicationId=o-gem_100"));
        }
    }

    @Test(timeout = 60000)
    public void errorPathsAnswerAsTheCodeSays() throws Exception {
        // An empty id list answers null.
        assertEquals("nativeFinishPurchaseItemQuery null",
                call(() -> MainActivity.cppPurchaseQueryProductDetails(new String[0], 0), "nativeFinishPurchaseItemQuery"));
        // A null id is rejected synchronously with IllegalArgumentException instead of an engine
        // answer.
        assertThrows(IllegalArgumentException.class,
                () -> MainActivity.cppPurchaseQueryProductDetails(new String[] {"gem_100", null}, 2));
        queryBoth();
        // Querying only gone answers an empty list and replaces the whole cache, which leaves it
        // empty.
        assertEquals("nativeFinishPurchaseItemQuery []",
                call(() -> MainActivity.cppPurchaseQueryProductDetails(new String[] {"gone"}, 1), "nativeFinishPurchaseItemQuery"));
        assertTrue("cache holds the latest answer only", manager.productDetailsById.isEmpty());

        assertEquals("nativeFinishPurchaseAcknowledge false",
                call(() -> MainActivity.cppPurchaseAcknowledge("unknown"), "nativeFinishPurchaseAcknowledge"));
        assertEquals("nativeFinishPurchaseConsume false",
                call(() -> MainActivity.cppPurchaseConsume("unknown"), "nativeFinishPurchaseConsume"));
        // A null token throws instead of answering false.
        assertThrows(IllegalArgumentException.class, () -> MainActivity.cppPurchaseAcknowledge(null));
        assertThrows(IllegalArgumentException.class, () -> MainActivity.cppPurchaseConsume(null));

        manager.isActive = false;
        // The check answers false when the manager is inactive, and again when the client is
        // disconnected.
        assertEquals("nativeFinishPurchaseCheck false", call(MainActivity::cppPurchaseCheck, "nativeFinishPurchaseCheck"));
        manager.isActive = true;
        manager.billingClient.connected = false;
        assertEquals("nativeFinishPurchaseCheck false", call(MainActivity::cppPurchaseCheck, "nativeFinishPurchaseCheck"));

        Locale locale = Locale.getDefault();
        // The default locale is set to English around the setup call; the finally puts the
        // original back for later tests.
        Locale.setDefault(Locale.ENGLISH);
        try {
            manager.billingClient.connected = true;
            assertEquals("nativeFailedCollectBillingAddressCountyCode",
                    call(() -> manager.onBillingSetupFinished(new BillingResult(0)), "nativeFailedCollectBillingAddressCountyCode"));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
