/*
 * Declares PerFrameProcessCallback as an interface with no methods.
 */
package com.meldavex.jet;

public interface PerFrameProcessCallback {
}
