package com.norrorex.rocketreferrerreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

import net.singular.sdk.InstallReceiver;

public class RocketReferrerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// We need to forward to both Adjust and Singular
		AdjustReferrerReceiver adjustReceiver = new AdjustReferrerReceiver();
		adjustReceiver.onReceive(context, intent);
		InstallReceiver singularReceiver = new InstallReceiver();
		singularReceiver.onReceive(context, intent);
	}
}
