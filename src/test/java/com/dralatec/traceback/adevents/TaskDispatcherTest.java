/*
 * Tests TaskDispatcher, the singleton that start sets up with the application. After start it
 * keeps the app as its context and opens a working storage. It also lets AdEventTracker pass ad
 * events from the local bus to the app's AdListener, and says whether a package is installed and
 * when. The singleton is shared by all tests, so each one calls start itself.
 */
package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEventConsts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskDispatcherTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final TaskDispatcher dispatcher = TaskDispatcher.getInstance();

	@Test
	public void startKeepsTheAppAndSetsItsPartsGoing() {
		dispatcher.start(app);

		assertSame(app, dispatcher.getContext());
		dispatcher.getStorage().putValue("started", "yes");
		assertEquals("yes", dispatcher.getStorage().getValue("started"));

		// An ad event on the bus reaches AdEventTracker, which tells the app's listener. The
		// listener ends the job there: sending the event needs its hidden name.
		dispatcher.getAdEventTracker().setListener(new AdListener() {
			@Override
			public void adDisplayed(String integration, Advertising.AdType adType) {
				// Throwing carries the integration and ad type out through the synchronous
				// broadcast, where assertThrows catches it.
				throw new UnsupportedOperationException(integration + " " + adType);
			}

			@Override
			public void adClosed(String integration, Advertising.AdType adType) {
			}
		});
		Intent adDisplayed = new Intent(LocalEventConsts.EVENT_AD_DISPLAYED)
				.putExtra(LocalEventConsts.EVENT_KEY_USER_INFO, "{\"integration\":\"net\",\"ad_type\":0}");
		UnsupportedOperationException told = assertThrows(UnsupportedOperationException.class,
				() -> LocalBroadcaster.getInstance(app).sendBroadcast(adDisplayed));
		// ad_type 0 in the user info is read as Advertising.AdType.BANNER.
		assertEquals("net BANNER", told.getMessage());
	}

	@Test
	public void anInstalledPackageIsAllowed_andItsDurationIsItsFirstInstallTime() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.ads.game";
		installed.firstInstallTime = 1234L;
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = installed.packageName;
		// The shadow package manager makes the package visible to the app before the dispatcher
		// starts.
		shadowOf(app.getPackageManager()).installPackage(installed);
		dispatcher.start(app);

		assertTrue(dispatcher.isInstalled("com.ads.game"));
		assertEquals(1234L, dispatcher.getFirstInstallTime("com.ads.game"));
		assertFalse(dispatcher.isInstalled("com.ads.missing"));
		// A package that is not installed gives 0 rather than an error.
		assertEquals(0L, dispatcher.getFirstInstallTime("com.ads.missing"));
	}
}
