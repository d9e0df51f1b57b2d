/*
 * Checks that DelegatingWebViewClient passes each WebView callback on to the app's own
 * WebViewClient and returns that client's answer. With no app client, it answers as a plain
 * WebViewClient does. The second test covers callbacks that carry a handler or messages. Plain
 * WebViewClient cancels the handler or sends dontResend by default, so the test records any cancel
 * and checks that no resubmission message was sent. Calls go into a shared list, so both reach and
 * order are checked.
 */
package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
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
		// A null stream is enough: the response is only compared by identity, to show the app
		// client's own object comes back unchanged.
		WebResourceResponse response = new WebResourceResponse("text/plain", "UTF-8", null);
		List<String> calls = new ArrayList<>();
		// The app client overrides the String-URL forms of the callbacks, so the calls below must
		// reach those overloads.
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
		// One entry per call, in call order: each callback reached the app client exactly once.
		assertEquals(List.of("override https://a", "intercept https://b", "finished https://c"), calls);

		// With a null app client the answers are WebViewClient's defaults: false, leaving the load
		// to the WebView, and null, letting the request go to the network.
		DelegatingWebViewClient alone = new DelegatingWebViewClient(null);
		assertFalse(alone.shouldOverrideUrlLoading(view, "https://a"));
		assertNull(alone.shouldInterceptRequest(view, "https://b"));
	}

	@Test
	public void leavesTheAppsClientToAnswerHandlersAndRequests_withoutCancellingThem() {
		WebView view = new WebView(RuntimeEnvironment.getApplication());
		List<String> calls = new ArrayList<>();
		DelegatingWebViewClient delegating = new DelegatingWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
				calls.add("override " + request.getUrl());
				return true;
			}

			@Override
			public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
				calls.add("asks about the certificate");
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
				calls.add("asks for a password");
			}

			@Override
			public void onReceivedClientCertRequest(WebView webView, ClientCertRequest request) {
				calls.add("asks for a certificate");
			}

			@Override
			public void onFormResubmission(WebView webView, Message dontResend, Message resend) {
				calls.add("asks about resending");
			}
		});
		// Messages are obtained from a main-looper handler but never sent, so hasMessages tells
		// whether anything sent one.
		Handler handler = new Handler(Looper.getMainLooper());

		assertTrue(delegating.shouldOverrideUrlLoading(view, request("https://d")));
		delegating.onReceivedSslError(view, new SslErrorHandler() {
			@Override
			public void cancel() {
				calls.add("certificate error cancelled");
			}
		}, null);
		delegating.onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
			@Override
			public void cancel() {
				calls.add("password cancelled");
			}
		}, "host", "realm");
		delegating.onReceivedClientCertRequest(view, new ClientCertRequest() {
			public String[] getKeyTypes() { return null; }
			public Principal[] getPrincipals() { return null; }
			public String getHost() { return "host"; }
			public int getPort() { return 443; }
			public void proceed(PrivateKey privateKey, X509Certificate[] chain) { }
			public void ignore() { }
			public void cancel() { calls.add("certificate request cancelled"); }
		});
		delegating.onFormResubmission(view, handler.obtainMessage(1), handler.obtainMessage(2));

		// No cancel entry appears: the delegate neither cancels the handlers itself nor lets
		// WebViewClient's defaults run.
		assertEquals(List.of("override https://d", "asks about the certificate", "asks for a password",
				"asks for a certificate", "asks about resending"), calls);
		// Message 1 is dontResend; WebViewClient's default onFormResubmission would send it, so it
		// must not be queued.
		assertFalse(handler.hasMessages(1));
	}

	/**
	 * Builds a request whose every method returns the parsed Uri, so only getUrl is usable; a
	 * method with another return type would fail its cast.
	 */
	static WebResourceRequest request(String url) {
		return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
				new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
	}
}
