// Replacement for the maker's Keeva store (not served), written from its callers: a key-value store
// of its own in Android's SQLite, with plain keys and values encrypted (AES) with the store's secret.
package com.dralatec.keeva;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Keeva {
	private static final String TAG = "Keeva";
	private static final String TABLE = "entries";
	private static final String KEY_LIKE = "k LIKE ?";
	private static final int IV_SIZE = 16;

	private final SQLiteDatabase db;
	private final SecretKeySpec secretKey;

	public Keeva(Context context, String key, String secret) {
		db = context.openOrCreateDatabase("keeva_" + key + ".db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (k TEXT PRIMARY KEY, v BLOB NOT NULL)");
		try {
			secretKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
					.digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void putForNonEncryptedKey(String key, String value) {
		ContentValues row = new ContentValues();
		row.put("k", key);
		row.put("v", encrypt(value.getBytes(StandardCharsets.UTF_8)));
		db.insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
		if (KeevaConfig.logDebug) {
			Log.d(TAG, "put " + key);
		}
	}

	public String getForNonEncryptedKey(String key) {
		return select("k = ?", key, null).get(key);
	}

	public void removeForNonEncryptedKey(String key) {
		db.delete(TABLE, "k = ?", new String[] { key });
	}

	public int countForNonEncryptedQuery(String query) {
		return (int) DatabaseUtils.queryNumEntries(db, TABLE, KEY_LIKE, new String[] { likePattern(query) });
	}

	public HashMap<String, String> getForNonEncryptedQuery(String query) {
		return select(KEY_LIKE, likePattern(query), null);
	}

	public HashMap<String, String> getForNonEncryptedQuery(String query, int limit) {
		return select(KEY_LIKE, likePattern(query), String.valueOf(limit));
	}

	// A query is an SQL LIKE pattern over the keys; '*', the wildcard that the SDK's event cache
	// passes, stands for any characters as '%' does.
	private static String likePattern(String query) {
		return query.replace('*', '%');
	}

	private HashMap<String, String> select(String where, String arg, String limit) {
		HashMap<String, String> found = new HashMap<>();
		Cursor cursor = db.query(TABLE, new String[] { "k", "v" }, where, new String[] { arg }, null, null, "k", limit);
		try {
			while (cursor.moveToNext()) {
				found.put(cursor.getString(0), new String(decrypt(cursor.getBlob(1)), StandardCharsets.UTF_8));
			}
		} finally {
			cursor.close();
		}
		return found;
	}

	// The stored value is a random IV followed by the AES/CBC cipher text.
	private byte[] encrypt(byte[] plain) {
		try {
			byte[] iv = new byte[IV_SIZE];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(plain);
			byte[] stored = Arrays.copyOf(iv, IV_SIZE + encrypted.length);
			System.arraycopy(encrypted, 0, stored, IV_SIZE, encrypted.length);
			return stored;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] decrypt(byte[] stored) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(stored, 0, IV_SIZE));
			return cipher.doFinal(stored, IV_SIZE, stored.length - IV_SIZE);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
