/*
 * Exercises DeviceInfoCollector's static helpers: JSON copy and merge, reading a URL's query value
 * and host, and finding a class's field by type or a static string field's value by regular
 * expression.
 */
package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoCollectorTest {

	/**
	 * Fixture whose fields are only read by reflection: a List field for the type search and a
	 * static string for the pattern search.
	 */
	@SuppressWarnings("unused")
	private static final class Integration {
		private static String key = "adnet-42";
		private int count;
		private List<String> ads;
	}

	@Test
	public void copiesAndMergesJson_readsUrls_andFindsFields() throws Exception {
		JSONObject original = new JSONObject().put("a", 1);
		JSONObject copy = DeviceInfoCollector.copyJson(original).put("b", 2);
		assertFalse(original.has("b"));
		// For a key in both objects the second object's value wins: a becomes 3, not 1.
		assertEquals(3, DeviceInfoCollector.mergeJson(copy, new JSONObject().put("a", 3)).getInt("a"));

		assertEquals("42", DeviceInfoCollector.getUrlQueryValue("https://ads.example/c?id=42&x=1", "id"));
		assertNull(DeviceInfoCollector.getUrlQueryValue("https://ads.example/c?x=1", "id"));
		assertEquals("ads.example", DeviceInfoCollector.getHost("https://ads.example/c?id=42"));

		assertEquals("ads", DeviceInfoCollector.findFieldByModifiers(Integration.class, Collection.class, false, 0, 0).getName());
		// With the flag true the List field no longer matches Collection, so nothing is found.
		assertNull(DeviceInfoCollector.findFieldByModifiers(Integration.class, Collection.class, true, 0, 0));
		assertEquals("adnet-42", DeviceInfoCollector.findStringFieldValue(Integration.class, "adnet-\\d+"));
	}
}
