// Stand-in for Play Billing's client and the Play Store billing service behind it (not the real
// library). It answers unpaid and asynchronously, like the real client: answers reach the
// listeners through a Handler on the main looper, queries run on the client's executor.
//  - Setup (startConnection) always succeeds.
//  - Products come from the JSON file that system property billing.products names (unset: no
//    products). The file is a JSON array of objects, one per product:
//      [{"productId": "gem_100", "type": "inapp", "title": "100 Gems", "price": "$0.99",
//        "currency": "USD", "priceMicros": 990000}]
//    ("type" defaults to "inapp"; only in-app products are answered; unknown ids are left out.)
//  - A buy flow starts no Activity: it ends USER_CANCELED (1) through BillingManager.onPurchaseFlowResult.
//  - Nothing is owned: the purchases query answers testOwnedPurchases, which only test code fills;
//    acknowledge/consume answer 0 for a token of such a purchase (consume removes it), else 8.
//  - The billing country is the device locale's (Locale.getDefault().getCountry()).
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.internal.play_billing.zzjn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import jp.co.meldavex.BLUE.BillingManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClientWrapper {
    /** TEST HOOK: purchases the player owns. Only test code may add to it; main code never does. */
    public static final List<PurchaseInfo> testOwnedPurchases = new CopyOnWriteArrayList<>();

    public volatile boolean connected;
    private final BillingManager listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "BillingClient");
        thread.setDaemon(true);
        return thread;
    });

    public BillingClientWrapper(SurfaceEventHandler params, Context context, BillingManager listener, BillingClientBuilder builder) {
        this.listener = listener;
    }

    public BillingClientWrapper(SurfaceEventHandler params, Context context, BillingClientBuilder builder) {
        this(params, context, null, builder);
    }

    /** Runs task on executor; when it has not finished by 95% of timeoutMillis it is cancelled and onTimeout runs on handler. Null when it cannot be scheduled. */
    public static Future executeAsync(Callable task, long timeoutMillis, Runnable onTimeout, Handler handler, ExecutorService executor) {
        Future future;
        try {
            future = executor.submit(task);
        } catch (RejectedExecutionException e) {
            return null;
        }
        handler.postDelayed(() -> {
            if (!future.isDone() && !future.isCancelled()) {
                future.cancel(true);
                onTimeout.run();
            }
        }, (long) (timeoutMillis * 0.95));
        return future;
    }

    public boolean isReady() {
        return connected;
    }

    public Handler getHandler() {
        return handler;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public BillingResult disconnectedResult() {
        return new BillingResult(-1);
    }

    public void logFailure(int operation, BillingResult result, zzjn reason) {
        Log.w("BillingClient", "operation " + operation + " failed (" + reason + "): " + result.responseCode);
    }

    public void startConnection(BillingStateListener stateListener) {
        handler.post(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(new BillingResult(0));
        });
    }

    public void endConnection() {
        connected = false;
        executor.shutdownNow();
    }

    public void queryProductDetailsAsync(ProductQueryParams params, ProductDetailsListener detailsListener) {
        BillingResult result = new BillingResult(connected ? 0 : -1);
        ArrayList<ProductDetails> found = new ArrayList<>();
        if (connected) {
            JSONArray products = loadProducts();
            for (Object query : params.productList) {
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.optJSONObject(i);
                    if (((ProductQuery) query).productId.equals(product.optString("productId"))
                            && ((ProductQuery) query).productType.equals(product.optString("type", "inapp"))) {
                        found.add(new ProductDetails(product));
                    }
                }
            }
        }
        ProductParamsBuilder response = new ProductParamsBuilder(0);
        response.payload = found;
        handler.post(() -> detailsListener.onProductDetailsResponse(result, response));
    }

    private static JSONArray loadProducts() {
        String path = System.getProperty("billing.products");
        if (path == null) {
            return new JSONArray();
        }
        try {
            return new JSONArray(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("billing.products: cannot read " + path, e);
        }
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(connected ? 0 : -1);
        // No purchase screen: the player leaves it without paying.
        BillingResult flowResult = connected ? new BillingResult(1) : result;
        if (listener != null) {
            handler.post(() -> listener.onPurchaseFlowResult(flowResult, null));
        }
        return result;
    }

    private static PurchaseInfo findOwned(String token) {
        for (PurchaseInfo purchase : testOwnedPurchases) {
            if (token.equals(purchase.json.optString("token", purchase.json.optString("purchaseToken")))) {
                return purchase;
            }
        }
        return null;
    }

    public void acknowledgePurchase(PurchaseRequest request, BillingManager manager) {
        BillingResult result = new BillingResult(!connected ? -1 : findOwned(request.value) != null ? 0 : 8);
        handler.post(() -> BillingManager.onAcknowledgeResult(result));
    }

    public void consumeAsync(PurchaseRequest request, BillingManager manager) {
        PurchaseInfo owned = connected ? findOwned(request.value) : null;
        BillingResult result = new BillingResult(!connected ? -1 : owned != null ? 0 : 8);
        if (owned != null) {
            testOwnedPurchases.remove(owned);
        }
        handler.post(() -> BillingManager.onConsumeResult(result));
    }
}
