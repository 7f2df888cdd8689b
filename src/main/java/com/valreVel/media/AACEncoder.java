package com.valreVel.media;

/**
 * Native AAC encoder of ksjni. Only the AAC branch of the recorder calls it, which never runs, and
 * the stand-in library has no AAC code.
 */
public final class AACEncoder {
    public final native int nativeGetOutputBufferSize();
    public final native int nativeEncode(byte src[], int size, byte dst[]);
    public final native void nativeReset();
}
