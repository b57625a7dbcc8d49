/*
 * Holds the EGL10 interface and default display that initialize obtains, and checkInitialized
 * guards later use of them. initialize throws a RuntimeException when the display cannot be
 * obtained or initialized.
 */
package com.meldavex.jet;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public final class EglHelper {
  public EGL10 egl;
  public EGLDisplay eglDisplay;

  /**
   * Returns true only when both egl and eglDisplay are set, and throws otherwise, so it never
   * returns false.
   */
  public final boolean checkInitialized() {
    if (egl == null) {
      throw new RuntimeException("egl not initialized");
    } else if (eglDisplay != null) {
      return true;
    } else {
      throw new RuntimeException("eglDisplay not initialized");
    }
  }

  public final void initialize() {
    EGL10 egl = (EGL10)EGLContext.getEGL();
    this.egl = egl;

    EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    this.eglDisplay = eglDisplay;
    if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
      throw new RuntimeException("eglGetDisplay failed");
    }

    // eglInitialize fills this two-slot array with the major and minor EGL version.
    int[] version = new int[2];

    if (egl.eglInitialize(eglDisplay, version) == false) {
      throw new RuntimeException("eglInitialize failed");
    }
    throw null;
  }
}
