/*
 * Boots the native game engine and ties it to Android services. onCreate pushes device, locale,
 * version, directory, CPU, display, memory and audio facts to native code through JniLib and
 * JetJniLib. It then builds the surface view and its render thread and fills PlatformUtility's
 * static slots, which onDestroy clears again. The pause, resume and destroy callbacks hand
 * requests to the render thread under its lock and wait for it to answer. The static cpp* methods
 * reach the activity through the static instance and do nothing while it is null, and the purchase
 * ones create the billing manager on demand.
 */
package jp.co.meldavex.BLUE;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.icu.util.ULocale;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.window.OnBackInvokedDispatcher;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import app.net.RenderThread;
import app.net.WebViewHandler;
import app.review.ReviewErrors;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.meldavex.jet.BaseGameActivity;
import com.meldavex.jet.GameHelper;
import com.meldavex.jet.JetJniLib;
import com.meldavex.jet.PlatformUtility;
import com.meldavex.jet.VkMainSurfaceView;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.internal.play_billing.zzbl;
import com.google.android.gms.internal.play_billing.zzca;
import com.google.android.gms.internal.play_billing.zzjn;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.b;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import core.ActivityHolder;

import unnamed.OpenUrlRunnable;
import unnamed.DeferredCallback;
import unnamed.ProductParamsBuilder;
import unnamed.GeneralUtils;
import unnamed.PurchaseQueryTask;
import unnamed.ReviewFlowCallback;
import unnamed.ReviewManagerImpl;
import unnamed.TransactionQueryTask;
import unnamed.CpuDirectoryFilter;
import unnamed.BillingClientWrapper;
import unnamed.PurchaseRequest;
import unnamed.ReviewLaunchTask;
import unnamed.ProductParams;
import unnamed.BillingFlowParams;
import unnamed.ReviewService;
import unnamed.SurfaceEventHandler;
import unnamed.BillingResult;
import unnamed.ProductDetails;
import unnamed.CpuInfo;
import unnamed.BackInvokedCallbackHolder;

/**
 * Implements GameHelper.GameHelperListener, and the static entry points below work through
 * whichever object last ran onCreate.
 */
public class MainActivity extends BaseGameActivity implements GameHelper.GameHelperListener {
    /**
     * Set in onCreate and read by every static entry point. It is null until the first onCreate
     * and again after this activity's onDestroy, and those methods then return early.
     */
    public static MainActivity instance = null;

    /**
     * Shared billing manager. initPurchaseManager creates it in onCreate, and the purchase entry
     * points create it again if it is null. onDestroy finalizes it and clears it, so the next use
     * builds a fresh one.
     */
    public static BillingManager purchaseManager = null;
    /**
     * Only assigned on API 33 and later. onDestroy unregisters it only when it is non-null.
     */
    public BackInvokedCallbackHolder backInvokedCallback = null;
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    public NetworkChangeCallback networkCallback = null;
    /**
     * True for the sandbox and staging package prefixes. cppAnalyticsInitialize uses it to pick
     * Adjust's sandbox environment instead of production.
     */
    public boolean isTestPackage = false;

