/*
 * Declares static native entry points through which the Java side hands device, locale, network
 * and billing data to native code and reads IDs and flags back. In the shown code BillingManager
 * reads the player ID and app user ID, asks whether a billing flow is launching, and reports
 * query, buy, check, consume and acknowledge outcomes, passing null or false when a result is
 * missing.
 */
package jp.co.meldavex.BLUE;

import android.content.Context;
import android.content.res.AssetManager;

public class JniLib {
    public static native void nativeSetup(Object activity, Context context, AssetManager assetManager, int major, int minor, int sub);

    public static native void nativeRelease();

    /**
     * Read by trackPurchase as the app_user_id callback parameter of the Adjust purchase event.
     */
    public static native String nativeGetAppUserID();

    public static native String nativeGetPlayerID();

    public static native void nativeSetFilesDirectory(byte[] filesPath, byte[] cachePath);

    public static native void nativeSetUserFilesDirectory(byte[] filesPath, byte[] cachePath);

    public static native void nativeSetAdvertisingID(String id);

    public static native void nativeResetReceivePushNotification();

    public static native void nativeSetIsCompletedGetPlayerAuthInformation();

    public static native void nativeSetDeviceModelName(String modelName);

    public static native void nativeSetDeviceOSVersion(String osVersion);

    public static native void nativeSetDeviceBuildID(String buildID);

    public static native void nativeSetLocaleCodes(String countryCode, String languageCode);

    public static native void nativeSetPackageKind(int kind);

    public static native void nativeSetOSMemoryInfo(long memoryInfo);

    public static native void nativeSetUtcMilliSeconds(int offsetMillis);

    public static native void nativeSetConnectingLineType(int useLineType);

    public static native void nativeSetLocalIPAddress(String ip);

    public static native void nativeSetTerminalID(String terminalId);

    /**
     * Checked first in onPurchaseFlowResult; when it returns false the purchase update is dropped
     * without any native callback.
     */
    public static native boolean nativeIsLaunchingBillingFlow();

    public static native void nativeFinishAnalyticsSetup(boolean connection);

    public static native boolean nativeCanAutoPurchaseQueryTransaction();

    /**
     * Receives the PurchaseBuy list gathered by onQueryPurchasesResult, or null on failure, plus
     * the flag set when another player's purchase of a different product was seen.
     */
    public static native void nativeFinishPurchaseCheckTransaction(Object purchases, boolean hasForeignPurchases);

    public static native void nativeFinishPurchaseCheck(boolean succeeded);

    /**
     * Receives an ArrayList of PurchaseProductDetails, or null when the query failed or the first
     * native call threw.
     */
    public static native void nativeFinishPurchaseItemQuery(Object details);

    public static native void nativeFinishPurchaseBuy(Object purchases);

    public static native void nativeFinishInAppReview();

    public static native void nativeSetServerAuthCode(String authCode);

    public static native void nativeFinishPurchaseConsume(boolean succeeded);

    public static native void nativeFinishPurchaseAcknowledge(boolean succeeded);

    public static native void nativeSetIsGooglePlayGamesSignIn(boolean isSignIn);

    public static native void nativeFailedCollectBillingAddressCountyCode();

    public static native void nativeSetBillingAddressCountyCode(String code);

    public static native void nativeSetUserName(String name);
}
