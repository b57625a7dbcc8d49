/*
 * Runnable that looks up the device advertising ID and hands it to native code.
 */
package jp.co.meldavex.BLUE;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class AdvertisingIdTask implements Runnable {

    public final MainActivity activity;

    public AdvertisingIdTask(MainActivity activity) {
      this.activity = activity;
    }

    public void run() {
      // Any exception from the blocking lookup is swallowed, so native code then gets no ID at
      // all.
      try {
        final String advertisingId =
                AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext()).getId();
        JniLib.nativeSetAdvertisingID(advertisingId);
      } catch (Exception e) {
      }
    }
}
