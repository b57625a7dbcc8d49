/*
 * Bridges a billing client and native code: it builds the client, caches product details, turns
 * purchase results into PurchaseBuy objects and reports each outcome through JniLib callbacks. A
 * successful setup starts an asynchronous query on the client. Purchase-flow results go through
 * onPurchaseFlowResult, and existing purchases go through onQueryPurchasesResult, which may fetch
 * missing product details before finishCheckTransaction reports them. productDetailsById is the
 * shared state: each successful details response replaces it, and it is read when filling price
 * data and when tracking revenue.
 */
package jp.co.meldavex.BLUE;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.internal.play_billing.zzca;
import com.google.android.gms.internal.play_billing.zzjn;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

import unnamed.OpenUrlRunnable;
import unnamed.ProductParamsBuilder;
import unnamed.GeneralUtils;
import unnamed.TransactionQueryTask;
import unnamed.PurchaseInfo;
import unnamed.BillingClientBuilder;
import unnamed.BillingClientWrapper;
import unnamed.PurchaseRequest;
import unnamed.ProductQueryParams;
import unnamed.BillingStateListener;
import unnamed.ProductQuery;
import unnamed.SurfaceEventHandler;
import unnamed.BillingCallback;
import unnamed.BillingResult;
import unnamed.OfferDetails;
import unnamed.ExtendedBillingClient;
import unnamed.ProductDetails;
import unnamed.ProductDetailsListener;

public final class BillingManager implements BillingStateListener, ProductDetailsListener {
    /**
     * Set once in the constructor; finalize ends its connection.
     */
    public BillingClientWrapper billingClient = null;
    /**
     * Held weakly so this manager alone does not keep the activity reachable.
     */
    public final WeakReference activityRef;
    public boolean isActive = false;
    /**
     * Maps product ID to ProductDetails; it is cleared and refilled on each successful details
     * response, then read for the currency and price of purchases and for analytics revenue.
     */
    public final HashMap productDetailsById = new HashMap();
    /**
     * A flow result yields a PurchaseBuy from the purchase list only when the purchased product
     * equals this ID; while it is null, null is reported for code 0.
     */
    public String pendingProductId = null;
    /**
     * PurchaseBuy objects collected by onQueryPurchasesResult for the check-transaction callback;
     * finishCheckTransaction clears it after a successful hand-off.
     */
    public ArrayList pendingBuys = null;
    /**
     * Completed purchases whose product details were not cached; their product IDs are queried
     * before the check can be reported.
     */
    public ArrayList unprocessedPurchases = null;
    /**
     * Compared with the product of another player's purchase; isEmpty is called on it there, so it
     * must be non-null whenever such a purchase turns up.
     */
    public String lastProductId = null;
    /**
     * Set when a purchase owned by another player names a product other than lastProductId; no
     * shown code resets it.
     */
    public boolean hasForeignPurchase = false;

    /**
     * コンストラクタ
     * @param activity アクティビティ
     * @param context コンテキスト
     */
    public BillingManager(MainActivity activity, Context context) {
        activityRef = new WeakReference(activity);
        BillingClientBuilder pbl = new BillingClientBuilder(context);
        pbl.listener = this;
        pbl.pendingPurchasesParams = new SurfaceEventHandler(26);
        pbl.optionEnabled = true;
        // A null context is reported and then throw null raises a NullPointerException, so a
        // manager is never built without a context.
        if (context == null) {
            GeneralUtils.reportError("Please provide a valid Context.");
            throw null;
        }
        if (pbl.listener == null) {
            GeneralUtils.reportError("Please provide a valid listener for purchases updates.");
            throw null;
        }
        if (pbl.pendingPurchasesParams == null) {
            GeneralUtils.reportError("Pending purchases for one-time products must be supported.");
            throw null;
        }
        BillingManager listener = pbl.listener;
        SurfaceEventHandler params = pbl.pendingPurchasesParams;
        BillingClientWrapper client;
        // The listener was set to this above, so the first branch is taken; useExtendedClient
        // chooses between the extended and plain client types.
        if (listener != null) {
            client = pbl.useExtendedClient()
                    ? new ExtendedBillingClient(params, context, pbl.listener, pbl)
                    : new BillingClientWrapper(params, context, pbl.listener, pbl);
        } else {
            client = pbl.useExtendedClient()
                    ? new ExtendedBillingClient(params, context, pbl)
                    : new BillingClientWrapper(params, context, pbl);
        }
        this.billingClient = client;
    }

