/*
 * Connects the game's native layer, reached through JniLib, to the Play Billing client kept in
 * billingClient, and reports every outcome back through JniLib.nativeFinish* calls.
 * startConnection must succeed first, because it sets the connected flag that isReady checks and
 * runs the caller's ActionHandler. queryProductDetails fills productDetailsById through the q
 * callback, and launchBillingFlow and the purchase handlers rely on that cache. Buy results and
 * restored purchases are matched against the native player ID, turned into PurchaseBuy records by
 * buildPurchaseBuy, and sent to analytics through trackOrFetchPurchase. Acknowledge and consume
 * pass their results straight to native code as booleans.
 */
package jp.co.meldavex.BLUE;

import B.t_2;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zzaa;
import com.google.android.gms.internal.play_billing.zzai;
import com.google.android.gms.internal.play_billing.zzan;
import com.google.android.gms.internal.play_billing.zzb;

import e0.l;
import e0.n_2;
import e0.o_2;
import e0.p_2;
import e0.r_2;
import e0.u_2;
import e0.v_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Implements e0.g_2, whose q method receives product-details results. The constructor also passes
 * this object to the client it creates.
 */
public final class PlayBillingBridge implements e0.g_2 {
    /**
     * Weakly held, so the bridge does not keep the activity alive. Each launchBillingFlow call
     * checks it for null and reports a failed buy to native code if the activity is gone.
     */
    public final WeakReference<MainActivity> activityRef;
    /**
     * Created once in the constructor. Every later request goes through it, and finalize moves its
     * state field to 3, after which startConnection refuses to reuse it.
     */
    public e0.a_2 billingClient = null;
    /**
     * Becomes true only when handleSetupResult sees response code 0. No code in this class sets it
     * back to false, so isReady also checks the client itself.
     */
    public boolean connected = false;
    /**
     * Maps product id (details field c) to its details object. q clears and refills it on each
     * successful query, and launchBillingFlow, buildPurchaseBuy, handlePurchasesResult and
     * trackOrFetchPurchase read it.
     */
    public final HashMap productDetailsById = new HashMap<>();
    /**
     * Set by launchBillingFlow just before the buy intent is requested. handleBuyFlowResult then
     * accepts only purchases whose first product id equals it.
     */
    public String pendingProductId = null;
    /**
     * One-shot callback. handleSetupResult runs it with this bridge on a successful setup and then
     * clears it, so a later success does not call it again.
     */
    public ActionHandler connectionCallback = null;
    /**
     * Rebuilt by handlePurchasesResult when purchases are present, then sent to native code and
     * emptied by finishCheckTransaction.
     */
    public ArrayList purchaseBuys = null;
    /**
     * Purchases from a restore whose product id had no cached details. When this list is
     * non-empty, a details query runs before the check is finished.
     */
    public ArrayList pendingPurchases = null;
    /**
     * Stored by queryPurchasesByType and compared in handlePurchasesResult with the product id of
     * each purchase that belongs to another account.
     */
    public String productType = null;
    /**
     * Reset on every queryPurchasesByType call and passed to native code with the restored
     * purchases.
     */
    public boolean productTypeMismatch = false;

