package com.norrorex.adjust;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.unity3d.player.UnityPlayer;

public class AdjustProxy {
	private final static String TAG = "AdjustProxy";

	public static void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		// Deeplink activated
		Intent intent = UnityPlayer.currentActivity.getIntent();
		Uri data = intent.getData();
		Adjust.appWillOpenUrl(data);
	}

	public static void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent");
		Uri data = intent.getData();
		// Deeplink activated
		Adjust.appWillOpenUrl(data);
	}
}