    /**
     * Builds the PurchaseBuy handed to native code, with the status stored in state. Only status 1
     * with a non-null purchase fills the product ID, token, original JSON, signature and, when
     * details are cached, the currency and price. Example: status 3 with a null purchase yields an
     * object with only state set.
     */
    public final PurchaseBuy createPurchaseBuy(PurchaseInfo purchase, int status) {
        PurchaseBuy purchaseBuy = new PurchaseBuy();
        purchaseBuy.state = status;
        if (purchase != null) {
            JSONObject json = purchase.json;
            // Prefers the token key and falls back to purchaseToken; when neither exists,
            // optString gives an empty string.
            String token = json.optString("token", json.optString("purchaseToken"));
            if (status == 1) {
                // Only the first product of the purchase is used, here and in the lookups below.
                purchaseBuy.productId = (String) purchase.getProducts().get(0);
                purchaseBuy.purchaseToken = token;
                purchaseBuy.purchaseData = purchase.originalJson;
                purchaseBuy.signatureData = purchase.signature;
                Object obj = purchase.getProducts().get(0);
                ProductDetails details = (ProductDetails) productDetailsById.get(obj);
                if (details != null) {
                    OfferDetails offerDetails = details.getOfferDetails();
                    purchaseBuy.currencyData = offerDetails.currencyCode;
                    // The price stays in micros as a decimal string, e.g. 120000000 becomes
                    // "120000000".
                    purchaseBuy.priceMicrosData = String.valueOf(offerDetails.priceMicros);
                }
            }
        }
        return purchaseBuy;
    }

