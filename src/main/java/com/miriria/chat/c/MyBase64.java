/*
 * Decodes a Base64 char array into a string in the platform default charset.
 */
package com.miriria.chat.c;

import android.util.Base64;

public class MyBase64 {
	public static String decode(char[] message) {
		String text = new String(message);
		return new String(Base64.decode(text, Base64.NO_WRAP));
	}

}
