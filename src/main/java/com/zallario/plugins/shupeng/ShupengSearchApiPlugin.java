/*
 * Cordova entry point that builds a new ShupengSearch with the current activity for every call and
 * returns its result unchanged.
 */
package com.zallario.plugins.shupeng;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ShupengSearchApiPlugin extends CordovaPlugin {
	
	@Override
	public boolean execute(String action, JSONArray data,CallbackContext callbackContext) throws JSONException {
		ShupengSearch search = new ShupengSearch(cordova.getActivity());
		return search.execute(action, data, callbackContext);
	}
	
}