    /**
     * Assigned near the end of onCreate. onPause, onResume and onDestroy all read its
     * renderState, so they depend on onCreate having reached that point.
     */
    public VkMainSurfaceView surfaceView = null;
    /**
     * Installed as the static VkMainSurfaceView.eventHandler in onCreate.
     */
    public final SurfaceEventHandler surfaceHandler = new SurfaceEventHandler(23);
    public SignInController playGamesHelper = null;
    /**
     * Registered as a field initializer, during construction. AndroidX requires result launchers
     * to be registered before the activity reaches the STARTED state.
     */
    public final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new GeneralUtils(23));

    /**
     * Loads the GameClient native library when the class is loaded, so it is present before any
     * JniLib call in onCreate.
     */
    static
    {
        System.loadLibrary("GameClient");
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Published right after super.onCreate, so static entry points called during the rest of
        // setup already find the activity.
        instance = MainActivity.this;

        // Android 13以降のネイティブ戻る処理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backInvokedCallback = new BackInvokedCallbackHolder();
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvokedCallback);
        }

        String filesDir = getFilesDir().getPath();
        String cacheDir = getCacheDir().getPath();

        // Creates the app files and cache directories if they are missing, before their paths are
        // handed to native code.
        MainActivity.ensureDirectory(filesDir);
        MainActivity.ensureDirectory(cacheDir);

        // Paths go to native code as byte arrays from encodeToBytes, which tries Shift_JIS first
        // and falls back to UTF-8.
        JniLib.nativeSetFilesDirectory(MainActivity.encodeToBytes(filesDir), MainActivity.encodeToBytes(cacheDir));

        JniLib.nativeSetDeviceModelName(Build.MODEL);
        JniLib.nativeSetDeviceOSVersion(Build.VERSION.RELEASE);
        JniLib.nativeSetDeviceBuildID(Build.DISPLAY);

        // ANDROID_ID may come back null. It is replaced by an empty string so the native side
        // never receives null.
        String android_id = Settings.Secure.getString(
                getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id == null) android_id = "";
        JniLib.nativeSetTerminalID(android_id);

        // Runs AdvertisingIdTask on its own thread. onCreate does not wait for it to finish.
        Thread adIdThread = new Thread(new AdvertisingIdTask(this));
        adIdThread.start();

        // ロケールの設定
        Locale locale = Locale.getDefault();
        // Chinese is split by script, the likely one where the locale gives none. A Hans script
        // gives zh_cn, and any other script gives zh_tw. For example, zh-Hans-CN, zh_CN and zh_SG
        // become zh_cn, while zh_TW and zh_HK become zh_tw. Other languages pass as their bare
        // code.
        String language = locale.getLanguage();
        if(language.equals("zh")){
            if(ULocale.addLikelySubtags(ULocale.forLocale(locale)).getScript().equals("Hans"))
                language = "zh_cn";
            else
                language = "zh_tw";
        }
        JniLib.nativeSetLocaleCodes(locale.getCountry(), language);
        final TimeZone curTimeZoneN = TimeZone.getDefault();
        // The raw offset ignores daylight saving. A zone nine hours ahead sends 32400000.
        JniLib.nativeSetUtcMilliSeconds(curTimeZoneN.getRawOffset());

        // The version fields stay 0 unless parsing reaches them.
        int major=0 , minor=0, sub=0;
        try {
            final String pkgName = getPackageName();
            final Context appContext = getApplication();
            final PackageManager packageManager = appContext.getPackageManager();
            final PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 0);
            final String ver = packageInfo.versionName;
            // A versionName of "1.2.3" gives 1, 2, 3, and "1.2" gives sub 0. With "1", major is
            // set to 1 before versions[1] throws, so the result is 1, 0, 0. A null or non-numeric
            // versionName is caught, leaving the values parsed so far.
            final String[] versions = ver.split("\\.", 0);
            major = Integer.parseInt(versions[0]);
            minor = Integer.parseInt(versions[1]);
            sub = versions.length > 2 ? Integer.parseInt(versions[2]) : 0;
        } catch (Exception e) {
        }

        // CPP側 初期化
        JniLib.nativeSetup(this, getApplicationContext(), getApplication().getResources().getAssets(), major, minor, sub);

        // Prefix matching means suffixed package names still match. The first prefix is kind 1
        // (sandbox), the second is kind 2 (staging), and anything else is kind 0. Both test kinds
        // set isTestPackage.
        String packageName = getPackageName();
        if (packageName.startsWith("jp.co.example.BLUE")) {
            JniLib.nativeSetPackageKind(1);
            isTestPackage = true; // サンドボックス環境
        } else if (packageName.startsWith("jp.co.example.blue_stg")) {
            // ステージング
            JniLib.nativeSetPackageKind(2);
            isTestPackage = true;
        } else {
            JniLib.nativeSetPackageKind(0);
        }

        // The asset manager for JetJniLib comes from a package context of this same package. Any
        // failure is swallowed and setup continues.
        try {
            final String pkgName = getPackageName();
            final Context context = createPackageContext(pkgName, 0);
            JetJniLib.setAssetManager(context.getAssets());
        } catch (Exception e){
        }
        // A black root layout, tagged so it can be found by tag, becomes the content view before
        // the surface is added to it.
        final FrameLayout layout = new FrameLayout(getApplicationContext());
        layout.setTag("mainLayout");
        layout.setBackgroundColor(Color.BLACK);
        setContentView(layout);
        final Context appContext = getApplicationContext();
        final VkMainSurfaceView mainSurface = new VkMainSurfaceView(appContext);
        // The surface's size, context and state are reset before the holder callback is attached
        // and before its render thread starts. context stays null until later in onCreate.
        mainSurface.surfaceWidth = 0;
        mainSurface.surfaceHeight = 0;
        mainSurface.context = null;
        mainSurface.renderState = null;
        mainSurface.getHolder().addCallback(mainSurface);
        mainSurface.renderState = new RenderThread();
        mainSurface.renderState.start();

        // プラットフォーム情報の初期化
        PlatformUtility.activity = this;
        PlatformUtility.surfaceView = mainSurface;
        PlatformUtility.frameLayout = layout;
        PlatformUtility.context = appContext;
        PlatformUtility.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // VibratorManager exists only from API 31, so older releases use the single vibrator
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PlatformUtility.vibrator = ((VibratorManager) appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE))
                    .getDefaultVibrator();
        } else {
            PlatformUtility.vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
        JetJniLib.setVibrateStatus(PlatformUtility.vibrator.hasVibrator(), PlatformUtility.vibrator.hasAmplitudeControl());
        PlatformUtility.clipboardManager = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);

        // バッテリー状態の監視
        PlatformUtility.batteryStatusReceiver = new PlatformUtility.BatteryStatusReceiver();
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryIntent = PlatformUtility.context.registerReceiver(PlatformUtility.batteryStatusReceiver, batteryFilter);
        // Charging or full counts as charging. The level is a fraction,
        // for example 45/100 gives 0.45. If both extras are missing, -1/-1 gives 1.0.
        int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        JetJniLib.setBatteryStatus(batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL,
                (float) batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
        PlatformUtility.webViewHandler = new WebViewHandler();
        JetJniLib.setActivity(this);
        JetJniLib.activityHolder = new ActivityHolder(this);

        // CPU情報
        try {
            // The frequency is divided by 1E06 to get GHz, so 2400000 gives 2.4.
            int maxFrequency = CpuInfo.maxFrequencyKhz();
            int coreCount = 1;
            try {
                // Counts the entries under the CPU sysfs directory that CpuDirectoryFilter
                // accepts. If listFiles returns null, the exception is caught and the count stays
                // 1.
                coreCount = new File("/sys/devices/system/cpu/").listFiles(new CpuDirectoryFilter()).length;
            } catch (Exception e) {
                // 取得できない場合は1コアとする
            }
            JetJniLib.setCPUInfo(maxFrequency / 1E06F, coreCount);
        } catch (Exception e) {
        }

        DisplayMetrics metrics = new DisplayMetrics();
        PlatformUtility.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Adding 0.5 before truncation rounds xdpi to the nearest integer, so 403.4 becomes 403
        // and 403.6 becomes 404.
        JetJniLib.setDispDpi((int) (metrics.xdpi + 0.5F));

        // オーディオ出力設定
        String sampleRate = PlatformUtility.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if (sampleRate != null) {
            PlatformUtility.defaultSampleRate = Integer.parseInt(sampleRate);
        }
        String framesPerBuffer = PlatformUtility.audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        if (framesPerBuffer != null) {
            PlatformUtility.defaultFramesPerBurst = Integer.parseInt(framesPerBuffer);
        }

        // The surface context is filled only now, after PlatformUtility and the device facts are
        // in place.
        mainSurface.context = appContext;
        DeferredCallback insetsListener = new DeferredCallback(mainSurface, 12);
        // Attaches an insets listener wrapping the surface.
        ViewCompat.setOnApplyWindowInsetsListener(mainSurface, insetsListener);

        // 各種コールバックの登録
        surfaceView= mainSurface;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(surfaceView, lp);
        VkMainSurfaceView.eventHandler = surfaceHandler;

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryinfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryinfo);
        // Sends total device memory in bytes.
        JniLib.nativeSetOSMemoryInfo(memoryinfo.totalMem);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // NetworkCallbackの登録
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Tracks changes of the default network through NetworkChangeCallback, using the same
        // ConnectivityManager.
        networkCallback = new NetworkChangeCallback(connectivityManager);
        connectivityManager.registerDefaultNetworkCallback(networkCallback);

        // PlayGames SignIn用
        SignInController playGamesHelper = new SignInController();
        playGamesHelper.activityRef = null;
        playGamesHelper.playerInfoReady = false;
        playGamesHelper.authCodeReady = false;
        playGamesHelper.activityRef = new WeakReference<>(this);
        PlayGamesSdk.initialize(getApplicationContext());
        this.playGamesHelper = playGamesHelper;

        // Starts billing here, so purchase entry points normally find a manager that is already
        // connecting.
        initPurchaseManager();

        // 通知許可ダイアログの表示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String permissionName = Manifest.permission.POST_NOTIFICATIONS;
            int permissionState = ContextCompat.checkSelfPermission(this, permissionName);
            if (permissionState != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(permissionName)) {
                permissionLauncher.launch(permissionName, null);
            }
        }

        // Runs OpenUrlRunnable on a background thread without waiting for it.
        new Thread(new OpenUrlRunnable(this, 6)).start();

        // Set last, once every PlatformUtility slot and native setting above is in place.
        PlatformUtility.initialized = true;
    }

    @Override
    public final void onDestroy()
    {
        // CPP側解放
        JniLib.nativeRelease();

        // kill描画thread
        final VkMainSurfaceView surfaceView = this.surfaceView;
        // Exit handshake: the render thread is expected to clear exitRequested and notify the lock
        // once it has stopped. This thread waits until it sees the flag cleared, restoring the
        // interrupt status if interrupted.
        RenderThread renderThread = surfaceView.renderState;
        synchronized (renderThread.lock) {
            renderThread.exitRequested = true;
            renderThread.lock.notifyAll();
            while (renderThread.exitRequested) {
                try {
                    renderThread.lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        JetJniLib.onDestroy();

        networkCallback.connectivityManager.unregisterNetworkCallback(networkCallback);
        PlatformUtility.cppTermSensorManager();
        // The receiver must be unregistered through the context before context is nulled two lines
        // later.
        PlatformUtility.context.unregisterReceiver(PlatformUtility.batteryStatusReceiver);
        PlatformUtility.batteryStatusReceiver = null;
        PlatformUtility.activity = null;
        PlatformUtility.surfaceView = null;
        PlatformUtility.frameLayout = null;
        PlatformUtility.context = null;
        PlatformUtility.audioManager = null;
        PlatformUtility.vibrator = null;
        PlatformUtility.clipboardManager = null;
        PlatformUtility.webViewHandler = null;
        // Clears the surface's context, which onCreate set from the application context.
        surfaceView.context = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (backInvokedCallback != null)
            {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backInvokedCallback);
            }
        }

        // Billing teardown happens after super.onDestroy. Nulling the static lets the next
        // onCreate or purchase call build a new manager.
        super.onDestroy();

        if (purchaseManager != null) {
            purchaseManager.finalize();
            purchaseManager = null;
        }
        if (instance == this) instance = null;
    }

    @Override
    public final void onPause()
    {
        // Pausing asks the render thread to stop and blocks until it reports paused. Only then are
        // the platform layer and the native side paused, so no frame runs against a paused engine.
        super.onPause();

        // 描画threadの一時停止を待つ
        RenderThread renderThread = surfaceView.renderState;
        synchronized (renderThread.lock) {
            renderThread.pauseRequested = true;
            renderThread.lock.notifyAll();
            while (!renderThread.pausedState) {
                try {
                    renderThread.lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        PlatformUtility.pause();

        JetJniLib.onPause();
    }

    @Override
    public final void onResume()
    {
        // Resume runs in the reverse order of pause: native side, then platform, then the render
        // thread. The thread is released only after the layers it draws through are running again.
        super.onResume();

        JetJniLib.onResume();

        PlatformUtility.resume();

        // 描画threadの再開を待つ
        RenderThread renderThread = surfaceView.renderState;
        synchronized (renderThread.lock) {
            renderThread.pauseRequested = false;
            renderThread.lock.notifyAll();
            // Waits until the render thread has really left its paused state before the UI is
            // changed.
            while (renderThread.pausedState) {
                try {
                    renderThread.lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Re-hides the system bars, which can reappear while the activity is in the background.
        hideSystemUi();

        // バックグラウンドからの復帰時に自動購入復元処理
        if (JniLib.nativeCanAutoPurchaseQueryTransaction()) {
            if (purchaseManager != null && purchaseManager.isActive) {
                BillingClientWrapper client = purchaseManager.billingClient;
                if (client.connected || client.isReady()) {
                    cppPurchaseQueryTransaction("");
                }
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        JetJniLib.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Focus often returns after dialogs or the notification shade, which can show the bars
        // again.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    public final void hideSystemUi()
    {
        // From API 30 the insets controller hides the system bars, and a swipe shows them only
        // transiently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
            getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            View decorView = getWindow().getDecorView();
            int baseFlg = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            // The deprecated flags are written only when the current visibility differs from the
            // full target set. The target is the base flags plus hide-navigation and
            // immersive-sticky.
            int curFlg = decorView.getSystemUiVisibility();
            // VISIBILITYのフラグが変わっている場合だけ変更する
            if (curFlg != (baseFlg | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY))
                decorView.setSystemUiVisibility(baseFlg | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    }

    public final void initPurchaseManager() {
        // Always replaces the static manager with a new one. isActive becomes true only when a
        // billing client exists and its connection has been started, with the manager as listener.
        purchaseManager = new BillingManager(this, getApplicationContext());
        BillingClientWrapper billingClient = purchaseManager.billingClient;
        if (billingClient != null) {
            billingClient.startConnection(purchaseManager);
            purchaseManager.isActive = true;
        }
    }

    public static void cppGooglePlayGamesGetServerAuthCode() {
        MainActivity mainActivity = instance;
        if(mainActivity == null) {
            return;
        }

        // Routes the request to the helper created in onCreate.
        mainActivity.playGamesHelper.requestServerAuthCode();
    }
    public static void cppExecuteGooglePlayGamesSignIn() {
        MainActivity mainActivity = instance;
        if(mainActivity == null) {
            return;
        }

        SignInController helper = mainActivity.playGamesHelper;
        // The helper keeps only a weak reference. If the activity is gone, onSignInFailed
        // runs instead of the sign-in.
        MainActivity activity = (MainActivity) helper.activityRef.get();
        if (activity == null) {
            helper.onSignInFailed();
            return;
        }
        // The sign-in result goes to AuthCompleteListener with 0. The status check below uses the same
        // class with 1.
        PlayGames.getGamesSignInClient(activity).signIn().addOnCompleteListener(new AuthCompleteListener(helper, 0));
    }
    public static void cppExecuteGooglePlayGamesConfirmSignStatus() {
        MainActivity mainActivity = instance;
        if(mainActivity == null) {
            return;
        }

        SignInController helper = mainActivity.playGamesHelper;
        MainActivity activity = (MainActivity) helper.activityRef.get();
        if (activity == null) {
            helper.onSignInFailed();
            return;
        }
        PlayGames.getGamesSignInClient(activity).isAuthenticated().addOnCompleteListener(new AuthCompleteListener(helper, 1));
    }

    public static void cppPurchaseQueryProductDetails(final String[] productIds, int arrayCount) {
        if(instance == null){
            return;
        }

        ArrayList<String> productIdArray = new ArrayList<>();
        // Copies only the first arrayCount ids, so arrayCount must not exceed the array length.
        for(int n = 0; n < arrayCount; n ++) {
            productIdArray.add(productIds[n]);
        }

        if (purchaseManager == null) {
            instance.initPurchaseManager();
        }
        BillingManager manager = purchaseManager;
        // When the query cannot be started, native code is told straight away with a null result.
        // Otherwise the answer comes through the manager, which is passed as the listener.
        if (!manager.queryProductDetailsAsync(productIdArray, manager)) {
            JniLib.nativeFinishPurchaseItemQuery(null);
        }
    }
    public static void cppPurchaseBuy(final String productId) {
        MainActivity mainActivity = instance;
        if(mainActivity == null){
            return;
        }

        if (purchaseManager == null) {
            instance.initPurchaseManager();
        }
        BillingManager manager = purchaseManager;
        // Both failure paths report a null buy result to native code without starting a purchase
        // flow.
        Activity activity = (Activity) manager.activityRef.get();
        if (activity == null) {
            JniLib.nativeFinishPurchaseBuy(null);
            return;
        }
        // Details are looked up in manager.productDetailsById, so a buy needs that id already
        // there, which the details query fills.
        ProductDetails productDetails = (ProductDetails)manager.productDetailsById.get(productId);
        if (productDetails == null) {
            JniLib.nativeFinishPurchaseBuy(null);
            return;
        }

        // The product id is recorded on the manager before the flow starts.
        manager.pendingProductId = productId;
        ProductParamsBuilder paramsBuilder = new ProductParamsBuilder(4);
        paramsBuilder.productDetails = productDetails;
        // An offer token is added only when the product has offer details with a non-null token.
        if (productDetails.getOfferDetails() != null) {
            String offerToken = productDetails.getOfferDetails().offerToken;
            if (offerToken != null) {
                paramsBuilder.offerToken = offerToken;
            }
        }
        zzbl.zzc((ProductDetails) paramsBuilder.productDetails, "ProductDetails is required for constructing ProductDetailsParams.");
        List<ProductParams> productDetailsParamsList = Arrays.asList(new ProductParams[]{new ProductParams(paramsBuilder)});
        ArrayList<ProductParams> paramsArrayList = new ArrayList<>(productDetailsParamsList);
        // The player id from native code is passed as the flow's account id.
        String playerId = JniLib.nativeGetPlayerID();
        String accountId = playerId;
        // paramsArrayList always holds exactly one element, so these two checks cannot fail here.
        if (paramsArrayList.isEmpty()) {
            GeneralUtils.fail("Details of the products must be provided.");
            return;
        }
        for (ProductParams product_details_params1 : paramsArrayList) {
            if (product_details_params1 == null) {
                GeneralUtils.fail("ProductDetailsParams cannot be null.");
                return;
            }
        }
        BillingFlowParams billingFlowParams = new BillingFlowParams();
        // hasPackageName is true when the product JSON carries a non-empty packageName.
        billingFlowParams.hasPackageName = !((ProductParams) paramsArrayList.get(0)).productDetails.json.optString("packageName").isEmpty();
        billingFlowParams.accountId = accountId;
        // Both old-purchase fields and the external transaction id are null here. The conflict
        // check therefore never triggers.
        boolean containsOldSkuPurchaseRelatedParams = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null);
        boolean noExternalTransactionId = TextUtils.isEmpty(null);
        if (containsOldSkuPurchaseRelatedParams && !noExternalTransactionId) {
            GeneralUtils.fail("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
            return;
        }
        billingFlowParams.updateParams = new SurfaceEventHandler(13);
        billingFlowParams.additionalParams = new ArrayList<>();
        billingFlowParams.productDetailsParamsList = zzca.zzj(paramsArrayList);
        manager.billingClient.launchBillingFlow(activity, billingFlowParams);
    }
    public static void cppPurchaseQueryTransaction(final String productId) {
        MainActivity mainActivity = instance;
        if(mainActivity == null){
            return;
        }

        if (purchaseManager == null) {
            instance.initPurchaseManager();
        }
        BillingManager manager = purchaseManager;
        // The product id is stored on the manager, and the foreign-purchase flag is reset before
        // every query. onResume passes an empty id.
        manager.lastProductId = productId;
        manager.hasForeignPurchase = false;
        BillingClientWrapper client = manager.billingClient;
        PurchaseQueryTask purchaseQueryTask = new PurchaseQueryTask(client, manager, 0);
        TransactionQueryTask transactionQueryTask = new TransactionQueryTask(client, manager);
        // Schedules the transaction query with a 30000 ms (30 s) timeout, with PurchaseQueryTask
        // given as the second task. A null return means it could not be scheduled. In that case a
        // disconnected result and an empty list go to onQueryPurchasesResult, so the usual result
        // path still runs.
        if (BillingClientWrapper.executeAsync(transactionQueryTask, 30000L, purchaseQueryTask, client.getHandler(), client.getExecutor()) == null) {
            BillingResult billingResult = client.disconnectedResult();
            client.logFailure(9, billingResult, zzjn.MISSING_RESULT_FROM_EXECUTE_ASYNC);
            manager.onQueryPurchasesResult(billingResult, zzca.zzk());
        }
    }
    /**
     * Reports whether billing is usable without creating a manager. It is false when there is no
     * manager, when the manager is inactive, or when the client is neither connected nor ready.
     */
    public static void cppPurchaseCheck() {
        try {
            boolean bActive = false;

            BillingManager manager = purchaseManager;
            if (manager != null && manager.isActive) {
                BillingClientWrapper client = manager.billingClient;
                bActive = client.connected || client.isReady();
            }

            JniLib.nativeFinishPurchaseCheck(bActive);
        }
        catch (Exception e){
            e.getMessage();
        }
    }
    public static void cppPurchaseAcknowledge(final String purchaseToken) {
        MainActivity mainActivity = instance;
        if(mainActivity == null){
            return;
        }

        if (purchaseManager == null) {
            instance.initPurchaseManager();
        }
        BillingManager manager = purchaseManager;
        // A null token only reaches GeneralUtils.fail, and nothing is sent to billing. Acknowledge
        // and consume differ only in the request type number and the client method.
        if (purchaseToken == null) {
            GeneralUtils.fail("Purchase token must be set");
        } else {
            PurchaseRequest request = new PurchaseRequest(1);
            request.value = purchaseToken;
            manager.billingClient.acknowledgePurchase(request, manager);
        }
    }
    public static void cppPurchaseConsume(final String purchaseToken) {
        MainActivity mainActivity = instance;
        if(mainActivity == null){
            return;
        }

        if (purchaseManager == null) {
            instance.initPurchaseManager();
        }
        BillingManager manager = purchaseManager;
        if (purchaseToken == null) {
            GeneralUtils.fail("Purchase token must be set");
        } else {
            PurchaseRequest request = new PurchaseRequest(2);
            request.value = purchaseToken;
            manager.billingClient.consumeAsync(request, manager);
        }
    }
    public static void cppExecuteInAppReview() {
        MainActivity mainActivity = instance;
        if(mainActivity == null){
            return;
        }

        Context context = mainActivity.getApplicationContext();
        // The application context of the application context is taken, with a fallback to the
        // activity's application context if that is null.
        context = context.getApplicationContext();
        if (context == null) {
            context = mainActivity.getApplicationContext();
        }
        b manager = new b(new ReviewManagerImpl(context));
        PurchaseRequest logger = ReviewManagerImpl.logger;
        // The request is logged with the package name before the service check.
        logger.info("requestInAppReview (%s)", manager.a.packageName);
        ReviewService reviewService = manager.a.service;
        Task task = null;
        // When no review service exists, the task is failed at once with a ReviewException. Its
        // message combines code -1 with the text and code name from ReviewErrors, and the
        // text is empty when the code is not in the table.
        if (reviewService == null) {
            if (Log.isLoggable("PlayCore", Log.ERROR)) {
                PurchaseRequest.error(logger.value, "Play Store app is either not installed or not the official version");
            }
            Locale locale = Locale.getDefault();
            Integer errorCode = -1;
            HashMap errorMessages = ReviewErrors.errorMessages;
            String errorText;
            if (!errorMessages.containsKey(errorCode)) {
                errorText = "";
            } else {
                String errorMessage = (String) errorMessages.get(errorCode);
                String errorName = (String)ReviewErrors.errorNames.get(errorCode);
                errorText = errorMessage + " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#" + errorName + ")";
            }
            String statusMessage = String.format(locale, "Review Error(%d): %s", errorCode, errorText);
            Status status = new Status(-1, statusMessage);
            task = Tasks.forException(new ReviewException(status));
        } else {
            // Otherwise the launch is posted to the service's handler. The completion source's
            // task finishes once the review flow callback completes it.
            TaskCompletionSource completionSource = new TaskCompletionSource<>();
            ReviewFlowCallback flowCallback = new ReviewFlowCallback(manager.a, completionSource, completionSource);
            ReviewLaunchTask launchTask = new ReviewLaunchTask(reviewService, completionSource, completionSource, flowCallback);
            reviewService.getHandler().post(launchTask);
            task = completionSource.getTask();
        }
        // 結果を受け取る
        task.addOnCompleteListener(new DeferredCallback(manager, 6));
    }

    public static void cppAnalyticsInitialize()
    {
        MainActivity mainActivity = instance;
        if(mainActivity == null) {
            return;
        }

        AnalyticsState analytics = AnalyticsState.defaultInstance;

        // FireBase
        analytics.analytics = FirebaseAnalytics.getInstance(mainActivity);

        JniLib.nativeResetReceivePushNotification();

        // Test packages report to Adjust's sandbox environment, and every other package reports to
        // production. The native app user id is used as Adjust's external device id.
        String environment = mainActivity.isTestPackage ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(mainActivity, "YOUR_ADJUST_APP_TOKEN", environment);
        config.setLogLevel(LogLevel.VERBOSE);
        config.setExternalDeviceId(JniLib.nativeGetAppUserID());
        Adjust.initSdk(config);

        try {
            // アナリティクスの初期設定
            {
                // enabled is set only after native code has been told setup finished. Until
                // then, the other cpp analytics methods do nothing.
                JniLib.nativeFinishAnalyticsSetup(true);
                analytics.enabled = true;
            }

            // アナリティクスの設定
            {
                // The same app user id goes to Firebase Analytics, Crashlytics and Adjust's global
                // callback parameters. That way events from all three can be joined.
                String appUserId = JniLib.nativeGetAppUserID();

                if (analytics.enabled) {
                    analytics.analytics.setUserId(appUserId);
                    FirebaseCrashlytics.getInstance().setUserId(appUserId);

                    Adjust.addGlobalCallbackParameter("app_user_id", appUserId);
                }
            }
        }
        catch (Exception e){
            // Setup failures in the try block go to Crashlytics, and the method returns normally.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    /**
     * Whatever string is passed is applied as the user id in Firebase Analytics, Crashlytics and
     * the app_user_id Adjust parameter. Nothing is applied before analytics is initialized.
     */
    public static void cppAnalyticsSetUserId(final String adjustAdId)
    {
        AnalyticsState analytics = AnalyticsState.defaultInstance;

        if (analytics.enabled) {
            analytics.analytics.setUserId(adjustAdId);
            FirebaseCrashlytics.getInstance().setUserId(adjustAdId);

            Adjust.addGlobalCallbackParameter("app_user_id", adjustAdId);
        }
    }
    /**
     * Logs the event to Firebase and sends an Adjust event tagged with the current native app user
     * id. It does nothing before initialization.
     */
    public static void cppAnalyticsReportCompletedTutorial()
    {
        AnalyticsState analytics = AnalyticsState.defaultInstance;

        if (analytics.enabled) {
            analytics.analytics.logEvent("tutorial_complete", null);

            // チュートリアル完了
            AdjustEvent event = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
            event.addCallbackParameter("app_user_id", JniLib.nativeGetAppUserID());
            Adjust.trackEvent(event);
        }
    }
    public static void cppAnalyticsSetUserProperty(final String name, boolean bOnOff)
    {
        AnalyticsState analytics = AnalyticsState.defaultInstance;

        if (analytics.enabled) {
            // A boolean is stored as the user property value "on" or "off".
            analytics.analytics.setUserProperty(name, (bOnOff ? "on" : "off"));
        }
    }
    public static void cppMessagingSubscribeToTopic(final String topicId)
    {
        // The subscription runs asynchronously, and its completion is handled by the GeneralUtils
        // listener.
        FirebaseMessaging.getInstance().subscribeToTopic(topicId).addOnCompleteListener(new GeneralUtils(24));
    }
    public static void cppCrashlyticsSetLog(final String message)
    {
        FirebaseCrashlytics.getInstance().log(message);
    }
    public static void cppCrashlyticsSetCustomKey(String key, String data)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(key, data);
    }
    /**
     * Returns false at the first sign of a modified system, and the checks run in order. They
     * cover the build tags, then known root directories, then su and busybox binaries, then
     * installed packages. Once bResult is false, later stages and loop iterations are skipped.
     */
    public static boolean cppValidateSecureDevice()
    {
        boolean bResult = true;

        // ビルドがリリースキーでない
        if ((Build.TAGS != null) && Build.TAGS.contains("test-keys"))
        {
            bResult = false;
        }

        // 特定ファイルの存在確認
        if (bResult)
        {
            // Any one of these directories existing makes the device fail the check.
            final String[] pathMagiskArray = {
                    "/data/adb/magisk",
                    "/data/adb/modules",
                    "/data/adb/zygisk",
                    "/data/adb/post-fs-data.d",
                    "/data/adb/service.d"
            };
            for (int nCount = 0; nCount < pathMagiskArray.length; ++nCount)
            {
                if (!bResult) { break; }
                File fileInfo = new File(pathMagiskArray[nCount]);
                if (fileInfo.exists())
                {
                    bResult = false;
                }
            }
        }

        if (bResult)
        {
            // Any su or busybox binary found at one of these paths fails the check.
            final String[] pathSuArray = {
                    "/sbin/su",
                    "/sbin/busybox",
                    "/system/bin/su",
                    "/system/bin/busybox",
                    "/system/xbin/su",
                    "/system/xbin/busybox",
                    "/system/sd/xbin/su",
                    "/system/bin/failsafe/su",
                    "/data/local/su",
                    "/data/local/bin/su",
                    "/data/local/xbin/su"
            };
            for (int nCount = 0; nCount < pathSuArray.length; ++nCount)
            {
                if (!bResult) { break; }
                File fileInfo = new File(pathSuArray[nCount]);
                if (fileInfo.exists())
                {
                    bResult = false;
                }
            }
        }

        if (bResult)
        {
            final String[] packageMagiskArray = {
                    "com.topjohnwu.magisk",
                    "com.topjohnwu.magisk.debug",
                    "com.kingroot.kinguser",
                    "com.kingoapp.root",
                    "eu.chainfire.supersu"
            };
            // The package stage needs an activity. When instance is null, it is skipped, and the
            // result depends only on the earlier stages.
            if (instance != null)
            {
                PackageManager packageManager = instance.getApplication().getPackageManager();
                for (int nCount = 0; nCount < packageMagiskArray.length; ++nCount)
                {
                    if (!bResult) { break; }
                    try
                    {
                        // getPackageInfo throws when a package is not installed, so only a
                        // successful lookup marks the device as not secure.
                        packageManager.getPackageInfo(packageMagiskArray[nCount], 0);
                        bResult = false;
                    }
                    catch (Exception e)
                    {
                        // 件対象いないのでOK
                    }
                }
            }
        }

        return bResult;
    }

    /**
     * Deletes depth-first, because File.delete removes a directory only once it is empty.
     * listFiles returns null for plain files, which ends the recursion. A failed delete is ignored
     * and does not stop the walk.
     */
    public static void deleteRecursively(File path)
    {
        if (path.exists()) {
            File[] list = path.listFiles();
            if (list != null) {
                for (File child : list) {
                    deleteRecursively(child);
                }
            }

            path.delete();
        }
    }
    /**
     * mkdir creates only the last path segment, so the parent must already exist. All failures are
     * swallowed, so callers get no signal.
     */
    public static void ensureDirectory(final String path){
        try {
            File flDir = new File(path);

            if(!flDir.exists()) {
                flDir.mkdir();
            }
        }
        catch (Exception e){
        }
    }
    /**
     * Characters that Shift_JIS cannot represent are replaced by the charset's replacement byte,
     * not reported. UTF-8 is used only if Shift_JIS itself is unsupported. Java always supports
     * UTF-8, so that fallback does return bytes.
     */
    public static byte[] encodeToBytes(final String string){
        byte[] sjisBytes = null;
        try {
            // SJISへのエンコードを試み、成功した場合は返り値に格納
            sjisBytes = string.getBytes("SJIS");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            // SJISに未対応の場合はエラーの為UTF-8に変換して返り値へ格納
            byte[] unsupportBytes = null;
            try {
                unsupportBytes = string.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            return unsupportBytes;
        }

        return sjisBytes;
    }
}
