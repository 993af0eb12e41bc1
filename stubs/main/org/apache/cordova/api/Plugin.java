/*
 * Stand-in for Cordova 2.x (PhoneGap) legacy Plugin: execute returns a PluginResult; it runs on
 * the thread pool and its result goes to the callback.
 */
package org.apache.cordova.api;

import org.json.JSONArray;

import android.app.Activity;

public abstract class Plugin extends CordovaPlugin {
	public Activity ctx;

	public abstract PluginResult execute(String action, JSONArray args, String callbackId);

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
		ctx = cordova.getActivity();
		// Every action runs on the pool; Cordova's legacy Plugin runs the actions its isSynch
		// names on the calling thread.
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				PluginResult result = execute(action, args, callbackContext.getCallbackId());
				callbackContext.sendPluginResult(result == null ? new PluginResult(PluginResult.Status.NO_RESULT) : result);
			}
		});
		return true;
	}
}
