/*
 * Stand-in for Cordova 2.x (PhoneGap) CallbackContext: hands results to the PluginManager's
 * listener; the first result that does not keep the callback finishes it, later ones are dropped.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class CallbackContext {
	private final String callbackId;
	private boolean finished;

	public CallbackContext(String callbackId) {
		this.callbackId = callbackId;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	public void sendPluginResult(PluginResult pluginResult) {
		synchronized (this) {
			if (finished) {
				return;
			}
			finished = !pluginResult.getKeepCallback();
		}
		// Results go to the static listener and are lost while it is null; Cordova hands them to
		// the web view.
		PluginManager.Listener listener = PluginManager.listener;
		if (listener != null) {
			listener.onResult(callbackId, pluginResult);
		}
	}

	public void success() {
		sendPluginResult(new PluginResult(PluginResult.Status.OK));
	}

	public void success(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void success(JSONObject message) {
		sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
	}

	public void error(String message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}

	public void error(int message) {
		sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
	}
}
