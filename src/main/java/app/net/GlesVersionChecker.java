/*
 * Lazily reads the device's OpenGL ES version once to decide GLES2 support, and serves as the
 * monitor that GL threads signal when they exit.
 */
package app.net;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;

import com.meldavex.jet.GLThread;
import com.meldavex.jet.PlatformUtility;

public final class GlesVersionChecker {
    /**
     * reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is 2.0; 3.x values
     * also pass.
     */
    private static final int GLES2_MIN_VERSION = 131072;

    public boolean glesChecked;
    public int glesVersion;
    public boolean isGles2;
    public GLThread current;

    public final void checkGlesVersion() {
        if (!glesChecked) {
            // The system property ro.opengles.version, which Java's own properties never hold, as
            // the activity manager reads it; an undefined one gives version 0 and no GLES2.
            ConfigurationInfo ver = ((ActivityManager) PlatformUtility.context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
            if (ver.reqGlEsVersion != ConfigurationInfo.GL_ES_VERSION_UNDEFINED) {
                glesVersion = ver.reqGlEsVersion;
            } else {
                glesVersion = 0; // set dummy
            }

            if (glesVersion >= GLES2_MIN_VERSION) {
                isGles2 = true;
            }
            glesChecked = true;
        }
    }

    /**
     * Synchronized so that the unsynchronized lazy check runs under this object's monitor.
     */
    public final synchronized boolean isGlesUnsupported() {
        checkGlesVersion();
        return !isGles2;
    }

    /**
     * Marks the thread exited, clears it as current if it was current, and wakes every thread
     * waiting on this object.
     */
    public final synchronized void complete(GLThread glThread) {
        glThread.exited = true;

        if (current == glThread) {
            current = null;
        }

        notifyAll();
    }
}