    /**
     * Builds the client around the given context and registers this bridge with it. The
     * constructor does not connect: startConnection must be called before any query.
     */
    public PlayBillingBridge(MainActivity activity, Context context) {
        this.activityRef = new WeakReference<>(activity);
        M.d_2 params = new M.d_2(11);
        // The null check comes after the parameter object is built but before the client is
        // created, so a null context never reaches the e0.a_2 constructor.
        if (context == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        this.billingClient = new e0.a_2(params, context, this);
    }

    /**
     * Either reports the current connection state at once or binds to the Play Store billing
     * service. Every synchronous outcome is passed to handleSetupResult, and the client's state
     * field a is moved to 1 while binding and back to 0 on failure.
     */
    public final void startConnection(ActionHandler onCompletion) {
        e0.a_2 client = this.billingClient;
        if (client != null) {
            setup: {
                // When a() reports the connection as valid, a success result is passed to
                // handleSetupResult without binding again.
                if (client.a()) {
                    zzb.zzj("BillingClient", "Service connection is valid. No need to re-initialize.");
                    client.g(p_2.b(6));
                    handleSetupResult(r_2.i);
                } else if (client.a == 1) {
                    zzb.zzk("BillingClient", "Client is already in the process of connecting to billing service.");
                    e0.c_2 result = r_2.d;
                    client.f(p_2.a(37, 6, result));
                    handleSetupResult(result);
                } else if (client.a == 3) {
                    zzb.zzk("BillingClient",
                            "Client was already closed and can't be reused. Please create another instance.");
                    e0.c_2 result = r_2.j;
                    client.f(p_2.a(38, 6, result));
                    handleSetupResult(result);
                } else {
                    // The state is marked as connecting before the bind is attempted, so a call
                    // that arrives meanwhile takes the state-1 branch above.
                    client.a = 1;
                    zzb.zzj("BillingClient", "Starting in-app billing setup.");
                    // The connection object built here is kept in client.h. bindService uses it,
                    // and finalize later clears it and unbinds it.
                    client.h = new o_2(client, this);
                    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    intent.setPackage("com.android.vending");
                    // Reason code reported when the service cannot be bound
                    int failureReason = 1;
                    // Only the first resolved service is examined. An empty or null list sets
                    // reason 41 without trying to bind.
                    List<ResolveInfo> services = client.e.getPackageManager().queryIntentServices(intent, 0);
                    if (services != null && !services.isEmpty()) {
                        ServiceInfo serviceInfo = services.get(0).serviceInfo;
                        if (serviceInfo != null) {
                            String packageName = serviceInfo.packageName;
                            String className = serviceInfo.name;
                            // The resolved service must belong to the com.android.vending package
                            // and have a class name, or reason 40 is used and no bind is
                            // attempted.
                            if ("com.android.vending".equals(packageName) && className != null) {
                                ComponentName component = new ComponentName(packageName, className);
                                Intent bindIntent = new Intent(intent);
                                bindIntent.setComponent(component);
                                bindIntent.putExtra("playBillingLibraryVersion", client.b);
                                // The explicit component and the library version extra are sent
                                // with the bind. Flag value 1 is Context.BIND_AUTO_CREATE.
                                if (client.e.bindService(bindIntent, client.h, 1)) {
                                    zzb.zzj("BillingClient", "Service was bonded successfully.");
                                    // A successful bind leaves the labelled block before the
                                    // failure handling below, so no result is reported here and
                                    // state 1 remains until the connection object reports back.
                                    break setup;
                                }
                                zzb.zzk("BillingClient", "Connection to Billing service is blocked.");
                                // bindService returned false even though the Play Store service
                                // was found.
                                failureReason = 39;
                            } else {
                                zzb.zzk("BillingClient", "The device doesn't have valid Play Store.");
                                failureReason = 40;
                            }
                        }
                    } else {
                        failureReason = 41;
                    }
                    // Every bind failure ends here: the state returns to 0, so a later
                    // startConnection call may try again, and the chosen reason code is reported
                    // together with r_2.c.
                    client.a = 0;
                    zzb.zzj("BillingClient", "Billing service unavailable on device.");
                    e0.c_2 result = r_2.c;
                    client.f(p_2.a(failureReason, 6, result));
                    handleSetupResult(result);
                }
            }
            // Stored after every branch above has run, including those that already called
            // handleSetupResult.
            this.connectionCallback = onCompletion;
        }
    }

    /**
     * Turns product ids into one product-details request, all of type "inapp", and reports the
     * reply to listener.q. Returns false only for an empty id list. Once any request is built it
     * returns true, even when the failure is delivered at once through listener.q with an empty
     * list.
     */
    public final boolean queryProductDetails(List productIds, e0.g_2 listener) {
        // An empty list is rejected before any client call, so the listener is never invoked in
        // that case.
        if (productIds.isEmpty()) {
            return false;
        }
        ArrayList products = new ArrayList<>();
        for (String productId : (List<String>) productIds) {
            androidx.emoji2.text.o_2 productBuilder = new androidx.emoji2.text.o_2(4);
            productBuilder.b = productId;
            // The id is stored in the builder before this check, but a null id still throws before
            // the builder is added to the request list.
            if (productId == null) {
                throw new IllegalArgumentException("Product id must be provided.");
            }
            products.add(new e0.i_2(productBuilder));
        }
        e0.h_2 paramsBuilder = new e0.h_2();
        if (products.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        // Every entry adds the same "inapp" string, so for any non-empty list the set holds one
        // element and the same-type check below passes.
        HashSet productTypes = new HashSet<>();
        int size = products.size();
        for (int index = 0; index < size; index++) {
            productTypes.add("inapp");
        }
        if (productTypes.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        // The immutable copy made by zzai.zzj is moved into a fresh parameter object, and the
        // request task gets that object.
        paramsBuilder.a = zzai.zzj(products);
        e0.h_2 params = new e0.h_2();
        params.a = paramsBuilder.a;
        e0.a_2 client = this.billingClient;
        // A client that is not ready answers with r_2.j and an empty list instead of queuing the
        // request.
        if (!client.a()) {
            e0.c_2 result = r_2.j;
            client.f(p_2.a(2, 7, result));
            listener.q(result, new ArrayList<>());
        } else if (!client.p) {
            zzb.zzk("BillingClient", "Querying product details is not supported.");
            e0.c_2 result = r_2.o;
            client.f(p_2.a(20, 7, result));
            listener.q(result, new ArrayList<>());
        } else if (client.e(new e0.k_2(client, params, listener, 1), 30000L, new D0.d_2(2, client, listener), client.b()) == null) {
            e0.c_2 result = client.d();
            client.f(p_2.a(25, 7, result));
            listener.q(result, new ArrayList<>());
        }
        return true;
    }

    /**
     * Ends the client connection when the bridge is finalized. Receivers are detached, the service
     * is unbound, and the executor is stopped. Any exception is only logged, and finally always
     * sets state 3.
     */
    @Override
    public final void finalize() {
        e0.a_2 client = this.billingClient;
        if (client != null) {
            client.g(p_2.b(12));
            try {
                // Both objects held by client.d have b(context) called with the same context, only
                // when client.d is present.
                if (client.d != null) {
                    v_2 broadcastManager = client.d;
                    u_2 purchasesReceiver = broadcastManager.d;
                    Context context = broadcastManager.a;
                    purchasesReceiver.b(context);
                    broadcastManager.e.b(context);
                }
                // Both fields change inside one synchronized block on connection.a, so code that
                // reads them under that lock sees them change together.
                if (client.h != null) {
                    o_2 connection = client.h;
                    Object lock = connection.a;
                    synchronized (lock) {
                        connection.c = null;
                        connection.b = true;
                    }
                }
                // Unbinding needs both the connection and client.g. After it, h is cleared, so a
                // second finalize skips the unbind.
                if (client.h != null && client.g != null) {
                    zzb.zzj("BillingClient", "Unbinding from service.");
                    client.e.unbindService(client.h);
                    client.h = null;
                }
                client.g = null;
                // shutdownNow interrupts running tasks and drops queued ones. The reference is
                // then cleared so the executor is not used again.
                ExecutorService executor = client.v;
                if (executor != null) {
                    executor.shutdownNow();
                    client.v = null;
                }
            } catch (Exception e) {
                zzb.zzl("BillingClient", "There was an exception while ending connection!", e);
            } finally {
                // Runs even when an exception was logged, so startConnection always treats this
                // client as closed afterwards.
                client.a = 3;
            }
        }
    }

    /**
     * Both conditions must hold: the flag set by a successful handleSetupResult, and the client's
     * own check. The flag alone would stay true after the client loses its connection.
     */
    public final boolean isReady() {
        return this.connected && this.billingClient.a();
    }

    /**
     * Builds the buy request for one cached product, asks the billing service for a buy intent,
     * and starts ProxyBillingActivity with it. Early failures send null to
     * nativeFinishPurchaseBuy. Failures inside the client are passed to client.c together with a
     * reason code. The final result is computed but not returned.
     */
    public final void launchBillingFlow(String productId) {
        MainActivity activity = this.activityRef.get();
        // The weak reference may have been cleared, and launching needs a live activity, so native
        // code gets a null buy result right away.
        if (activity == null) {
            JniLib.nativeFinishPurchaseBuy(null);
            return;
        }
        e0.f product = (e0.f) this.productDetailsById.get(productId);
        // Only products that q has cached can be bought. An id never returned by a details query
        // ends here with a null buy result.
        if (product == null) {
            JniLib.nativeFinishPurchaseBuy(null);
            return;
        }
        // Set before any client check, so handleBuyFlowResult matches later purchases against this
        // id even if launching fails below.
        this.pendingProductId = productId;
        A0.c_2 builder = new A0.c_2(5);
        builder.b = product;
        // The offer token is taken only when the details object's a() returns something and its d
        // field is non-null. Otherwise builder.c keeps its default.
        if (product.a() != null) {
            String offerToken = product.a().d;
            if (offerToken != null) {
                builder.c = offerToken;
            }
        }
        zzaa.zzc((e0.f) builder.b, "ProductDetails is required for constructing ProductDetailsParams.");
        // Details whose h field is non-null need an offer token, and zzaa.zzc gets the
        // subscription message for a missing one.
        if (((e0.f) builder.b).h != null) {
            zzaa.zzc((String) builder.c, "offerToken is required for constructing ProductDetailsParams for subscriptions.");
        }
        List productDetailsParamsList = Arrays.asList(new e0.b_2[]{new e0.b_2(builder)});
        ArrayList productDetailsParamsList2 = new ArrayList<>(productDetailsParamsList);
        // The native player ID is sent as the accountId of the buy intent, and handleBuyFlowResult
        // and handlePurchasesResult compare returned purchases against the same ID.
        String accountId = JniLib.nativeGetPlayerID();
        boolean isBillingConfigValid = false;
        boolean isProductDetailsParamsListEmpty = productDetailsParamsList2.isEmpty();
        if (isProductDetailsParamsListEmpty) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }
        e0.b_2 productDetailsParams = (e0.b_2) productDetailsParamsList2.get(0);
        // Every entry after the first must share the first entry's product type, except that
        // "play_pass_subs" entries may differ. A null entry throws first.
        for (int i = 0; i < productDetailsParamsList2.size(); i++) {
            e0.b_2 productDetailsParams2 = (e0.b_2) productDetailsParamsList2.get(i);
            if (productDetailsParams2 == null) {
                throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
            }
            if (i != 0) {
                e0.f details = productDetailsParams2.a;
                if (!details.d.equals(productDetailsParams.a.d) && !details.d.equals("play_pass_subs")) {
                    throw new IllegalArgumentException("All products should have same ProductType.");
                }
            }
        }
        // The first product's "packageName" from its JSON becomes the reference. Each entry must
        // match it unless the first or that entry has type "play_pass_subs".
        String oldSkuPackageName = productDetailsParams.a.b.optString("packageName");
        int paramsSize2 = productDetailsParamsList2.size();
        for (int i2 = 0; i2 < paramsSize2; i2++) {
            e0.b_2 productDetailsParams3 = (e0.b_2) productDetailsParamsList2.get(i2);
            if (!productDetailsParams.a.d.equals("play_pass_subs") && !productDetailsParams3.a.d.equals("play_pass_subs")
                    && !oldSkuPackageName.equals(productDetailsParams3.a.b.optString("packageName"))) {
                throw new IllegalArgumentException("All products must have the same package name.");
            }
        }
        t_2 buyIntentParams = new t_2();
        // True when the first product's JSON has a non-empty "packageName". Together with the
        // account id in b, it decides below whether extra buy-intent parameters are needed.
        buyIntentParams.a = !isProductDetailsParamsListEmpty && !((e0.b_2) productDetailsParamsList2.get(0)).a.b.optString("packageName").isEmpty();
        buyIntentParams.b = accountId;
        if (!TextUtils.isEmpty(null) || !TextUtils.isEmpty(null)) {
            isBillingConfigValid = true;
        }
        boolean isOldSkuTokenEmpty = TextUtils.isEmpty(null);
        if (isBillingConfigValid && !isOldSkuTokenEmpty) {
            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        }
        // e holds an empty list and d holds an immutable copy of the product params, and the
        // launch code below reads both.
        buyIntentParams.c = new M.d_2(10);
        buyIntentParams.e = new ArrayList<>();
        buyIntentParams.d = zzai.zzj(productDetailsParamsList2);
        e0.a_2 client = this.billingClient;
        e0.c_2 result;
        launch: {
            // Needs client.d and its field b. If either is missing, r_2.q is recorded with reason
            // 12 and, unlike the other failures, client.c is not called.
            if (client.d != null && client.d.b != null) {
                // A client that is not ready stops the launch with r_2.j and reason 2.
                if (!client.a()) {
                    result = r_2.j;
                    client.f(p_2.a(2, 2, result));
                    client.c(result);
                } else {
                    ArrayList skuDetailsList = new ArrayList<>();
                    skuDetailsList.addAll((ArrayList) buyIntentParams.e);
                    List paramsList = (zzai) buyIntentParams.d;
                    if (zzan.zza(skuDetailsList, null) != null) {
                        throw new ClassCastException();
                    }
                    e0.b_2 firstParams = (e0.b_2) zzan.zza(paramsList, null);
                    e0.f firstDetails = firstParams.a;
                    String firstProductId = firstDetails.c;
                    String firstProductType = firstDetails.d;
                    // Product type "subs" needs flag i on the client, or r_2.l is reported with
                    // reason 9.
                    if (firstProductType.equals("subs") && !client.i) {
                        zzb.zzk("BillingClient", "Current client doesn't support subscriptions.");
                        result = r_2.l;
                        client.f(p_2.a(9, 2, result));
                        client.c(result);
                    } else {
                        extraParams: {
                            // Extra parameters are needed when an account id is set or the first
                            // product has a package name. With neither, the capability check on
                            // flag k is skipped.
                            if ((String) buyIntentParams.b == null) {
                                if (!buyIntentParams.a) {
                                    break extraParams;
                                }
                            }
                            // Without flag k the client cannot carry an account id or package
                            // name, so the launch stops with r_2.f and reason 18 instead of
                            // sending them.
                            if (!client.k) {
                                zzb.zzk("BillingClient", "Current client doesn't support extra params for buy intent.");
                                result = r_2.f;
                                client.f(p_2.a(18, 2, result));
                                client.c(result);
                                break launch;
                            }
                        }
                        // The size and ProductDetails checks below use flags o and p. Without p, a
                        // request with ProductDetails entries stops with r_2.o and reason 20.
                        if (skuDetailsList.size() > 1 && !client.o) {
                            zzb.zzk("BillingClient", "Current client doesn't support multi-item purchases.");
                            result = r_2.m;
                            client.f(p_2.a(19, 2, result));
                            client.c(result);
                        } else if (!paramsList.isEmpty() && !client.p) {
                            zzb.zzk("BillingClient", "Current client doesn't support purchases with ProductDetails.");
                            result = r_2.o;
                            client.f(p_2.a(20, 2, result));
                            client.c(result);
                        } else {
                            Future future;
                            int failureReason;
                            // With flag k, a full extras Bundle is built and sent with API version
                            // 17, 15, 9 or 6. Without it, a simpler task without the bundle is
                            // used.
                            if (client.k) {
                                boolean pendingPurchasesEnabled = client.l;
                                boolean alternativeBillingEnabled = client.u;
                                String libraryVersion = client.b;
                                Bundle bundle = new Bundle();
                                bundle.putString("playBillingLibraryVersion", libraryVersion);
                                // The account id is added only when non-empty, so an empty player
                                // ID from native code sends no accountId key.
                                if (!TextUtils.isEmpty((String) buyIntentParams.b)) {
                                    bundle.putString("accountId", (String) buyIntentParams.b);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("obfuscatedProfileId", null);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putStringArrayList("skusToReplace",
                                            new ArrayList<>(Arrays.asList(new String[]{null})));
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("oldSkuPurchaseToken", null);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("oldSkuPurchaseId", null);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("originalExternalTransactionId", null);
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("paymentsPurchaseParams", null);
                                }
                                // Flags l and u on the client become boolean extras only when set.
                                // False values are left out instead of written as false.
                                if (pendingPurchasesEnabled) {
                                    bundle.putBoolean("enablePendingPurchases", true);
                                }
                                if (alternativeBillingEnabled) {
                                    bundle.putBoolean("enableAlternativeBilling", true);
                                }
                                if (!skuDetailsList.isEmpty()) {
                                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                    new ArrayList<>();
                                    new ArrayList<>();
                                    new ArrayList<>();
                                    new ArrayList<>();
                                    Iterator iterator = skuDetailsList.iterator();
                                    if (iterator.hasNext()) {
                                        iterator.next();
                                        throw new ClassCastException();
                                    }
                                    if (!skuDetailsTokens.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                    }
                                    if (skuDetailsList.size() > 1) {
                                        ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList.size() - 1);
                                        ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size() - 1);
                                        if (1 < skuDetailsList.size()) {
                                            skuDetailsList.get(1);
                                            throw new ClassCastException();
                                        }
                                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                    }
                                } else {
                                    // One pass over the product params collects an offer token for
                                    // each entry, plus skuDetailsTokens and serialized doc ids
                                    // when present. Entries after the first also go to
                                    // additionalSkus and additionalSkuTypes. With the single entry
                                    // built by this method, both additional lists stay empty and
                                    // their keys are not added.
                                    ArrayList<String> additionalSkus = new ArrayList<>(paramsList.size() - 1);
                                    ArrayList<String> additionalSkuTypes = new ArrayList<>(paramsList.size() - 1);
                                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                                    ArrayList<String> offerTokens = new ArrayList<>();
                                    ArrayList<String> serializedDocIds = new ArrayList<>();
                                    for (int index = 0; index < paramsList.size(); index++) {
                                        e0.b_2 itemParams = (e0.b_2) paramsList.get(index);
                                        e0.f itemDetails = itemParams.a;
                                        if (!itemDetails.f.isEmpty()) {
                                            skuDetailsTokens.add(itemDetails.f);
                                        }
                                        offerTokens.add(itemParams.b);
                                        if (!TextUtils.isEmpty(itemDetails.g)) {
                                            serializedDocIds.add(itemDetails.g);
                                        }
                                        // Index 0 is the main item, so it is left out of the
                                        // additional lists. For products A and B, additionalSkus
                                        // would be [B's id] and additionalSkuTypes [B's type].
                                        if (index > 0) {
                                            additionalSkus.add(((e0.b_2) paramsList.get(index)).a.c);
                                            additionalSkuTypes.add(((e0.b_2) paramsList.get(index)).a.d);
                                        }
                                    }
                                    bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerTokens);
                                    if (!skuDetailsTokens.isEmpty()) {
                                        bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                                    }
                                    if (!serializedDocIds.isEmpty()) {
                                        bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
                                    }
                                    if (!additionalSkus.isEmpty()) {
                                        bundle.putStringArrayList("additionalSkus", additionalSkus);
                                        bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                                    }
                                }
                                // The offer-token key is always added by the loop above, so this
                                // check comes down to flag m. Without it the launch stops with
                                // r_2.n and reason 21.
                                if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !client.m) {
                                    result = r_2.n;
                                    client.f(p_2.a(21, 2, result));
                                    client.c(result);
                                    break launch;
                                }
                                boolean hasSkuPackageName;
                                // The same package name checked earlier is sent as skuPackageName.
                                // The flag it sets feeds the API version choice below.
                                if (!TextUtils.isEmpty(firstParams.a.b.optString("packageName"))) {
                                    bundle.putString("skuPackageName", firstParams.a.b.optString("packageName"));
                                    hasSkuPackageName = true;
                                } else {
                                    hasSkuPackageName = false;
                                }
                                if (!TextUtils.isEmpty(null)) {
                                    bundle.putString("accountName", null);
                                }
                                // A "PROXY_PACKAGE" extra on the activity's own launch intent is
                                // passed on with that package's versionName. An unknown package
                                // gets the text "package not found".
                                Intent activityIntent = activity.getIntent();
                                if (activityIntent == null) {
                                    zzb.zzk("BillingClient", "Activity's intent is null.");
                                } else if (!TextUtils.isEmpty(activityIntent.getStringExtra("PROXY_PACKAGE"))) {
                                    String proxyPackage = activityIntent.getStringExtra("PROXY_PACKAGE");
                                    bundle.putString("proxyPackage", proxyPackage);
                                    try {
                                        bundle.putString("proxyPackageVersion",
                                                client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        bundle.putString("proxyPackageVersion", "package not found");
                                    }
                                }
                                // Billing API version for the buy intent request
                                int apiVersion = client.p && !paramsList.isEmpty() ? 17 : client.n && hasSkuPackageName ? 15 : client.l ? 9 : 6;
                                // 5000L matches the 5000 ms wait on the future below. Reason 78
                                // marks a failure of this task when the service gave no response
                                // bundle.
                                future = client.e(new l(client, apiVersion, firstProductId, firstProductType, buyIntentParams, bundle), 5000L, null, client.c);
                                failureReason = 78;
                            } else {
                                // Without flag k only the product id and type are sent. Reason 80
                                // marks failures of this variant.
                                future = client.e(new e0.k_2(client, firstProductId, firstProductType, 2), 5000L, null, client.c);
                                failureReason = 80;
                            }
                            try {
                                if (future == null) {
                                    result = r_2.j;
                                    client.f(p_2.a(25, 2, result));
                                    client.c(result);
                                    break launch;
                                }
                                // Blocks the calling thread for up to 5000 ms. A timeout or
                                // cancellation goes to the first catch, and any other exception,
                                // including a null response, goes to the second.
                                Bundle response = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                                int launchResponseCode = zzb.zzb(response, "BillingClient");
                                String debugMessage = zzb.zzg(response, "BillingClient");
                                // A non-zero code from the response bundle becomes the result with
                                // its debug message. The reason code is 23 when a bundle came
                                // back, otherwise 78 or 80 from the branch taken.
                                if (launchResponseCode != 0) {
                                    zzb.zzk("BillingClient", "Unable to buy item, Error response code: " + launchResponseCode);
                                    result = r_2.a(launchResponseCode, debugMessage);
                                    client.f(p_2.a(response != null ? 23 : failureReason, 2, result));
                                    client.c(result);
                                    break launch;
                                }
                                // The PendingIntent under "BUY_INTENT" is wrapped in an explicit
                                // intent for ProxyBillingActivity and started from the live
                                // activity.
                                Intent buyIntent = new Intent(activity, ProxyBillingActivity.class);
                                buyIntent.putExtra("BUY_INTENT", (PendingIntent) response.getParcelable("BUY_INTENT"));
                                activity.startActivity(buyIntent);
                            } catch (TimeoutException | CancellationException e) {
                                zzb.zzl("BillingClient", "Time out while launching billing flow. Try to reconnect", e);
                                result = r_2.k;
                                client.f(p_2.a(4, 2, result));
                                client.c(result);
                                break launch;
                            } catch (Exception e) {
                                zzb.zzl("BillingClient", "Exception while launching billing flow. Try to reconnect", e);
                                result = r_2.j;
                                client.f(p_2.a(5, 2, result));
                                client.c(result);
                                break launch;
                            }
                            // Reached only after the activity has been started, so r_2.i here
                            // means the purchase screen was shown, not that a purchase was made.
                            result = r_2.i;
                        }
                    }
                }
            } else {
                result = r_2.q;
                client.f(p_2.a(12, 2, result));
            }
        }
        Locale locale = Locale.US;
        int responseCode = result.a;
    }

    @Override
    public final void q(e0.c_2 billingResult, ArrayList productDetailsList) {
        // A null result is passed on as a null product list, so native code always gets an answer.
        if (billingResult == null) {
            JniLib.nativeFinishPurchaseItemQuery(null);
            return;
        }
        Locale locale = Locale.US;
        Objects.toString(productDetailsList);
        ArrayList storeProducts = null;
        int responseCode = billingResult.a;
        // The cache is cleared only on success, so a failed query leaves the earlier details
        // usable by launchBillingFlow.
        if (responseCode == 0) {
            this.productDetailsById.clear();
            storeProducts = new ArrayList();
            Iterator it = productDetailsList.iterator();
            while (it.hasNext()) {
                e0.f productDetails = (e0.f) it.next();
                // Keyed by details field c, the same value copied to productId. Two details with
                // the same id keep only the last.
                this.productDetailsById.put(productDetails.c, productDetails);
                PurchaseProductDetails product = new PurchaseProductDetails();
                product.productId = productDetails.c;
                product.title = productDetails.e;
                // Currency, micro price and display price all come from the object returned by
                // a(). For example, priceMicros 1990000 would be 1.99 in the currency shown.
                e0.e_2 priceInfo = productDetails.a();
                product.currency = priceInfo.c;
                product.priceMicros = priceInfo.b;
                product.price = priceInfo.a;
                storeProducts.add(product);
            }
            HashMap hashMap = this.productDetailsById;
            hashMap.size();
        }
        // If the native call throws, it is called again with null, so the native side sees a
        // failed query instead of no answer.
        try {
            JniLib.nativeFinishPurchaseItemQuery(storeProducts);
        } catch (Exception nativeException) {
            nativeException.getMessage();
            JniLib.nativeFinishPurchaseItemQuery(null);
        }
        return;
    }

    /**
     * Turns the result of a launched buy into one PurchaseBuy for native code. It acts only while
     * native code reports a billing flow in progress, and it accepts only purchases for
     * pendingProductId that belong to the current player.
     */
    public final void handleBuyFlowResult(e0.c_2 billingResult, List purchases) {
        // Results that arrive when no flow was launched from native code, such as those for a
        // restore, are ignored here without any native call.
        if (!JniLib.nativeIsLaunchingBillingFlow()) {
            return;
        }
        if (billingResult == null) {
            JniLib.nativeFinishPurchaseBuy(null);
            return;
        }
        Locale locale = Locale.US;
        Objects.toString(purchases);
        PurchaseBuy purchaseBuy = null;
        int responseCode = billingResult.a;
        // Response 0 looks for a matching purchase. Codes 1 and 7 map to buy states 3 and 4, and
        // every other code maps to state 5.
        if (responseCode == 0) {
            // An empty purchase list or a missing pendingProductId leaves purchaseBuy null, which
            // native code receives as a failed buy.
            if (purchases != null && purchases.size() != 0 && this.pendingProductId != null) {
                String accountId = JniLib.nativeGetPlayerID();
                Iterator purchaseIterator = purchases.iterator();
                while (purchaseIterator.hasNext()) {
                    Purchase purchase = (Purchase) purchaseIterator.next();
                    JSONObject purchaseJson = purchase.c;
                    String obfuscatedAccountId = purchaseJson.optString("obfuscatedAccountId");
                    String obfuscatedProfileId = purchaseJson.optString("obfuscatedProfileId");
                    androidx.emoji2.text.o_2 accountIdentifiers = obfuscatedAccountId == null && obfuscatedProfileId == null
                            ? null : new androidx.emoji2.text.o_2(obfuscatedAccountId, 1);
                    if (accountIdentifiers.b.equals(accountId)) {
                        // Only the first product id of each purchase is compared. If several
                        // purchases match, the last one checked sets purchaseBuy.
                        if (this.pendingProductId.equals(purchase.a().get(0))) {
                            int state;
                            // A "purchaseState" of 4 gives buy state 2, and any other value,
                            // including a missing key (default 1), gives state 1.
                            if (purchase.c.optInt("purchaseState", 1) != 4) {
                                state = 1;
                            } else {
                                state = 2;
                            }
                            if (state == 1) {
                                purchaseBuy = buildPurchaseBuy(purchase, 1);
                                // Only state-1 purchases are sent to analytics, either at once or
                                // after a details lookup.
                                this.trackOrFetchPurchase(purchase);
                            } else {
                                purchaseBuy = state == 2 ? buildPurchaseBuy(purchase, 2) : buildPurchaseBuy(purchase, 5);
                            }
                        }
                    }
                }
            }
        } else if (responseCode == 1) {
            purchaseBuy = buildPurchaseBuy(null, 3);
        } else if (responseCode != 7) {
            purchaseBuy = buildPurchaseBuy(null, 5);
        } else {
            purchaseBuy = buildPurchaseBuy(null, 4);
        }
        // As in q, a throwing native call is followed by a null buy result, so the flow is always
        // closed on the native side.
        try {
            JniLib.nativeFinishPurchaseBuy(purchaseBuy);
        } catch (Exception nativeException) {
            nativeException.getMessage();
            JniLib.nativeFinishPurchaseBuy(null);
        }
    }

    /**
     * Handles restored purchases. Purchases for the current player or with no account id become
     * PurchaseBuy records, and purchases of uncached products are held until their details arrive.
     * The result is sent to native code, either directly or after a details query.
     */
    public final void handlePurchasesResult(e0.c_2 billingResult, List purchases) {
        if (billingResult == null) {
            JniLib.nativeFinishPurchaseCheckTransaction(null, false);
            return;
        }
        Locale locale = Locale.US;
        // Any non-zero response ends the check with null and no mismatch. purchaseBuys and
        // pendingPurchases are left as they were.
        if (billingResult.a != 0) {
            JniLib.nativeFinishPurchaseCheckTransaction(null, false);
            return;
        }
        // Both lists are replaced only when purchases are present. With an empty list the code
        // below works on whatever the previous call left.
        if (purchases != null && !purchases.isEmpty()) {
            this.purchaseBuys = new ArrayList<>();
            this.pendingPurchases = new ArrayList<>();
            String playerId = JniLib.nativeGetPlayerID();
            Iterator it = purchases.iterator();
            while (it.hasNext()) {
                Purchase purchase = (Purchase) it.next();
                String productId = (String) purchase.a().get(0);
                JSONObject purchaseJson = purchase.c;
                String obfuscatedAccountId = purchaseJson.optString("obfuscatedAccountId");
                String obfuscatedProfileId = purchaseJson.optString("obfuscatedProfileId");
                String accountId = (obfuscatedAccountId == null && obfuscatedProfileId == null
                        ? null : new androidx.emoji2.text.o_2(obfuscatedAccountId, 1)).b;
                // An empty account id or one equal to the player ID counts as the player's own
                // purchase.
                if (accountId.isEmpty() || accountId.equals(playerId)) {
                    PurchaseBuy purchaseBuy;
                    if (purchaseJson.optInt("purchaseState", 1) != 4) {
                        // Completed purchases are reported at once only when their product details
                        // are cached, because buildPurchaseBuy needs the price. The others wait in
                        // pendingPurchases.
                        if (this.productDetailsById.get(productId) != null) {
                            purchaseBuy = buildPurchaseBuy(purchase, 1);
                            this.trackOrFetchPurchase(purchase);
                        } else {
                            this.pendingPurchases.add(purchase);
                            purchaseBuy = null;
                        }
                    } else {
                        // Reached only when "purchaseState" is 4, so state becomes 2 and a state-2
                        // record is built without price data.
                        int state = 1;
                        if (purchaseJson.optInt("purchaseState", 1) == 4) {
                            state = 2;
                        }
                        purchaseBuy = state == 2 ? buildPurchaseBuy(purchase, 2) : null;
                    }
                    if (purchaseBuy != null) {
                        this.purchaseBuys.add(purchaseBuy);
                    }
                } else if (!productType.isEmpty() && !productType.equals(productId)) {
                    this.productTypeMismatch = true;
                }
            }
        }
        // With nothing pending the collected records go to native code now. Otherwise the first
        // product id of each pending purchase is queried first.
        ArrayList unknownPurchases = this.pendingPurchases;
        if (unknownPurchases == null || unknownPurchases.isEmpty()) {
            this.finishCheckTransaction();
        } else {
            ArrayList skuList = new ArrayList<>();
            Iterator it2 = unknownPurchases.iterator();
            while (it2.hasNext()) {
                Purchase purchaseIter = (Purchase) it2.next();
                skuList.add((String) purchaseIter.a().get(0));
            }
            // Product details are fetched first for purchases of unknown products
            if (!queryProductDetails(skuList, new B.d_2(this, 20))) {
                JniLib.nativeFinishPurchaseCheckTransaction(null, false);
            }
        }
    }

    /**
     * Sends an acknowledge request for a purchase token and reports the outcome through
     * onAcknowledgeResult. A null token throws before any client call.
     */
    public final void acknowledgePurchase(String token) {
        if (token == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        androidx.emoji2.text.o_2 params = new androidx.emoji2.text.o_2(2);
        params.b = token;
        e0.a_2 client = this.billingClient;
        // Checks run in a fixed order: client ready, non-empty token, then flag l. The first
        // failure reports its own result and reason code (2, 26 or 27) and stops.
        if (!client.a()) {
            e0.c_2 result = r_2.j;
            client.f(p_2.a(2, 3, result));
            onAcknowledgeResult(result);
            return;
        }
        if (TextUtils.isEmpty(params.b)) {
            zzb.zzk("BillingClient", "Please provide a valid purchase token.");
            e0.c_2 result = r_2.g;
            client.f(p_2.a(26, 3, result));
            onAcknowledgeResult(result);
            return;
        }
        if (!client.l) {
            e0.c_2 result = r_2.b;
            client.f(p_2.a(27, 3, result));
            onAcknowledgeResult(result);
            return;
        }
        // A null return from e(...) means no task was scheduled, so the result from client.d() is
        // reported at once with reason 25.
        if (client.e(new e0.k_2(client, params, this, 3), 30000L, new e0.j_2(client, this, 2), client.b()) == null) {
            e0.c_2 result = client.d();
            client.f(p_2.a(25, 3, result));
            onAcknowledgeResult(result);
        }
    }

    /**
     * Reduces an acknowledge result to a boolean for native code. Only response code 0 counts as
     * success, and null counts as failure.
     */
    public static void onAcknowledgeResult(e0.c_2 result) {
        if (result == null) {
            JniLib.nativeFinishPurchaseAcknowledge(false);
            return;
        }
        Locale locale = Locale.US;
        boolean success = (result.a == 0);
        // An exception thrown by the native call is caught and dropped, and unlike the purchase
        // paths it is not followed by a second call.
        try {
            JniLib.nativeFinishPurchaseAcknowledge(success);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Sends a consume request for a purchase token and reports the outcome through
     * onConsumeResult. Unlike acknowledge, there is no empty-token or flag check here.
     */
    public final void consumePurchase(String token) {
        if (token == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        androidx.emoji2.text.o_2 params = new androidx.emoji2.text.o_2(3);
        params.b = token;
        e0.a_2 client = this.billingClient;
        // A client that is not ready reports r_2.j with reason 2 and returns without scheduling
        // anything.
        if (!client.a()) {
            e0.c_2 result = r_2.j;
            client.f(p_2.a(2, 4, result));
            onConsumeResult(result);
            return;
        }
        // The params object goes both to the request task and to the second task passed to e(...).
        // A null return reports client.d() with reason 25.
        if (client.e(new e0.k_2(client, params, this, 0), 30000L, new e0.j_2(client, this, params), client.b()) == null) {
            e0.c_2 result = client.d();
            client.f(p_2.a(25, 4, result));
            onConsumeResult(result);
        }
    }

    /**
     * Same mapping as onAcknowledgeResult: only code 0 reports true to
     * nativeFinishPurchaseConsume, and a native exception is swallowed.
     */
    public static void onConsumeResult(e0.c_2 result) {
        if (result == null) {
            JniLib.nativeFinishPurchaseConsume(false);
            return;
        }
        Locale locale = Locale.US;
        boolean success = (result.a == 0);
        try {
            JniLib.nativeFinishPurchaseConsume(success);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Starts a restore of owned "inapp" purchases, and the reply reaches handlePurchasesResult.
     * Every failure here also goes to that method with an empty list, so native code always gets a
     * check result.
     */
    public final void queryPurchasesByType(String productType) {
        // The query task does not receive this value. It is kept only for the comparison with
        // product ids in handlePurchasesResult.
        this.productType = productType;
        this.productTypeMismatch = false;
        e0.a_2 client = this.billingClient;
        if (!client.a()) {
            e0.c_2 result = r_2.j;
            client.f(p_2.a(2, 9, result));
            handlePurchasesResult(result, zzai.zzk());
            return;
        }
        if (TextUtils.isEmpty("inapp")) {
            zzb.zzk("BillingClient", "Please provide a valid product type.");
            e0.c_2 result = r_2.e;
            client.f(p_2.a(50, 9, result));
            handlePurchasesResult(result, zzai.zzk());
            return;
        }
        // The task built from this bridge asks the client for owned purchases. A null return from
        // e(...) reports client.d() with reason 25 and an empty purchase list.
        if (client.e(new n_2(client, this), 30000L, new e0.j_2(client, this, 0), client.b()) == null) {
            e0.c_2 result = client.d();
            client.f(p_2.a(25, 9, result));
            handlePurchasesResult(result, zzai.zzk());
        }
    }

    /**
     * Records a successful connection and runs the waiting callback once. Non-zero results change
     * nothing and keep the callback stored.
     */
    public final void handleSetupResult(e0.c_2 billingResult) {
        Locale locale = Locale.US;
        if (billingResult.a == 0) {
            this.connected = true;
            ActionHandler callback = this.connectionCallback;
            if (callback != null) {
                // The callback is run before it is cleared, so one that calls startConnection
                // again while running still sees itself stored.
                callback.accept(this);
                this.connectionCallback = null;
            }
        }
    }

    /**
     * Sends the collected PurchaseBuy records and the mismatch flag to native code, then empties
     * the list so the next check starts from nothing.
     */
    public final void finishCheckTransaction() {
        try {
            JniLib.nativeFinishPurchaseCheckTransaction(this.purchaseBuys, this.productTypeMismatch);
            // Cleared only after the native call returns. If that call throws, the list keeps its
            // records and native code is told null and false instead.
            this.purchaseBuys.clear();
        } catch (Exception e) {
            e.getMessage();
            JniLib.nativeFinishPurchaseCheckTransaction(null, false);
        }
    }

    /**
     * Reports a purchase to the analytics instance and to Adjust with revenue from the cached
     * price. When analytics is disabled nothing is sent.
     */
    public static void trackPurchase(String deduplicationId, e0.f productDetails) {
        e0.e_2 priceInfo = productDetails.a();
        String currency = priceInfo.c;
        // Micros are converted to currency units by dividing by one million: 1200000 micros gives
        // 1.2.
        double revenue = priceInfo.b / 1000000.0d;
        AnalyticsState analyticsState = AnalyticsState.defaultInstance;
        // Both the analytics event and the Adjust event depend on this flag, so neither is sent
        // when it is false.
        if (analyticsState.enabled) {
            Bundle bundle = new Bundle();
            bundle.putString("currency", currency);
            bundle.putDouble("value", revenue);
            analyticsState.analytics.logEvent("purchase", bundle);
            AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
            adjustEvent.addCallbackParameter("app_user_id", JniLib.nativeGetAppUserID());
            adjustEvent.setRevenue(revenue, currency);
            // The order id, or null when empty, lets Adjust drop a repeated report of the same
            // order, since both buy and restore paths can track one purchase.
            adjustEvent.setDeduplicationId(deduplicationId);
            Adjust.trackEvent(adjustEvent);
        }
    }

    /**
     * Tracks a purchase at once when its first product id has cached details. Otherwise it queries
     * that single id and leaves the reply to an A0.c_2 listener built with this bridge and the
     * purchase.
     */
    public final void trackOrFetchPurchase(Purchase purchase) {
        String productId = (String) purchase.a().get(0);
        e0.f productDetails = (e0.f) this.productDetailsById.get(productId);
        if (productDetails != null) {
            // An empty or missing "orderId" becomes null instead of an empty string, so no blank
            // deduplication id is passed to Adjust.
            String adjustDeduplicationId = purchase.c.optString("orderId");
            trackPurchase(TextUtils.isEmpty(adjustDeduplicationId) ? null : adjustDeduplicationId, productDetails);
            return;
        }
        // Builds a one-element unmodifiable list. requireNonNull throws for a null product id
        // before any query is made.
        Object[] skuArray = {productId};
        ArrayList skuList = new ArrayList<>(1);
        Object skuObj = skuArray[0];
        Objects.requireNonNull(skuObj);
        skuList.add(skuObj);
        List immutableSkuList = Collections.unmodifiableList(skuList);
        A0.c_2 onComplete = new A0.c_2(this, purchase, 8, false);
        this.queryProductDetails(immutableSkuList, onComplete);
    }

    /**
     * Creates the PurchaseBuy sent to native code. Every state records buyState, but only state 1
     * with a non-null purchase also fills the product id, token, raw data, signature and, when
     * details are cached, currency and micro price.
     */
    public final PurchaseBuy buildPurchaseBuy(Purchase purchase, int buyState) {
        PurchaseBuy buy = new PurchaseBuy();
        buy.state = buyState;
        if (purchase != null) {
            purchase.c.optString("token", purchase.c.optString("purchaseToken"));
            // Other states carry only the state. For example, buy state 2 for a purchase with
            // "purchaseState" 4 leaves every data field unset.
            if (buyState == 1) {
                String productId = (String) purchase.a().get(0);
                buy.productId = productId;
                // The token is read from "token" and falls back to "purchaseToken" when that key
                // is absent.
                buy.purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
                buy.purchaseData = purchase.a;
                buy.signatureData = purchase.b;
                e0.f product = (e0.f) this.productDetailsById.get(productId);
                // Price fields are filled only from cached details. A purchase whose product was
                // never queried carries no currency or micro price.
                if (product != null) {
                    e0.e_2 priceInfo = product.a();
                    buy.currencyData = priceInfo.c;
                    buy.priceMicrosData = String.valueOf(priceInfo.b);
                }
            }
        }
        return buy;
    }
}
