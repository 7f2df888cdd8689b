package com.valreVel.media;

import unnamed.Log;

/**
 * Native AAC encoder. Only the AAC branch of the recorder calls it.
 */
public final class AACEncoder {
    static {
        try {
            System.loadLibrary("ksjni");
        } catch (UnsatisfiedLinkError e) {
            Log.error("AACEncoder", "error loading native ksjni library", e);
        }
    }

    private long mNativeHandle;

    public final native int nativeGetOutputBufferSize();
    public final native int nativeEncode(byte src[], int size, byte dst[]);
    public final native void nativeReset();
}
