package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.LocalEventConsts;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTrackerTest {

	@Test
	public void reportsTheWebViewsLoadsThatNoIgnoreRuleExcludes_andGivesItsClientBackOnDetach() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WebView webView = new WebView(activity);
		WebViewClient appClient = new WebViewClient();
		webView.setWebViewClient(appClient);
		activity.setContentView(webView);
		Application app = RuntimeEnvironment.getApplication();
		TaskDispatcher.getInstance().start(app);
		List<String> clicks = new ArrayList<>();
		DeviceInfoCollector.registerEventReceiver(app, "ad.click", (info, objects) ->
				clicks.add(info.optString(LocalEventConsts.EVENT_KEY_CLICK_URL) + (objects[0] == activity ? " in the activity" : "")));
		AdActivityTracker tracker = new AdActivityTracker("ad.show", "ad.click", false, List.of("about:"), List.of(".png"), false);

		tracker.onWebViewAttached(webView);
		shadowOf(Looper.getMainLooper()).idle();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.shouldOverrideUrlLoading(webView, DelegatingWebViewClientTest.request("https://ads.example/click?id=1"));
		client.shouldOverrideUrlLoading(webView, DelegatingWebViewClientTest.request("about:blank"));
		client.shouldOverrideUrlLoading(webView, DelegatingWebViewClientTest.request("https://ads.example/banner.png"));
		assertEquals(List.of("https://ads.example/click?id=1 in the activity"), clicks);

		tracker.onWebViewDetached(webView);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(appClient, shadowOf(webView).getWebViewClient());
	}
}
