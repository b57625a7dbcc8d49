package com.meldavex.jet;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;

public abstract class BaseConfigChooser implements CustomGLSurfaceView.EGLConfigChooser {
  public final CustomGLSurfaceView view;
  public int[] configSpec;

  public BaseConfigChooser(CustomGLSurfaceView view, int[] configSpec) {
    this.view = view;
    this.configSpec = configSpec;
    // Client version 2 keeps a spec two entries longer: a 5-entry spec gives 7, with indexes 4 to
    // 6 set here.
    if (view.eglContextClientVersion == 2) {
      int len = configSpec.length;
      int[] newConfigSpec = new int[len + 2];
      System.arraycopy(configSpec, 0, newConfigSpec, 0, len - 1);
      newConfigSpec[len - 1] = EGL10.EGL_RENDERABLE_TYPE;
      newConfigSpec[len] = EGL14.EGL_OPENGL_ES2_BIT;
      newConfigSpec[len + 1] = EGL10.EGL_NONE;
      this.configSpec = newConfigSpec;
    }
  }
}
