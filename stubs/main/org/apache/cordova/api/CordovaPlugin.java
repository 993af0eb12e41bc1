/*
 * Stand-in for Cordova 2.x (PhoneGap) CordovaPlugin: the base of every plugin.
 */
package org.apache.cordova.api;

import org.json.JSONArray;
import org.json.JSONException;

import android.webkit.WebView;

public class CordovaPlugin {
	public CordovaInterface cordova;
	/**
	 * Cordova types this as CordovaWebView.
	 */
	public WebView webView;

	/** Returns false for an action the plugin does not handle. */
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		return false;
	}
}
