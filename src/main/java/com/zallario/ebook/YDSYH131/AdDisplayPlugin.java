/*
 * Handles calls from the web page by matching the action string and reading or changing static
 * flags on YDSYH131Activity, so the page and the activity share display state through those
 * fields. Each call returns an OK result, or an INVALID_ACTION result for an unknown action.
 */
package com.zallario.ebook.YDSYH131;

import android.util.Log;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 用于广告页
 */
public class AdDisplayPlugin extends Plugin {

	public static final String ACTION = "display";
	
	public static final String ACTION_STOP_THREAD = "stopThread";

	public static final String ACTION_FLAG = "displayFlag";

	public static final String ACTION_STATE = "displayState";



	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result;
		Log.d("AdDisplayPlugin", "Plugin Called");
		// If the first argument cannot be read, display stays null and falls into the visible
		// branch. Only the exact string "INVISIBLE" hides; any other value shows.
		if (ACTION.equals(action)) {
			String display = null;
			try {
				display = data.getString(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if ("INVISIBLE".equals(display)) {
				YDSYH131Activity.display = false;
				((YDSYH131Activity) YDSYH131Activity.activity).setViewInvisible();
				result = new PluginResult(PluginResult.Status.OK, "INVISIBLE");
				
				Log.d("AdDisplayPlugin", "隐藏广告");
			} else {
				YDSYH131Activity.display = true;
				((YDSYH131Activity) YDSYH131Activity.activity).setViewVisible();
				result = new PluginResult(PluginResult.Status.OK, "VISIBLE");
				
				Log.d("AdDisplayPlugin", "显示广告");
			}
		} else if (ACTION_FLAG.equals(action)) {
			// homePress is 1 after onPause and is reset to 0 in onResume, so the page can tell
			// that the app went to the background.
			result = new PluginResult(PluginResult.Status.OK, YDSYH131Activity.homePress);
		} else if (ACTION_STATE.equals(action)) {
			result = new PluginResult(PluginResult.Status.OK, YDSYH131Activity.display);
		}else if(ACTION_STOP_THREAD.equals(action)){
			// Clears both flags and returns a bare OK with no message.
			YDSYH131Activity.isThreadStart=false;
			YDSYH131Activity.display=false;
			result = new PluginResult(PluginResult.Status.OK);
			Log.d("AdDisplayPlugin", "关闭线程");
		}  else {
			result = new PluginResult(PluginResult.Status.INVALID_ACTION);
			Log.d("AdDisplayPlugin", "Invalid action");
		}
		return result;
	}



}
