/*
 * Checks that the game's Adjust hooks hand deep links to the Adjust SDK, both from launch and from
 * new intents. It also checks that an install referrer reaches Adjust and Singular's receiver.
 * Adjust runs with verbose logging, so each URL or referrer it parses is logged under its tag. The
 * tests poll Robolectric's captured log until that line appears.
 */
package com.norrorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.norrorex.adjust.AdjustProxy;
import com.unity3d.player.UnityPlayer;

import net.singular.sdk.InstallReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdjustHooksTest {

	@Before
	public void startAdjustAsTheGameDoes() {
		// a device grants this normal permission of the manifest at install
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		// Adjust rejects an app token that is not 12 characters long, so the token here has that
		// length.
		AdjustConfig config = new AdjustConfig(RuntimeEnvironment.getApplication(), "abcdefghijkl",
				AdjustConfig.ENVIRONMENT_SANDBOX);
		config.setLogLevel(LogLevel.VERBOSE);
		Adjust.onCreate(config);
	}

	@Test
	public void launchDeepLinkReachesAdjust_andALaunchWithoutOneHandsOnNothing() throws Exception {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The hook takes the launch intent from UnityPlayer.currentActivity; this first activity
		// was started without data, so it has no deep link to pass.
		AdjustProxy.onCreate(null);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("slots://open?adjust_tracker=launch"))).setup().get();
		AdjustProxy.onCreate(null);

		// Adjust handles both in order: once the second is logged, the first is done
		awaitAdjustLog("Url to parse (slots://open?adjust_tracker=launch)");
		// Only one parse line in all means the plain launch handed Adjust nothing.
		assertEquals(1, adjustLogsContaining("Url to parse"));
	}

	@Test
	public void newIntentDeepLinkReachesAdjust() throws Exception {
		AdjustProxy.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("slots://promo?adjust_tracker=new")));

		awaitAdjustLog("Url to parse (slots://promo?adjust_tracker=new)");
	}

	@Test
	public void installReferrerBroadcastReachesAdjustAndSingular() throws Exception {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=ads&adjust_reftag=r1"));
		// Robolectric delivers the broadcast to receivers only when the main looper runs its
		// queue.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("utm_source=ads&adjust_reftag=r1", InstallReceiver.referrer);
		awaitAdjustLog("Referrer to parse (utm_source=ads&adjust_reftag=r1)");
	}

	private static long adjustLogsContaining(String text) {
		return ShadowLog.getLogsForTag("Adjust").stream().filter(log -> log.msg.contains(text)).count();
	}

	// Adjust works on its own thread
	private static void awaitAdjustLog(String text) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, then asserts once more so a line
		// that never came fails the test.
		for (int i = 0; i < 100 && adjustLogsContaining(text) == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue("Adjust logged " + text, adjustLogsContaining(text) > 0);
	}
}
