package com.valreVel.util;

import unnamed.Log;

/**
 * Holds only a native handle. A failed library load is logged, not thrown.
 */
public final class Salut {
    static {
        try {
            System.loadLibrary("ksjni");
        } catch (UnsatisfiedLinkError e) {
            Log.error("Salut", "error loading native ksjni library", e);
        }
    }
    private long mNativeHandle;
}
