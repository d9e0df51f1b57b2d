package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegatingWebViewClientTest {

	@Test
	public void handsEachCallbackToTheAppsClientAndAnswersAsItDoes_orAsWebViewClientWithoutOne() {
		WebView view = new WebView(RuntimeEnvironment.getApplication());
		WebResourceResponse response = new WebResourceResponse("text/plain", "UTF-8", null);
		List<String> calls = new ArrayList<>();
		DelegatingWebViewClient delegating = new DelegatingWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				calls.add("override " + url);
				return true;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
				calls.add("intercept " + url);
				return response;
			}

			@Override
			public void onPageFinished(WebView webView, String url) {
				calls.add("finished " + url);
			}
		});

		assertTrue(delegating.shouldOverrideUrlLoading(view, "https://a"));
		assertSame(response, delegating.shouldInterceptRequest(view, "https://b"));
		delegating.onPageFinished(view, "https://c");
		assertEquals(List.of("override https://a", "intercept https://b", "finished https://c"), calls);

		DelegatingWebViewClient alone = new DelegatingWebViewClient(null);
		assertFalse(alone.shouldOverrideUrlLoading(view, "https://a"));
		assertNull(alone.shouldInterceptRequest(view, "https://b"));
	}
}
