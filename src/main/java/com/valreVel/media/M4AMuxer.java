package com.valreVel.media;

import java.io.UnsupportedEncodingException;

import unnamed.Log;

public final class M4AMuxer {
	static {
		try {
			System.loadLibrary("ksjni");
		} catch (UnsatisfiedLinkError e) {
			Log.error("M4AMuxer", "error loading native ksjni library", e);
		}
	}

	public static final int CODEC_AAC;
	public static final int CODEC_ALAC;

	public static final int TAG_NAME;
	public static final int TAG_ARTIST;
	public static final int TAG_ALBUM;
	public static final int TAG_GENRE;
	public static final int TAG_COVER;

	private long mNativeHandle = 0;

	/**
	 * Packs four byte values big-endian into one int, e.g. 'a','l','a','c' gives 0x616C6163. Each
	 * argument must be 0..255 or the bytes overlap.
	 */
	private static int fourCc(int a, int b, int c, int d)
	{
		return (a << 24) | (b << 16) | (c << 8) | d;
	}

	static {
		CODEC_AAC = fourCc('m', 'p', '4', 'a');
		CODEC_ALAC = fourCc('a', 'l', 'a', 'c');

		// A leading 0xa9 lands in the sign bit, so these tag ids are negative ints.
		TAG_NAME = fourCc(0xa9, 'n', 'a', 'm');
		TAG_ARTIST = fourCc(0xa9, 'A', 'R', 'T');
		TAG_ALBUM = fourCc(0xa9, 'a', 'l', 'b');
		TAG_GENRE = fourCc(0xa9, 'g', 'e', 'n');
		TAG_COVER = fourCc('c', 'o', 'v', 'r');
	}

	public final native void nativeCreate();
	public final native boolean nativeOpen(String name, int formatType, int sampleRate);
	public final native boolean nativeSetDecoderSpecificInfo(byte[] data);
	public final native void nativeSetFixedFrameDuration(int duration);
	public final native void nativeSetPrimingMode(int primingMode);
	public final native void nativeSetPriming(int encoderDelay, int paddingSamples);
	public final native boolean nativeSetTag(int tagId, int tagType, byte[] tagData, int tagDataLen);
	public final native boolean nativeSetGenreTag(int tagValue);
	public final native boolean nativeBeginWrite();
	public final native boolean nativeWriteSamples(byte[] samples, int sampleSize, int sampleDuration);
	public final native boolean nativeClose(boolean byPassError);


	/**
	 * Native state is created here, before any other native call.
	 */
	public M4AMuxer() {
		nativeCreate();
	}

	public final boolean setTag(int tagId, int tagType, byte[] tagData) {
		// tagData must be non-null, and the whole array length is passed.
		return nativeSetTag(tagId, tagType, tagData, tagData.length);
	}

	public final boolean setStringTag(int tagId, String tagValue){
		try {
			// Type 1 marks UTF-8 text. Cover art uses image types instead.
			return setTag(tagId, 1, tagValue.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Should not happen
		}
		// Reached only if UTF-8 is unsupported, which the Java platform requires.
		return false;
	}
}
