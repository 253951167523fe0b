package com.bellalix.data;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The Base64 codec of the server protocol, handed on to android.util.Base64.
 */
public class AnotherBase64 {

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public static String encode(String text) {
		// NO_WRAP leaves out line breaks, so the result is a single line.
		return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
	}

	/** Throws IllegalArgumentException on text that is not Base64. */
	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}

	public static boolean isBase64(String text) {
		// Only the standard alphabet, at most two '=' pads and a length that is a multiple of four
		// pass.
		return text.length() % 4 == 0 && text.matches("[A-Za-z0-9+/]*={0,2}");
	}
}
