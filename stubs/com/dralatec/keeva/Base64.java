// Replacement for the maker's Keeva store (not served): Base64, handed on to android.util.Base64.
package com.dralatec.keeva;

public final class Base64 {
	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
