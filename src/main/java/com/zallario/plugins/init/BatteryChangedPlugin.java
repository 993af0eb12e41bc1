/*
 * Cordova plugin that reports the battery charge once, as a percentage string. execute() stores
 * the callback and registers a receiver for the sticky battery-changed broadcast. The receiver
 * computes the percentage, answers the callback and unregisters itself, so each call yields one
 * reading.
 */
package com.zallario.plugins.init;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BatteryChangedPlugin extends CordovaPlugin {
	private int level;
	private int scale;
	private CallbackContext callbackContext;

	private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				try {
					level = intent.getIntExtra("level", 0);
					scale = intent.getIntExtra("scale", 100);
					// Integer percentage: level 45 with scale 50 gives 90. A scale of 0 throws
					// ArithmeticException and takes the error path.
					String value = String.valueOf((level * 100) / scale);
					PluginResult result = new PluginResult(
							PluginResult.Status.OK, value);
					callbackContext.sendPluginResult(result);
					callbackContext.success();
					// Unregistering after the first reading stops later broadcasts from reaching
					// the callback that was already answered.
					cordova.getActivity().unregisterReceiver(
							batteryChangedReceiver);
				} catch (Exception e) {
					e.printStackTrace();
					PluginResult result = new PluginResult(
							PluginResult.Status.ERROR, "该手机无法获得电池容量！");
					callbackContext.sendPluginResult(result);
					callbackContext.error("该手机无法获得电池容量！");
				}
			}
		}
	};

	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if ("batteryChangedAction".equals(action)) {
			// The sticky broadcast may arrive at once, so the callback is set first.
			this.callbackContext = callbackContext;
			cordova.getActivity().registerReceiver(batteryChangedReceiver,
					new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			return true;
		}
		// Any other action is reported to Cordova as unhandled.
		return false;
	}
}
