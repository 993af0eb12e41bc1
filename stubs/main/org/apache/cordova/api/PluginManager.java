/*
 * Stand-in for Cordova 2.x (PhoneGap) PluginManager: reads the services from res/xml/config.xml
 * and does what the JS bridge's exec does.
 */
package org.apache.cordova.api;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

import android.content.res.XmlResourceParser;
import android.webkit.WebView;

public class PluginManager {
	/** Receives every result that a callback lets through, and each page the host loads. */
	public interface Listener {
		void onResult(String callbackId, PluginResult result);

		void onLoadUrl(String url);
	}

	/**
	 * This listener is the stub's own; Cordova sends results to the web view instead.
	 */
	public static Listener listener;

	private final CordovaInterface cordova;
	private final WebView webView;
	private final HashMap<String, String> services = new HashMap<String, String>();
	private final HashMap<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

	public PluginManager(WebView webView, CordovaInterface cordova) {
		this.cordova = cordova;
		this.webView = webView;
		android.app.Activity activity = cordova.getActivity();
		int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
		XmlResourceParser xml = activity.getResources().getXml(id);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
					// The onload attribute is ignored, so every plugin is made on its first call;
					// Cordova makes the onload plugins at start.
					services.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("res/xml/config.xml", e);
		}
	}

	/** One plugin instance a service, made on its first call; null for an unknown service. */
	public CordovaPlugin getPlugin(String service) {
		CordovaPlugin plugin = plugins.get(service);
		if (plugin == null && services.containsKey(service)) {
			try {
				plugin = (CordovaPlugin) Class.forName(services.get(service)).newInstance();
			} catch (Exception e) {
				throw new RuntimeException(services.get(service), e);
			}
			// The fields are set directly, where Cordova calls the plugin's initialize.
			plugin.cordova = cordova;
			plugin.webView = webView;
			plugins.put(service, plugin);
		}
		return plugin;
	}

	/** Runs the action on the UI thread, as the JS bridge does, and answers through the listener. */
	public void exec(final String service, final String action, final String rawArgs, final String callbackId) {
		final CallbackContext callbackContext = new CallbackContext(callbackId);
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				CordovaPlugin plugin = getPlugin(service);
				if (plugin == null) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
					return;
				}
				try {
					if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
					}
				} catch (JSONException e) {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
				}
			}
		});
	}
}
