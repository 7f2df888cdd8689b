package com.valreVel.media;

import unnamed.Log;

/**
 * Native ALAC decoder. nativeDecode returns decoded frames, or zero or less on error.
 */
public final class ALACDecoder {
    static {
        try {
            System.loadLibrary("ksjni");
        } catch (UnsatisfiedLinkError e) {
            // The failure is only logged, so later native calls throw UnsatisfiedLinkError.
            Log.error("ALACDecoder", "error loading native ksjni library", e);
        }
    }

    private long mNativeHandle;

    public final native int nativeDecode(byte src[], int size, byte dst[]);
}
