/*
 * Implements the view's context factory interface and keeps the view it serves.
 */
package com.meldavex.jet;

public final class GLContextFactory implements CustomGLSurfaceView.EGLContextFactory {
  public final CustomGLSurfaceView view;

  public GLContextFactory(CustomGLSurfaceView view) {
    this.view = view;
  }
}
