/*
 * Answers every action, whatever its name, with the processor count the JVM reports, then falls
 * through to the base class execute.
 */
package com.zallario.plugins.liantong;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class Processors extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		// Never below one, and it can differ between calls.
		int processor = Runtime.getRuntime().availableProcessors();

		PluginResult result = new PluginResult(PluginResult.Status.OK,
				processor);
		callbackContext.sendPluginResult(result);
		callbackContext.success();
		this.cordova.getActivity();
		return super.execute(action, data, callbackContext);
	}
}