    /**
     * Logs a purchase event to the analytics instance and an Adjust revenue event, returning early
     * when analytics is disabled. The order ID becomes the Adjust deduplication ID, so repeated
     * reports of one order can be deduplicated.
     */
    public static void trackPurchase(String transactionId, ProductDetails productDetails) {
        OfferDetails offerDetails = productDetails.getOfferDetails();
        String currency = offerDetails.currencyCode;
        // Converts micros to currency units: 120000000 micros becomes 120.0.
        double price = offerDetails.priceMicros / 1E06;
        AnalyticsState analyticsState = AnalyticsState.defaultInstance;
        if (!analyticsState.enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("currency", currency);
        bundle.putDouble("value", price);
        analyticsState.analytics.logEvent("purchase", bundle);
        AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
        adjustEvent.addCallbackParameter("app_user_id", JniLib.nativeGetAppUserID());
        adjustEvent.setRevenue(price, currency);
        // transactionId is null when the purchase had no orderId.
        adjustEvent.setDeduplicationId(transactionId);
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * Receives a details response whose list travels in response.payload. A null result, a
     * non-zero code or a null list reports null to native code. On code 0 with a list, every
     * product becomes a PurchaseProductDetails.
     */
    @Override
    public final void onProductDetailsResponse(BillingResult result, ProductParamsBuilder response) {
        if (result == null) {
            JniLib.nativeFinishPurchaseItemQuery(null);
            return;
        }
        List detailsList = (List) response.payload;
        int responseCode = result.responseCode;
        ArrayList resultData = null;
        if (responseCode == 0) {
            // Clearing first leaves the cache holding only the products of the latest successful
            // response, so a later single-product query drops every other entry.
            productDetailsById.clear();
            if (detailsList != null) {
                resultData = new ArrayList();
                for (ProductDetails details : (List<ProductDetails>) detailsList) {
                    String productId = details.productId;
                    productDetailsById.put(productId, details);
                    PurchaseProductDetails purchaseProductDetails = new PurchaseProductDetails();
                    purchaseProductDetails.productId = productId;
                    purchaseProductDetails.title = details.title;
                    OfferDetails offerDetails = details.getOfferDetails();
                    purchaseProductDetails.currency = offerDetails.currencyCode;
                    purchaseProductDetails.priceMicros = offerDetails.priceMicros;
                    purchaseProductDetails.price = offerDetails.formattedPrice;
                    resultData.add(purchaseProductDetails);
                }
            }
        }
        // If the native call throws, it is made again with null so native code still gets a
        // completion.
        try {
            JniLib.nativeFinishPurchaseItemQuery(resultData);
        } catch (Exception e) {
            JniLib.nativeFinishPurchaseItemQuery(null);
        }
    }

    /**
     * Runs when the manager is garbage-collected: it marks the manager inactive and ends the
     * client connection.
     */
    @Override
    public final void finalize() {
        BillingClientWrapper billingClient = this.billingClient;
        if (billingClient != null) {
            this.isActive = false;
            billingClient.endConnection();
        }
    }

    /**
     * Disconnection is ignored and nothing reconnects here.
     */
    @Override
    public final void onBillingServiceDisconnected() {
    }

    /**
     * A failed setup (non-zero code) does nothing. A successful one starts an asynchronous task
     * with a 30000 ms timeout whose results go to a BillingCallback.
     */
    @Override
    public final void onBillingSetupFinished(BillingResult result) {
        if (result.responseCode == 0) {
            BillingClientWrapper client = this.billingClient;
            if (client == null) {
                // Without a client, native code is told the country-code collection failed.
                JniLib.nativeFailedCollectBillingAddressCountyCode();
                return;
            }
            // 請求先の国コード取得を非同期で開始する
            BillingCallback callback = new BillingCallback(this);
            // A null return from executeAsync means the task was not scheduled; the failure is
            // logged and passed straight to BillingCallback.handleResult so that the result is
            // still handled.
            if (BillingClientWrapper.executeAsync(new TransactionQueryTask(client, callback), 30000L, new OpenUrlRunnable(client, callback), client.getHandler(), client.getExecutor()) == null) {
                BillingResult queryFailResult = client.disconnectedResult();
                client.logFailure(13, queryFailResult, zzjn.MISSING_RESULT_FROM_EXECUTE_ASYNC);
                BillingCallback.handleResult(queryFailResult);
            }
        }
    }

    /**
     * Turns a purchase-flow result into one PurchaseBuy for native code: status 1 for a matching
     * purchase in any state other than 4, status 2 for state 4, status 3 for response code 1,
     * status 4 for code 7 and status 5 for any other code.
     */
    public final void onPurchaseFlowResult(BillingResult result, List purchases) {
        // Results that arrive while native code is not launching a billing flow are dropped
        // without a reply.
        if (!JniLib.nativeIsLaunchingBillingFlow()) {
            return;
        }

        if (result == null) {
            JniLib.nativeFinishPurchaseBuy(null);
            return;
        }

        Locale locale = Locale.US;
        Objects.toString(purchases);
        PurchaseBuy purchaseBuy = null;
        int responseCode = result.responseCode;

        switch (responseCode) {
            case 0:
                if (purchases != null && purchases.size() != 0 && this.pendingProductId != null) {
                    String playerId = JniLib.nativeGetPlayerID();

                    // When several purchases match, each one overwrites purchaseBuy, so only the
                    // last is reported.
                    for (Object obj : purchases) {
                        PurchaseInfo purchase = (PurchaseInfo) obj;
                        JSONObject json = purchase.json;
                        String accountId = json.optString("obfuscatedAccountId");
                        String profileId = json.optString("obfuscatedProfileId");
                        // optString returns an empty string, not null, for a missing key, so
                        // request is always built from the account ID.
                        PurchaseRequest request = accountId == null && profileId == null ? null : new PurchaseRequest(accountId, 0);

                        // Purchases tagged with another ID are skipped.
                        if (request.id.equals(playerId)) {
                            String productId = this.pendingProductId;
                            String purchasedProductId = (String) purchase.getProducts().get(0);

                            if (productId.equals(purchasedProductId)) {
                                // A purchaseState of 4 maps to 2; anything else, including a
                                // missing value that defaults to 1, maps to 1.
                                int state = purchase.json.optInt("purchaseState", 1) != 4 ? 1 : 2;

                                if (state == 1) {
                                    purchaseBuy = createPurchaseBuy(purchase, 1);
                                    // Completed purchases are also tracked for analytics, with
                                    // product details fetched first when they are not cached.
                                    trackOrQueryProduct(purchase);
                                } else if (state == 2) {
                                    purchaseBuy = createPurchaseBuy(purchase, 2);
                                } else {
                                    purchaseBuy = createPurchaseBuy(purchase, 5);
                                }
                            }
                        }
                    }
                }
                break;
            case 1:
                purchaseBuy = createPurchaseBuy(null, 3);
                break;
            case 7:
                purchaseBuy = createPurchaseBuy(null, 4);
                break;
            default:
                purchaseBuy = createPurchaseBuy(null, 5);
        }

        try {
            JniLib.nativeFinishPurchaseBuy(purchaseBuy);
        } catch (Exception e) {
            e.getMessage();
            JniLib.nativeFinishPurchaseBuy(null);
        }
    }

    /**
     * Tracks a purchase's revenue right away when its product details are cached. Otherwise it
     * queries details for that one product with a ProductParamsBuilder that carries the purchase.
     */
    public final void trackOrQueryProduct(PurchaseInfo purchase) {
        String productId = (String) purchase.getProducts().get(0);
        ProductDetails details = (ProductDetails) productDetailsById.get(productId);

        if (details != null) {
            JSONObject json = purchase.json;
            String transactionId = json.optString("orderId");

            // An empty orderId is passed as null.
            trackPurchase(TextUtils.isEmpty(transactionId) ? null : transactionId, details);
        } else {
            // 商品情報が未取得なら取得してから計測する
            ArrayList list = new ArrayList(1);

            Objects.requireNonNull(productId);
            list.add(productId);
            // The boolean result of the query is not checked here.
            queryProductDetailsAsync(Collections.unmodifiableList(list), new ProductParamsBuilder(5, this, purchase));
        }
    }

    /**
     * Reports true to native code only for response code 0, and false for a null result. An
     * exception from the native call is swallowed, so no second report is made, unlike the buy and
     * item-query paths.
     */
    public static void onAcknowledgeResult(BillingResult result) {
        boolean acknowledgeSuccess = false;
        if (result == null) {
            JniLib.nativeFinishPurchaseAcknowledge(false);
            return;
        }
        Locale locale = Locale.US;
        int responseCode = result.responseCode;
        if (responseCode == 0) {
            acknowledgeSuccess = true;
        } else {
            acknowledgeSuccess = false;
        }
        try {
            JniLib.nativeFinishPurchaseAcknowledge(acknowledgeSuccess);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Same pattern as onAcknowledgeResult, applied to consumption.
     */
    public static void onConsumeResult(BillingResult result) {
        boolean consumeSuccess = false;
        if (result == null) {
            JniLib.nativeFinishPurchaseConsume(false);
            return;
        }
        Locale locale = Locale.US;
        int responseCode = result.responseCode;
        if (responseCode == 0) {
            consumeSuccess = true;
        } else {
            consumeSuccess = false;
        }
        try {
            JniLib.nativeFinishPurchaseConsume(consumeSuccess);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Checks existing purchases: a null result or a non-zero code reports null with false.
     * Otherwise each purchase owned by the player becomes a PurchaseBuy of status 1 when its
     * details are cached, or status 2 for state 4. Purchases without cached details are set aside,
     * and their product IDs are queried.
     */
    public final void onQueryPurchasesResult(BillingResult result, List purchases) {
        if (result == null) {
            JniLib.nativeFinishPurchaseCheckTransaction(null, false);
            return;
        }
        Locale locale = Locale.US;
        if (result.responseCode != 0) {
            JniLib.nativeFinishPurchaseCheckTransaction(null, false);
            return;
        }
        if (purchases != null && !purchases.isEmpty()) {
            // Both lists are recreated only when purchases exist; with an empty list,
            // unprocessedPurchases from an earlier call is still the one checked below.
            this.pendingBuys = new ArrayList();
            this.unprocessedPurchases = new ArrayList();
            String playerId = JniLib.nativeGetPlayerID();
            for (Object productDetails : purchases) {
                PurchaseInfo purchase = (PurchaseInfo) productDetails;
                ArrayList products = purchase.getProducts();
                JSONObject json = purchase.json;
                String productId = (String) products.get(0);
                String accountId = json.optString("obfuscatedAccountId");
                String profileId = json.optString("obfuscatedProfileId");
                String ownerId = (accountId == null && profileId == null ? null : new PurchaseRequest(accountId, 0)).id;
                // An empty owner ID counts as the player's own purchase. Example: with playerId
                // "p1", ownerId "" is processed and ownerId "p2" is skipped.
                if (!ownerId.isEmpty() && !ownerId.equals(playerId)) {
                    // 他プレイヤーの購入
                    if (!this.lastProductId.isEmpty() && !this.lastProductId.equals(productId)) {
                        this.hasForeignPurchase = true;
                    }
                    continue;
                }
                PurchaseBuy purchaseBuy;
                // A purchaseState of 4 gives status 2 without needing cached details; any other
                // state, or none, is treated as status 1.
                if (json.optInt("purchaseState", 1) != 4) {
                    if ((ProductDetails) this.productDetailsById.get(productId) != null) {
                        purchaseBuy = createPurchaseBuy(purchase, 1);
                        // Tracking starts before native code receives the check result.
                        trackOrQueryProduct(purchase);
                    } else {
                        this.unprocessedPurchases.add(purchase);
                        purchaseBuy = null;
                    }
                } else if (json.optInt("purchaseState", 1) == 4) {
                    purchaseBuy = createPurchaseBuy(purchase, 2);
                } else {
                    purchaseBuy = null;
                }
                if (purchaseBuy != null) {
                    this.pendingBuys.add(purchaseBuy);
                }
            }
        }

        ArrayList unprocessedPurchases = this.unprocessedPurchases;
        if (unprocessedPurchases != null && !unprocessedPurchases.isEmpty()) {
            ArrayList productsList = new ArrayList();
            for (Object purchase : this.unprocessedPurchases) {
                productsList.add((String) ((PurchaseInfo) purchase).getProducts().get(0));
            }
            // Product IDs of the set-aside purchases are queried with a BillingCallback, and this
            // method returns without finishing the check. If the query could not start, null is
            // reported at once.
            if (!queryProductDetailsAsync(productsList, new BillingCallback(this))) {
                JniLib.nativeFinishPurchaseCheckTransaction(null, false);
            }
            return;
        }

        // With nothing to fetch, the collected buys are reported immediately.
        finishCheckTransaction();
    }

    /**
     * 確認済みの購入結果をネイティブ側に渡す
     */
    public final void finishCheckTransaction() {
        try {
            JniLib.nativeFinishPurchaseCheckTransaction(this.pendingBuys, this.hasForeignPurchase);
            ArrayList pendingBuys = this.pendingBuys;
            if (pendingBuys != null) {
                // The list is cleared right after the native call, so native code must copy what
                // it needs during that call.
                pendingBuys.clear();
            }
        } catch (Exception e) {
            e.getMessage();
            // Falls back to reporting null so native code still gets a reply.
            JniLib.nativeFinishPurchaseCheckTransaction(null, false);
        }
    }

    /**
     * Builds an in-app product query from the IDs and starts it on the client. It returns true
     * only when the query was handed to the client. An empty list or a null ID reports an error
     * and returns false.
     */
    public final boolean queryProductDetailsAsync(List productIds, ProductDetailsListener listener) {
        if (productIds.isEmpty()) {
            return false;
        }

        ArrayList productList = new ArrayList();

        for (String productId : (List<String>) productIds) {
            // Each ID is stored in a PurchaseRequest built with 5 and wrapped in a ProductQuery.
            PurchaseRequest product = new PurchaseRequest(5);
            product.id = productId;

            if (productId != null) {
                productList.add(new ProductQuery(product));
                continue;
            }
            GeneralUtils.reportError("Product id must be provided.");
            return false;
        }

        ProductQueryParams productDetailsParams = new ProductQueryParams();
        if (!productList.isEmpty()) {
            HashSet productType = new HashSet();

            // Every product is typed inapp, so the set never holds more than one entry and the
            // same-type check always passes.
            for (Object product : productList) {
                productType.add("inapp");
            }

            if (productType.size() <= 1) {
                // A null from zzca.zzj is reported as an empty product list.
                if ((productDetailsParams.productList = zzca.zzj(productList)) != null) {
                    // The product list is copied into a fresh params object before the client
                    // call.
                    ProductQueryParams queryParams = new ProductQueryParams();
                    queryParams.productList = productDetailsParams.productList;
                    this.billingClient.queryProductDetailsAsync(queryParams, listener);
                    return true;
                }
                GeneralUtils.reportError("Product list must be set to a non empty list.");
                return false;
            }
            GeneralUtils.reportError("All products should be of the same product type.");
            return false;
        }
        GeneralUtils.reportError("Product list cannot be empty.");
        return false;
    }
}
