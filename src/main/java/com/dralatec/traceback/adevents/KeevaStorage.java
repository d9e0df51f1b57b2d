package com.dralatec.traceback.adevents;

import com.dralatec.keeva.Keeva;
import com.dralatec.keeva.KeevaConfig;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;

public final class KeevaStorage {

	private Keeva keeva;

	/**
	 * Default constructor
	 */
	public KeevaStorage() {
	}

	/**
	 * Constructor
	 */
	public KeevaStorage(String key, String secret) {
		// Enable Keeva debug logging when SDK debug logging is on
		KeevaConfig.logDebug |= LogUtils.logDebug;
		keeva = new Keeva(TaskDispatcher.getInstance().getContext(), key, secret);
	}

	/**
	 * A standard count database query. Counts the number of values found for a
	 * non-encrypted query sent as argument.
	 * 
	 * @param query
	 *		the query
	 * @return number of values found for a non-encrypted query
	 */
	public int countQuery(String query) {
		return keeva.countForNonEncryptedQuery(query);
	}

	/**
	 * A standard insecure database call that receives a query (non-encrypted
	 * key) and returns a key-value map of requested query.
	 * 
	 * @param query
	 *		the query
	 * @return key-value map of found values
	 */
	public HashMap<String, String> getQueryResults(String query) {
		return keeva.getForNonEncryptedQuery(query);
	}

	/**
	 * A standard insecure database call that receives a query (non-encrypted
	 * key) and returns a key-value map of requested query. Returns only the
	 * first LIMIT values.
	 * 
	 * @param query
	 *		the query
	 * @return key-value map of found values (limited to LIMIT=40)
	 */
	@SuppressWarnings("unused")
	public HashMap<String, String> getLimitedQueryResults(String query) {
		return keeva.getForNonEncryptedQuery(query, 40);
	}

	/**
	 * Retrieves a value for a given key.
	 * 
	 * @param key
	 *		Non-encrypted key
	 * @return value
	 */
	public String getValue(String key) {
		return keeva.getForNonEncryptedKey(key);
	}

	/**
	 * Removes a value for a given key.
	 * 
	 * @param key
	 *		Non-encrypted key
	 */
	public void removeKey(String key) {
		keeva.removeForNonEncryptedKey(key);
	}

	/**
	 * Add a new value which is mapped to a key.
	 * 
	 * @param key
	 *		Non-encrypted key
	 * @param value
	 *		Value of the new item
	 */
	public void putValue(String key, String value) {
		keeva.putForNonEncryptedKey(key, value);
	}
}
