/*
 * Loads the native speex library when the class initializes; stream decoding into an AudioTrack
 * happens natively.
 */
package com.fenlerel.msdict;

import android.media.AudioTrack;

import java.io.InputStream;

public class SpeexUtils {

	static {
		System.loadLibrary("speex");
	}

	public static native AudioTrack createAudioTrack(InputStream source);
}
