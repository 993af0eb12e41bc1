/*
 * Broadcast receiver that, for the com.zallario.exitAppAction action only, shows a long toast
 * saying the app cannot start normally and asking the user to contact the vendor.
 */
package com.zallario.plugins.init;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ExitAppBroadCast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.zallario.exitAppAction".equals(action)) {
			Toast.makeText(context, "应用无法正常启动，请和厂商联系。", Toast.LENGTH_LONG)
					.show();
		}
	}
}
