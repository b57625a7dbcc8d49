/*
 * Static bridge between the engine and Android: the cpp-prefixed methods run platform work
 * (sensors, web view, local notifications, vibration, clipboard, store page, achievements, key
 * derivation), and results go back through JetJniLib (battery state, safe-area insets). Everything
 * shares the public static fields, and activity, context and the managers must be assigned before
 * the methods that dereference them run. Web view requests become Message objects for
 * webViewHandler: what 0 opens, 1 closes, 2 sets the background colour. Local notifications are
 * alarms whose PendingIntent broadcasts to LocalNotificationReceiver, keyed by notification id.
 * The gyroscope is driven by cppInitSensorManager, then start/stop, then cppTermSensorManager.
 */
package com.meldavex.jet;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.games.AchievementsClient;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import app.net.GyroSensorListener;
import app.net.AchievementHelper;
import app.net.GamesCallbackListener;
import app.net.WebViewHandler;

import jp.co.meldavex.BLUE.MainActivity;

import unnamed.OpenUrlRunnable;

public class PlatformUtility {
	public static FrameLayout frameLayout = null;
	/**
	 * Dereferenced without a null check by cppShowSoftwareKeyboard, cppInitSensorManager,
	 * cppOpenWebView and the local-notification methods, so it must be set before any of them is
	 * called.
	 */
	public static MainActivity activity = null;
	public static Context context = null;
	public static VkMainSurfaceView surfaceView = null;
	/**
	 * Set by MainActivity.onCreate from OUTPUT_SAMPLE_RATE (0 when missing); read by cppGetDefaultSampleRate.
	 */
	public static int defaultSampleRate;		// 現在使用しているオーディオのサンプルレート
	public static int defaultFramesPerBurst;	// 現在使用しているオーディオのバーストフレーム数
	public static AudioManager audioManager = null;
	public static Vibrator vibrator = null;
	/**
	 * Last amplitude sent by cppVibrate, so a repeated call with the same amplitude and no
	 * duration is skipped.
	 */
	public static int lastVibrateAmplitude = 0;
	/**
	 * Last amplitude per pad motor, indexed by motorIndex 0 to 3; the array reference is final but
	 * its entries change on each accepted cppPadVibrate.
	 */
	public static final int padVibrationLevels[] = new int[] {0, 0, 0, 0};
	/**
	 * クリップボード
	 */
	public static ClipboardManager clipboardManager = null;
	
	/**
	 * ローカル通知受信クラス
	 * 
	 */
	public static class LocalNotificationReceiver extends BroadcastReceiver {
		/**
		 * Posts the notification only when no process of this package is in the foreground. The
		 * message and id arrive as extras set by createNotificationIntent.
		 */
		@Override
	    public final void onReceive(final Context context, Intent intent) {
	        boolean isForeground = false;
	        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningAppProcessInfo> taskInfos = manager.getRunningAppProcesses();
	        // Scans every running process without stopping early; a match on package name with
	        // foreground importance is enough.
	        for(ActivityManager.RunningAppProcessInfo taskInfo : taskInfos) {
	            if (taskInfo.processName.equals(context.getApplicationContext().getPackageName()) &&
	                taskInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	                isForeground = true;
	            }
	        }
	 
	        // While the app is in front, the alarm is dropped with no later retry.
	        if (isForeground) {
	            return;
	        }
	            
	        //通知IDを取得
	        int notify_id = intent.getIntExtra("notification_id", 0);
	        
	        //プッシュメッセージを取得
	        String push_message = intent.getStringExtra("message");
	        
	        //通知アイコンとアプリの名前を取得する
			final PackageManager packageManager = context.getPackageManager();
			// Starts at 0, so if getApplicationInfo throws, the small icon stays 0 and the title
			// is empty.
			int icon_res = 0;
			String app_name;
	        ApplicationInfo app_info;
			try {
				app_info = packageManager.getApplicationInfo(context.getPackageName(), 0 );
				//アイコンがない時はアプリのデフォルトアイコン
				icon_res = context.getResources().getIdentifier("icon_push", "drawable",
				        context.getPackageName());
				// getIdentifier returns 0 when no drawable named icon_push exists, so the
				// application's own icon is used instead.
				if(icon_res == 0) icon_res = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
		        app_name = packageManager.getApplicationLabel(app_info).toString();
		        
			} catch (PackageManager.NameNotFoundException e) {
				//空文字
				app_name = "";
			}
			
			// 起動するインテント指定
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					packageManager.getLaunchIntentForPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);

			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentIntent(contentIntent);
			builder.setTicker(push_message);
			builder.setSmallIcon(icon_res);
			builder.setContentTitle(app_name);
			builder.setContentText(push_message);
			// The notification is removed when tapped, and the tap launches the package's launch
			// activity through contentIntent.
			builder.setAutoCancel(true);
		    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

