package com.oblerex.lpromis5.mobile.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 服务开机自启动
 * 
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Requests status 1. The service only starts scanning if the saved config file still
			// exists.
			Intent i = new Intent(context, LocationService.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("status", 1);
			context.startService(i);
		} catch (Exception e) {
		}
	}
}
