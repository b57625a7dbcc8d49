package app.net;

import com.meldavex.jet.GLThread;

public final class GlesVersionChecker {
    /**
     * 131072 is 2 << 16, major version 2 in the upper 16 bits.
     */
    private static final int GLES2_MIN_VERSION = 131072;

    public boolean glesChecked;
    public int glesVersion;
    public boolean isGles2;
    public GLThread current;

    public final void checkGlesVersion() {
        if (!glesChecked) {
            String ver = System.getProperty("ro.opengles.version");
            // A missing property gives version 0 and no GLES2; a non-numeric value throws
            // NumberFormatException.
            if (ver != null) {
                glesVersion = Integer.parseInt(ver);
            } else {
                glesVersion = 0; // set dummy
            }

            if (glesVersion >= GLES2_MIN_VERSION) {
                isGles2 = true;
            }
            glesChecked = true;
        }
    }

    public final synchronized boolean isGlesUnsupported() {
        checkGlesVersion();
        return !isGles2;
    }

    public final synchronized void complete(GLThread glThread) {
        glThread.getId();
        glThread.exited = true;

        if (current == glThread) {
            current = null;
        }

        // Wakes threads waiting on this monitor after the thread is marked exited.
        notifyAll();
    }
}
