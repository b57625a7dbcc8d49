package jp.co.meldavex.BLUE;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test(timeout = 60000)
    public void createHandsDeviceFactsToEngineAndDestroyReturns() {
        ActivityController<MainActivity> controller = Launcher.start(MainActivity.class);

        for (String method : new String[] {"nativeSetFilesDirectory", "nativeSetLocaleCodes", "nativeSetPackageKind",
                "nativeSetup", "setDispDpi", "nativeSetOSMemoryInfo", "setActivity"}) {
            assertFalse(method, EngineLog.calls(method).isEmpty());
        }
        // The first battery line mirrors Launcher's sticky intent: status 2, level 80 of scale
        // 100.
        assertEquals("setBatteryStatus true 0.8", EngineLog.calls("setBatteryStatus").get(0));
        assertEquals("nativeSetPackageKind 0", EngineLog.calls("nativeSetPackageKind").get(0));

        controller.pause().stop().destroy();
        assertEquals(1, EngineLog.calls("nativeRelease").size());
    }

    @Test(timeout = 60000)
    public void chineseOfChinaWithoutScriptIsSentAsSimplified() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("zh", "CN"));
        try {
            Launcher.start(MainActivity.class).pause().stop().destroy();
            assertEquals(List.of("nativeSetLocaleCodes CN zh_cn"), EngineLog.calls("nativeSetLocaleCodes"));
        } finally {
            // The default locale is JVM-wide, so it is restored even when the test fails.
            Locale.setDefault(locale);
        }
    }
}
