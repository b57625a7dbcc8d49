/*
 * Subclass of SizedCache whose constructor always passes 10 to SizedCache.
 */
package com.google.android.gms.internal.base;

import unnamed.SizedCache;

public final class zaj extends SizedCache {
    public zaj() {
        super(10);
    }
}
