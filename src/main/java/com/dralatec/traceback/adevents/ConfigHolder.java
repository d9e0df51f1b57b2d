/*
 * Lazily created singleton that holds the client settings: prefix, endpoint, API key, version and
 * app id. Each is decoded once when the instance is built, and a token is set later by the caller.
 * decryptString unpacks each pair of ints into four chars, decrypts them with
 * BlowfishCipher.encrypt and a copy of cipherKeys, and keeps the first len chars.
 */
package com.dralatec.traceback.adevents;

import android.text.TextUtils;

public class ConfigHolder {

	private static int[] cipherKeys = {};

	private static ConfigHolder instance = null;

	private String prefix = decryptString(
			new int[] {}, 24)
			.intern();
	private String token = "";
	private String endpoint = decryptString(
			new int[] {}, 7).intern();

	private String apiKey = decryptString(
			new int[] {}, 15).intern();

	private String version = decryptString(
			new int[] {}, 10).intern();

	private String appId = decryptString(
			new int[] {}, 15).intern();

	public static ConfigHolder getInstance() {
		// Locking on the class makes sure that only one instance is created, even when several
		// threads call this first.
		synchronized(ConfigHolder.class) {
			if (instance == null)
				instance = new ConfigHolder();
		}
		return instance;
	}

	private ConfigHolder() {

	}

	public final void setToken(String token) {
		this.token = token;
	}

	public final boolean hasToken() {
		return !TextUtils.isEmpty(token);
	}

	public final String buildKey(String path) {
		// A null prefix or path becomes empty; the two are joined by a decoded one-char string.
		return (prefix != null ? prefix : "")
				+ decryptString(
				new int[] {}, 1)
						.intern() + (path != null ? path : "");
	}

	public final String getPrefix() {
		return prefix;
	}

	public final void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public final String getToken() {
		return token;
	}

	public final String getApiKey() {
		return apiKey;
	}

	public final String getVersion() {
		return version;
	}

	public final String getAppId() {
		return appId;
	}

	public final String getEndpoint() {
		return endpoint;
	}

	public final void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	private static String decryptString(int[] cipher, int len) {
		// encrypt reverses the key array while it runs, so each call works on its own copy rather
		// than the shared static array.
		int[] keys = cipherKeys.clone();
		// Every int gives two chars, so len may be at most twice cipher.length.
		char[] cleartext = new char[cipher.length << 1];
		char[] block = new char[4];
		// Ints are taken in pairs, so cipher needs an even length.
		for (int i = 0; i < cipher.length; i += 2) {
			block[0] = (char) (cipher[i] >>> Character.SIZE);
			block[1] = (char) cipher[i];
			block[2] = (char) (cipher[i + 1] >>> Character.SIZE);
			block[3] = (char) cipher[i + 1];
			BlowfishCipher.encrypt(block, keys);
			cleartext[i << 1] = block[0];
			cleartext[(i << 1) + 1] = block[1];
			cleartext[(i << 1) + 2] = block[2];
			cleartext[(i << 1) + 3] = block[3];
		}
		return new String(cleartext, 0, len);
	}
}
