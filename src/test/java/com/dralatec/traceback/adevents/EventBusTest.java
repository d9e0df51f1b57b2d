/*
 * Tests the local event bus. Receivers registered through DeviceInfoCollector get each broadcast
 * of their action at once and in registration order. The user info extra arrives parsed as JSON,
 * and objects are looked up by the uuids that storeEventObject returned. A delivered object is
 * then released, so it reaches its receivers only once. The second test checks that ViewFinder
 * finds a view by id and, failing that, by tag.
 */
package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralatec.traceback.LocalEventConsts;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

	@Test
	public void aBroadcastReachesTheReceiversOfItsAction_withItsJsonAndObject_thenReleasesTheObject() {
		Context app = RuntimeEnvironment.getApplication();
		List<String> heard = new ArrayList<>();
		DeviceInfoCollector.registerEventReceiver(app, "bus.a",
				(info, objects) -> heard.add("first " + info.optString("k") + " " + objects[0]));
		DeviceInfoCollector.registerEventReceiver(app, "bus.a",
				(info, objects) -> heard.add("second " + info.optString("k") + " " + objects[0]));
		// Registered on another action, so it must never hear bus.a.
		DeviceInfoCollector.registerEventReceiver(app, "bus.b", (info, objects) -> heard.add("other"));

		// The object extra key is the uuid key with the object's index appended, 0 for the first;
		// its value is the uuid that storeEventObject returns.
		Intent intent = new Intent("bus.a")
				.putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, "{\"k\":\"v\"}")
				.putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + 0, DeviceInfoCollector.storeEventObject("thing", "bus.a"));
		LocalBroadcaster.getInstance(app).sendBroadcast(intent);
		assertEquals(List.of("first v thing", "second v thing"), heard);

		heard.clear();
		LocalBroadcaster.getInstance(app).sendBroadcast(intent);
		// Sending the same intent again finds its object already released, so receivers get null
		// while the JSON still parses.
		assertEquals(List.of("first v null", "second v null"), heard);

		heard.clear();
		Intent one = new Intent("bus.a").putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + 0, DeviceInfoCollector.storeEventObject("one", "bus.a"));
		Intent two = new Intent("bus.a").putExtra(LocalEventConsts.EVENT_KEY_OBJECT_UUID + 0, DeviceInfoCollector.storeEventObject("two", "bus.a"));
		LocalBroadcaster.getInstance(app).sendBroadcast(one);
		LocalBroadcaster.getInstance(app).sendBroadcast(two);
		// These intents carry no user info, so optString gives an empty string and each entry has
		// two spaces; each intent gets its own object.
		assertEquals(List.of("first  one", "second  one", "first  two", "second  two"), heard);
	}

	@Test
	public void findsAWebViewById_elseByTag() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout layout = new LinearLayout(activity);
		WebView byId = new WebView(activity);
		byId.setId(7);
		WebView byTag = new WebView(activity);
		byTag.setTag("ad");
		TextView text = new TextView(activity);
		text.setId(9);
		layout.addView(byId);
		layout.addView(byTag);
		layout.addView(text);
		activity.setContentView(layout);

		assertSame(byId, ViewFinder.findView(activity, WebView.class, 7, "ad"));
		// Id 9 belongs to the TextView, not a WebView, so the search falls back to the tag and
		// finds byTag.
		assertSame(byTag, ViewFinder.findView(activity, WebView.class, 9, "ad"));
		assertNull(ViewFinder.findView(activity, WebView.class, 8, "none"));
	}
}
