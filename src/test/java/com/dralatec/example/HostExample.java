package com.dralatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.dralatec.traceback.adevents.TaskDispatcher;
import com.dralatec.traceback.adevents.ViewFinder;
import com.norrorex.adjust.AdjustProxy;
import com.unity3d.player.UnityPlayer;

import net.singular.sdk.InstallReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host app's part, with Robolectric as the device: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		AdjustConfig config = new AdjustConfig(app, "abcdefghijkl", AdjustConfig.ENVIRONMENT_SANDBOX);
		config.setLogLevel(LogLevel.VERBOSE);
		Adjust.onCreate(config);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("slots://open?adjust_tracker=example"))).setup().get();

		TaskDispatcher.getInstance().start(UnityPlayer.currentActivity);
		AdjustProxy.onCreate(null);
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000); // Adjust works on its own thread

		System.out.println("SDK context: " + TaskDispatcher.getInstance().getContext());
		System.out.println("current activity: " + ViewFinder.getActivity());
		System.out.println("Singular got the referrer: " + InstallReceiver.referrer);
		ShadowLog.getLogsForTag("Adjust").forEach(log -> System.out.println("Adjust: " + log.msg));
	}
}
