/*
 * Older-style synchronous Cordova plugin that locks screen orientation. "landscape" or "portrait"
 * sets the requested orientation on the hosting activity and returns OK, and any other action
 * returns INVALID_ACTION. It casts the cordova object to Context and then to Activity.
 */
package com.zallario.plugins.init;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;

public class LandscapeAndPortraitPlugin extends Plugin {

	private Context context;

	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {

		context = (Context) cordova;

		PluginResult result;
		if ("landscape".equals(action)) {
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			result = new PluginResult(Status.OK);
		} else if ("portrait".equals(action)) {
			((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			result = new PluginResult(Status.OK);
		} else {
			result = new PluginResult(Status.INVALID_ACTION);
		}

		return result;
	}
}
