package jp.co.meldavex.BLUE;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioSystem;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.meldavex.jet.PlatformUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Device facts MainActivity hands to the engine beyond LaunchTest's, the network callback and the secure-device check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceFactsTest.AudioOutput.class)
public class DeviceFactsTest {
    /** The device's primary audio output, which Robolectric leaves at 0. */
    @Implements(AudioSystem.class)
    public static class AudioOutput extends ShadowAudioSystem {
        /**
         * The launch test expects cppGetDefaultSampleRate to return exactly this value, so the two
         * must change together.
         */
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return 48000;
        }

        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return 192;
        }
    }

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Launcher.start(MainActivity.class).get();
    }

    @Test(timeout = 60000)
    public void launchHandsAdvertisingIdCpuAudioAndBatteryChanges() throws Exception {
        // The advertising ID may arrive from another thread, so this polls up to 250 times 20 ms,
        // 5 s in all, before checking.
        for (int i = 0; i < 250 && EngineLog.calls("nativeSetAdvertisingID").isEmpty(); i++) Thread.sleep(20);
        String id = activity.getSharedPreferences("advertising_id", Context.MODE_PRIVATE).getString("id", null);
        assertEquals(List.of("nativeSetAdvertisingID " + id), EngineLog.calls("nativeSetAdvertisingID"));

        // The expected count is entries named cpu plus digits, or 1 when the directory cannot be
        // listed; in setCPUInfo, token 1 is GHz and token 2 the count.
        File[] cores = new File("/sys/devices/system/cpu/").listFiles((dir, name) -> name.matches("cpu[0-9]+"));
        String[] cpu = EngineLog.calls("setCPUInfo").get(0).split(" ");
        assertEquals(cores == null ? 1 : cores.length, Integer.parseInt(cpu[2]));
        File freq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // cpuinfo_max_freq holds kHz, so dividing by one million gives GHz, e.g. 2400000 becomes
        // 2.4; an unreadable file means 0 is expected.
        float ghz = freq.canRead() ? Integer.parseInt(new String(Files.readAllBytes(freq.toPath())).trim()) / 1E06F : 0;
        assertEquals(ghz, Float.parseFloat(cpu[1]), 1E-4);

        assertEquals(48000, PlatformUtility.cppGetDefaultSampleRate());
        assertEquals(192, PlatformUtility.cppGetDefaultFramesPerBurst());

        // Status 3 at level 30 of 100 is expected as false with 0.3, and status 5 at 100 of 100 as
        // true with 1, the level divided by the scale.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("status", 3).putExtra("level", 30).putExtra("scale", 100));
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("status", 5).putExtra("level", 100).putExtra("scale", 100));
        // Broadcast delivery runs on the main looper, so it must be idled before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> battery = EngineLog.calls("setBatteryStatus");
        // Only the last two lines are compared, since the launch already logged the sticky battery
        // state.
        assertEquals(List.of("setBatteryStatus false 0.3", "setBatteryStatus true 1"),
                battery.subList(battery.size() - 2, battery.size()));
    }

    @Test(timeout = 60000)
    public void networkCallbackReportsLineTypeAndFirstIPv4() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkChangeCallback callback = null;
        for (ConnectivityManager.NetworkCallback c : shadowOf(manager).getNetworkCallbacks()) {
            if (c instanceof NetworkChangeCallback) callback = (NetworkChangeCallback) c;
        }
        // The expected list gives Wi-Fi 1, cellular 2, and 1 again when cellular and Wi-Fi are
        // both present; six events yield four lines, so not every event logs a call.
        int[][] transports = {{NetworkCapabilities.TRANSPORT_WIFI}, {NetworkCapabilities.TRANSPORT_CELLULAR},
                {NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI},
                {NetworkCapabilities.TRANSPORT_ETHERNET}};
        for (int i = 0; i < transports.length; i++) {
            Network network = ShadowNetwork.newInstance(i + 1);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            for (int transport : transports[i]) shadowOf(capabilities).addTransportType(transport);
            shadowOf(manager).setNetworkCapabilities(network, capabilities);
            callback.onAvailable(network);
        }
        Network network = ShadowNetwork.newInstance(9);
        callback.onAvailable(network);
        callback.onLost(network);
        assertEquals(List.of("nativeSetConnectingLineType 1", "nativeSetConnectingLineType 2",
                "nativeSetConnectingLineType 1", "nativeSetConnectingLineType 0"),
                EngineLog.calls("nativeSetConnectingLineType"));

        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("fe80::1"), 64));
        callback.onLinkPropertiesChanged(network, link);
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("192.168.1.5"), 24));
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("10.0.0.2"), 8));
        callback.onLinkPropertiesChanged(network, link);
        assertEquals(List.of("nativeSetLocalIPAddress 127.0.0.1", "nativeSetLocalIPAddress 192.168.1.5"),
                EngineLog.calls("nativeSetLocalIPAddress"));
    }

    @Test(timeout = 60000)
    public void secureDeviceFailsOnTestKeysOrARootManager() {
        // Default build tags pass; a test-keys tag anywhere in the comma list fails; plain
        // release-keys passes again; then the installed package below fails it despite
        // release-keys.
        assertTrue(MainActivity.cppValidateSecureDevice());
        ShadowBuild.setTags("release-keys,test-keys");
        assertFalse(MainActivity.cppValidateSecureDevice());
        ShadowBuild.setTags("release-keys");
        assertTrue(MainActivity.cppValidateSecureDevice());
        PackageInfo root = new PackageInfo();
        root.packageName = "eu.chainfire.supersu";
        shadowOf(activity.getPackageManager()).installPackage(root);
        assertFalse(MainActivity.cppValidateSecureDevice());
    }
}
