/*
 * Empty implementation of the view's window surface factory interface, declaring no members.
 */
package com.meldavex.jet;

public final class WindowSurfaceFactory implements CustomGLSurfaceView.EGLWindowSurfaceFactory {}
