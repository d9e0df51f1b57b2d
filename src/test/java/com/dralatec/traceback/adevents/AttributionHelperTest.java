package com.dralatec.traceback.adevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributionHelperTest {

	@Test
	public void wrapsTheAppsConversionListenerOnce_andForwardsToIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<String> heard = new ArrayList<>();
		AppsFlyerLib.getInstance().registerConversionListener(app, new AppsFlyerConversionListener() {
			@Override
			public void onInstallConversionDataLoaded(Map<String, String> data) {
				heard.add("install " + data);
			}

			@Override
			public void onInstallConversionFailure(String error) {
				heard.add("install failure " + error);
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> data) {
				heard.add("open " + data);
			}

			@Override
			public void onAttributionFailure(String error) {
				heard.add("failure " + error);
			}
		});

		AttributionHelper.scheduleListenerRegistration(app);
		shadowOf(Looper.getMainLooper()).idle();
		AppsFlyerConversionListener held = listenerHeldByAppsFlyer();
		assertTrue(held instanceof AttributionHelper.ConversionListenerWrapper);
		held.onAppOpenAttribution(Map.of("link", "x"));
		held.onAttributionFailure("a");
		held.onInstallConversionFailure("b");
		assertEquals(List.of("open {link=x}", "failure a", "install failure b"), heard);

		AttributionHelper.scheduleListenerRegistration(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(held, listenerHeldByAppsFlyer());
	}

	private static AppsFlyerConversionListener listenerHeldByAppsFlyer() throws IllegalAccessException {
		for (Field field : AppsFlyerLib.class.getDeclaredFields()) {
			if (field.getType() == AppsFlyerConversionListener.class) {
				field.setAccessible(true);
				return (AppsFlyerConversionListener) field.get(AppsFlyerLib.getInstance());
			}
		}
		return null;
	}
}
