/*
 * Tests KeevaStorage, a named key-value store with a secret: put, get, remove, and LIKE-style
 * prefix queries that count matches, list them all, or list at most 40.
 */
package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeevaStorageTest {

	/**
	 * Each test starts the dispatcher with the application first; the storages are built without a
	 * context of their own.
	 */
	@Before
	public void startTheSdk() {
		TaskDispatcher.getInstance().start(RuntimeEnvironment.getApplication());
	}

	@Test
	public void keepsValuesListsThemByPrefixAndRemovesThem() {
		KeevaStorage storage = new KeevaStorage("ads", "secret");
		storage.putValue("click_a", "1");
		storage.putValue("click_b", "2");
		storage.putValue("view_a", "3");

		assertEquals("2", storage.getValue("click_b"));
		assertEquals(2, storage.countQuery("click%"));
		assertEquals(Map.of("click_a", "1", "click_b", "2"), storage.getQueryResults("click%"));
		storage.removeKey("click_a");
		assertNull(storage.getValue("click_a"));
		// A fresh instance with the same name and secret reads what the first one wrote, so values
		// outlive the object.
		assertEquals("3", new KeevaStorage("ads", "secret").getValue("view_a"));
	}

	@Test
	public void queriesAreLikePatterns_andALimitedListingStopsAt40() {
		KeevaStorage storage = new KeevaStorage("rules", "secret");
		for (int i = 0; i < 45; i++) {
			storage.putValue("event" + i, "v" + i);
		}
		storage.putValue("other", "o");

		// A pattern without a wildcard matches just the one equal key.
		assertEquals(1, storage.countQuery("other"));
		assertEquals(45, storage.countQuery("event%"));
		// the event cache ends its prefix with '*'
		assertEquals(45, storage.getQueryResults("event*").size());
		assertEquals(40, storage.getLimitedQueryResults("event%").size());
	}
}
