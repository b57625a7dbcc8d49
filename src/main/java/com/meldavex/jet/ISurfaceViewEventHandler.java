package com.meldavex.jet;

/**
 * Marks a view that draws the game and takes its touch input; nothing calls a member of it.
 */
public interface ISurfaceViewEventHandler {
}