			//通知を画面の上のバーに表示させる
			NotificationManager manager_push = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting with an id already on screen replaces that notification instead of adding a
			// second one.
			manager_push.notify(notify_id, builder.build());
	    }

	}


	public static SensorManager sensorManager = null;
	public static GyroSensorListener sensorListener = null;
	public static boolean sensorListening = false;
	/**
	 * Holds three rotation values, read by the cppGetGyroSensorRotate getters at indexes 0, 1 and
	 * 2; null outside init..term, in which case the getters return 0.
	 */
	public static float[] gyroRotation = null;
	
	/**
	 * バッテリーステータスを受け取るレシーバー
	 * 
	 */
	public static class BatteryStatusReceiver extends BroadcastReceiver {
	    /**
	     * Converts the battery broadcast into a charging flag and a level fraction for
	     * JetJniLib.setBatteryStatus.
	     */
	    @Override
	    public final void onReceive(Context context, Intent intent) {
	        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	        
	        // A full battery counts as charging, as well as one that is actively charging.
	        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
	                             status == BatteryManager.BATTERY_STATUS_FULL;

	        int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	        int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

	        // This is a fraction, not a percent: level 45 of scale 100 gives 0.45.
	        float batteryLevelPercent = (float)batteryLevel / (float)batteryScale;
	        
	        JetJniLib.setBatteryStatus(isCharging, batteryLevelPercent);
	    }
	}

	public static BatteryStatusReceiver batteryStatusReceiver = null;

	/**
	 * Receives the web view requests as asynchronous messages and must be non-null before
	 * cppOpenWebView, cppCloseWebView or cppSetWebViewBackgroundColor.
	 */
	public static WebViewHandler webViewHandler = null;
	public static WebView webView = null;
	/**
	 * Web view background colour, set by cppSetWebViewBackgroundColor and given to each new view.
	 */
	public static int backgroundColor = 0;
	public static int pendingCount = 0;
	/**
	 * Set by MainActivity at the end of onCreate; pause and resume act only after it.
	 */
	public static boolean initialized = false;
	/**
	 * Chooses the branch in updateSafeAreaInsets: true uses only the system-bar insets, false takes
	 * the per-side maximum of those and the cutout's.
	 */
	public static boolean safeAreaSystemBarsOnly = false;
	
	/**
	 * センサ更新をストップ
	 */
	public static void stopSensorListening() {
		// The flag guard keeps the listener from being unregistered twice, and it does nothing
		// before cppInitSensorManager has set sensorManager.
		if(sensorManager != null && sensorListening == true ){
			sensorListening = false;
	        sensorManager.unregisterListener(sensorListener);
		}
	}
	
	/**
	 * センサ更新を再開
	 */
	public static void startSensorListening() {
		if(sensorManager != null && sensorListening == false){
            // The flag is set before the sensor list is checked, so on a device with no gyroscope
            // it is still true, and later start calls do nothing until stop clears it.
            sensorListening = true;
            
            Sensor sensor;
            
            //ジャイロセンサーを使用する
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE);
            
            // Only the first gyroscope is registered, at the game-rate delay.
            if(sensors.size()>0){
            	sensor = sensors.get(0);
            	sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
		}
	}

	/**
	 * アクティビティ一時停止: センサ更新をストップ
	 */
	public static void pause() {
		if(initialized) stopSensorListening();
	}

	/**
	 * アクティビティ再開: センサ更新を再開
	 */
	public static void resume() {
		if(initialized) startSensorListening();
	}

    /**
     * 
     * Webビューを閉じます
     */
	public static void cppCloseWebView() {
		//ハンドラ経由でWebViewを閉じる
		Message message = new Message();
		message.what = 1;
		// Returns at once; the handler closes the view later on its own thread.
		webViewHandler.sendMessage(message);
	}
	
    /**
     * 
     * アクティビティを終了します
     */
	public static void cppFinishActivity() {
		if(activity != null) activity.finish();
	}
	
	/**
	 * Builds the input dialog from the arguments and shows it on the activity's fragment manager.
	 * The listener is attached only when the activity implements SoftwareKeyboardListener. The
	 * text comes back through the dialog's button listeners, and cancel reports through
	 * JetJniLib.retSoftwareKeyboard.
	 */
	public static void cppShowSoftwareKeyboard(final int type,
                                               final int length,
                                               final String title,
                                               final String value,
                                               final boolean is_multiLine,
                                               final String ok,
                                               final String cancel) {
		// ダイアログフラグメントインスタンス生成
		TextDialogFragment df = new TextDialogFragment();
		// 通知を設定
		if(PlatformUtility.activity instanceof TextDialogFragment.SoftwareKeyboardListener)
		df.listener = (TextDialogFragment.SoftwareKeyboardListener) PlatformUtility.activity;

		// Bundleで値を渡す
		Bundle bundle = new Bundle();
		// These keys must match the ones TextDialogFragment.onCreateDialog reads. Note the mapping
		// value to input and ok to decision.
		bundle.putInt("type", type);
		bundle.putInt("length", length);
		bundle.putString("title", title);
		bundle.putString("input", value);
		bundle.putBoolean("multi", is_multiLine);
		bundle.putString("decision", ok);
		bundle.putString("cancel", cancel);
		// The values travel as fragment arguments rather than fields, so a dialog the system
		// recreates still has them.
		df.setArguments(bundle);

		// 画面外来タッチキャンセル
		df.setCancelable(true);
		// フラグメント表示
		df.show(PlatformUtility.activity.getSupportFragmentManager(), "dialog");
	}

    /**
     * Derives a key with PBKDF2 using HMAC-SHA1. keyLength is in bytes, but PBEKeySpec wants bits,
     * so 32 becomes 256 and the encoded result is 32 bytes.
     */
    public static byte[] cppGenerateKeyWithPBKDF2(String passphrase, byte[] salt, int iterationCounts, int keyLength) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, iterationCounts, keyLength * 8))
                .getEncoded();
    }

    public static void cppInitSensorManager() {
		// Calling it a second time does nothing; cppTermSensorManager nulls sensorManager so that
		// init can run again.
		if(PlatformUtility.sensorManager != null) return;

		PlatformUtility.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// A fresh zeroed array, so the getters return 0 until the listener reports a value.
		PlatformUtility.gyroRotation = new float[3];

		//センサーの値を保存する変数を初期化
		PlatformUtility.sensorListening = false;										//センサーのモニタリングを停止しておく
		// The listener must exist before startSensorListening, which registers it.
		PlatformUtility.sensorListener = new GyroSensorListener();
        startSensorListening();

    }
    
    public static void cppTermSensorManager() {
		if(PlatformUtility.sensorManager == null) return;

		// The listener is unregistered while sensorManager and sensorListener are still set;
		// nulling them first would skip the unregister.
		stopSensorListening();

		PlatformUtility.sensorManager = null;
		PlatformUtility.sensorListener = null;

		PlatformUtility.sensorListening = false;
        PlatformUtility.gyroRotation = null;
    }
    
    /**
     * Returns 0 whenever the sensor manager is not initialised.
     */
    public static float cppGetGyroSensorRotateX() {
		if(PlatformUtility.gyroRotation != null) {
			return PlatformUtility.gyroRotation[0];
		}
		return (0.0F);
    }
    public static float cppGetGyroSensorRotateY() {
		if(PlatformUtility.gyroRotation != null) {
			return PlatformUtility.gyroRotation[1];
		}
		return (0.0F);
    }
    public static float cppGetGyroSensorRotateZ() {
		if(PlatformUtility.gyroRotation != null) {
			return PlatformUtility.gyroRotation[2];
		}
		return (0.0F);
    }
    
    public static void cppSetWebViewBackgroundColor(int rgba) {
        // カラー設定
        Message message = new Message();
        // The rgba int is passed through packed and unchanged; the handler interprets it.
        message.what = 2;
        Bundle bundle = new Bundle();
        bundle.putInt("rgba", rgba);
        message.setData(bundle);
        webViewHandler.sendMessage(message);
    }

    /**
     * URLを開く
     * 
     * @param url	開くURL
     */
    public static void cppOpenWebBrowser(String url){
    	// Without an activity the request is dropped silently. Otherwise the runnable is queued on
    	// the UI thread and this returns before the URL opens.
    	if(activity == null) return;
    	OpenUrlRunnable runnable = new OpenUrlRunnable(url, 7);
    	activity.runOnUiThread(runnable);
    }
    

	/**
	 * Reads the decor view's root window insets, merges the two inset sets per side and sends top,
	 * left, bottom, right to JetJniLib.setSafeAreaInsets. VkMainSurfaceView.surfaceChanged calls
	 * it after every resize.
	 */
	public static void updateSafeAreaInsets()
	{
		if (activity == null) return;

		final View rootView = activity.getWindow().getDecorView();
		WindowInsetsCompat insetsSource = WindowInsetsCompat.toWindowInsetsCompat(rootView.getRootWindowInsets(), rootView);
		// 引数はインセット種別のビットマスク
		Insets insetsWithSystemBar = insetsSource.getInsets(WindowInsetsCompat.Type.systemBars());
		Insets insetsCutout = insetsSource.getInsets(WindowInsetsCompat.Type.displayCutout());

		int top = 0;
		int left = 0;
		int bottom = 0;
		int right = 0;

		if (safeAreaSystemBarsOnly)
		{
			top = insetsWithSystemBar.top;
			left = insetsWithSystemBar.left;
			bottom = insetsWithSystemBar.bottom;
			right = insetsWithSystemBar.right;
		}
		else
		{
			// Each side takes the larger value: a top of 63 from the first set and 80 from the
			// cutout set gives 80.
			top = Math.max(insetsWithSystemBar.top, insetsCutout.top);
			left = Math.max(insetsWithSystemBar.left, insetsCutout.left);
			bottom = Math.max(insetsWithSystemBar.bottom, insetsCutout.bottom);
			right = Math.max(insetsWithSystemBar.right, insetsCutout.right);
		}

		JetJniLib.setSafeAreaInsets(top, left, bottom, right);
	}

	public static void cppOpenWebView(String url, final float x, final float y, final float w, final float h, final boolean is_clear_cache)	{
		// スキームが無い場合はローカルファイルとして扱う
		if(url.indexOf(":") == -1) {
			url = "file:///"+Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+activity.getPackageName()+"/files/"+url;
		}
		//ハンドラ経由でWebViewを ShowWindow
		Message message = new Message();
		// Code 0 means open; the position, size and cache flag go to the handler in the same
		// bundle.
		message.what = 0;
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putFloat("x", x);
		bundle.putFloat("y", y);
		bundle.putFloat("w", w);
		bundle.putFloat("h", h);
		bundle.putBoolean("is_clear_cache", is_clear_cache);
		message.setData(bundle);
		webViewHandler.sendMessage(message);
	}

    /**
     * Schedules a wall-clock alarm time_second seconds from now that wakes the device; 3600 fires
     * an hour later. A second call with the same id replaces the earlier alarm because the
     * PendingIntent matches.
     */
    public static void cppLocalNotificationShow(final String message, final int time_second, final int id) {
        AlarmManager manager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

        //通知を飛ばすのに使用するPendingIntent、idは通知の識別番号で同じものだと上書きされる
        PendingIntent pending_intent = createNotificationIntent(id, message);

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis( System.currentTimeMillis() );
        date.add( Calendar.SECOND, time_second );

        manager.set(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), pending_intent);
    }

    /**
     * The message is null here. PendingIntent matching ignores extras, so the same id finds the
     * alarm set by cppLocalNotificationShow. Both the alarm and the PendingIntent itself are
     * cancelled.
     */
    public static void cppLocalNotificationCancel(final int id) {
        //通知を飛ばす設定のPendingIntent、idは通知の識別番号で同じものを指定する
        PendingIntent pending_intent = createNotificationIntent(id, null);

        AlarmManager manager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        manager.cancel( pending_intent );
        pending_intent.cancel();
    }

    public static PendingIntent createNotificationIntent(final int id, final String message) {
        //通知を飛ばすための設定
        Intent intent = new Intent(activity.getApplicationContext(), PlatformUtility.LocalNotificationReceiver.class);

        //通知IDとメッセージを渡す
        intent.putExtra("notification_id", id);
        intent.putExtra("message",message);

        // The id is the request code, so each id has its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        return PendingIntent.getBroadcast(activity, id, intent,PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
	public static void cppVibrate(long milisec, int amplitude) {
	    // Vibration is skipped when audioManager is unset or the ringer is silent.
	    if(audioManager != null && audioManager.getRingerMode()  != AudioManager.RINGER_MODE_SILENT) {
	    	// A zero duration with an unchanged amplitude is skipped: two calls of (0, 128)
	    	// vibrate once, and a later (0, 0) cancels.
	    	if(lastVibrateAmplitude != amplitude || milisec > 0) {
                lastVibrateAmplitude = amplitude;
                vibrateWaveform(vibrator, milisec, amplitude, 3);
	    	}
		}
	}

	public static void cppOpenGooglePlayStore(String package_id) {
	    try {
			// A null or empty id opens this app's own page.
			if(package_id == null || package_id.length() == 0) {
				package_id = activity.getPackageName();		//パッケージIDを自分に
			}

			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="+package_id);
		    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		    // The intent is limited to the store package; if it can't be started, the exception is
		    // printed and swallowed.
		    intent.setPackage("com.android.vending");
	        activity.startActivity(intent);
	    } catch(Exception e) {
	        e.printStackTrace();
	    }
	}

	public static void cppPadVibrate(int deviceId, int motorIndex, long milisec, int amplitude) {
		// Device id 0 is ignored. Before API 31 only motor 0 can be driven, and indexes of 4 or
		// more would overrun padVibrationLevels.
		if (0 == deviceId) return;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && 0 != motorIndex) return;
		if (4 <= motorIndex) return;

		if(padVibrationLevels[motorIndex] != amplitude || milisec > 0) {
            // The level is recorded even if the device is not found or has fewer motors, so a
            // repeat with the same amplitude and zero duration is then skipped.
            padVibrationLevels[motorIndex] = amplitude;
			InputDevice device = InputDevice.getDevice(deviceId);
			if (null != device) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager vibrators = device.getVibratorManager();
                    int[] vibratorIds = vibrators.getVibratorIds();
                    // A motorIndex beyond the device's vibrator count is ignored.
                    if (motorIndex < vibratorIds.length) {
                        vibrateWaveform(vibrators.getVibrator(vibratorIds[motorIndex]), milisec, amplitude, 0);
                    }
                } else {
                    vibrateWaveform(device.getVibrator(), milisec, amplitude, 0);
                }
            }
		}
	}

	// 最大15秒の波形を5秒ごとの区間に分けて振動させる
	public static void vibrateWaveform(Vibrator vibrator, long milisec, int amplitude, long delay) {
        if (vibrator != null && vibrator.hasVibrator()) {
            // Zero or negative amplitude stops any current vibration; positive values must be
            // within the 255 limit of createWaveform.
            if (amplitude <= 0) {
                vibrator.cancel();
            } else {
                // The 15000 ms budget includes the leading delay. A duration of 0 or less uses the
                // whole remaining budget.
                long remainTimings = 15000L - delay;
                if (milisec > 0) {
                    remainTimings = Math.min(milisec, remainTimings);
                }
                // One silent leading entry plus the number of 5000 ms segments, rounded up: 12000
                // ms gives 2 + 1 + 1 = 4 entries.
                int lengthOfTimingsAndAmplitudes =
                        (int)(remainTimings / 5000L) + 1 + (remainTimings % 5000L != 0 ? 1 : 0);
                long timings[] = new long[lengthOfTimingsAndAmplitudes];
                int amplitudes[] = new int[lengthOfTimingsAndAmplitudes];
                timings[0] = delay;
                amplitudes[0] = 0;
                // Continuing 12000 ms with delay 3: timings become 3, 5000, 5000, 2000 and
                // amplitudes 0, a, a, a.
                for (int i = 1; i < lengthOfTimingsAndAmplitudes; ++i) {
                    timings[i] = remainTimings >= 5000L ? 5000L : remainTimings;
                    amplitudes[i] = amplitude;
                    remainTimings -= 5000L;
                }

                // A repeat index of -1 plays the waveform once.
                vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
            }
        } 
	}

	public static void cppSetClipboard(String textToCopy) {
		//クリップボードにコピーするデータを作り、インスタンスのsetPrimaryClipメソッドを呼ぶ
		ClipData clipData = ClipData.newPlainText("TEXTLABEL", textToCopy);
		// clipboardManager must be assigned before this call.
		clipboardManager.setPrimaryClip(clipData);
	}

	public static String cppGetApplicationExternalFilesDir() {
		File file = context.getExternalFilesDir(null);

		// getExternalFilesDir gives null when shared storage is unavailable, and callers then get
		// an empty string.
		if(file == null) {
			return "";
		}

		return file.toString();
	}

	public static String cppGetApplicationFilesDir() {
		return context.getFilesDir().toString();
	}

	public static int cppGetDefaultSampleRate() {
		return defaultSampleRate;
	}

	public static int cppGetDefaultFramesPerBurst() {
		return defaultFramesPerBurst;
	}

	public static boolean cppGooglePlayIsAchievementUpdate() {
		if(activity != null) {
			// Reports the flag only while an activity is set, otherwise false.
			return BaseGameActivity.isAchievementUpdate;
		}
		return false;
	}

	public static void cppGooglePlayOpenAchievementUI() {
		if(activity == null) return;

		AchievementsClient achievement = BaseGameActivity.achievementsClient;

		if(achievement == null) {
			return;
		}

		// Without an activity or a games client it returns silently. The UI opens later, when the
		// intent task succeeds and GamesCallbackListener receives it.
		achievement.getAchievementsIntent().addOnSuccessListener(new GamesCallbackListener(activity));
	}

	public static void cppGooglePlayProgressAchievement(String key, int step) {	// 進行するタイプの実績をアンロックする
		if(activity == null) return;

		// The flag is raised before the asynchronous load and only lowered here when there is no
		// client; the load forces a refresh before AchievementHelper applies the step to
		// key.
		BaseGameActivity.isAchievementUpdate = true;
		AchievementsClient achievement = BaseGameActivity.achievementsClient;

		if(achievement == null) {
            BaseGameActivity.isAchievementUpdate = false;
			return;
		}
		achievement.load(true)
		.addOnSuccessListener(new AchievementHelper(activity, key, step))
		.addOnFailureListener(new GamesCallbackListener(activity));
	}


	public static void cppGooglePlayUnlockAchievement(String key) {
		if(activity == null) return;

		// unlock is not awaited, so the flag is true only for the length of this call.
		BaseGameActivity.isAchievementUpdate = true;
		AchievementsClient achievement = BaseGameActivity.achievementsClient;

		if(achievement != null) {
			achievement.unlock(key);
		}

		BaseGameActivity.isAchievementUpdate = false;
	}

}
