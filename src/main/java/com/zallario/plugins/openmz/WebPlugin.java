/*
 * Bridges Cordova calls to WebBroadCast. "open" reads a URL, a position, a size and a mode and
 * sends them in an ordered "android.web.open" broadcast, and "close" sends "android.web.close";
 * both use a new WebBroadCast as the final receiver. "flag" returns WebBroadCast.openFlag. The
 * callback is answered as soon as a broadcast is sent, so a "flag" call that follows at once may
 * run before the receiver has updated openFlag.
 */
package com.zallario.plugins.openmz;

import android.content.Intent;
import android.util.Log;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class WebPlugin extends CordovaPlugin {
	public static final String ACTION_OPEN = "open";
	public static final String ACTION_CLOSE = "close";
	public static final String ACTION_FLAG = "flag";
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
		        Log.e("WebPlugin", "Plugin Called");
		        if (ACTION_OPEN.equals(action)) {
		         
				try {
					// Arguments by position: 0 URL, 1 left, 2 top, 3 height, 4 width, 5 mode; mode
					// "1" gives a focusable dialog, and anything else a non-focusable one.
					String url = data.getString(0);
					int left = data.getInt(1);
					int top = data.getInt(2);
					int height = data.getInt(3);
					int width = data.getInt(4);
					String mode = data.getString(5);
					
					Intent intent = new Intent("android.web.open");
					intent.putExtra("left",left);
					intent.putExtra("top",top);
					intent.putExtra("height",height);
					intent.putExtra("width",width);
					intent.putExtra("url",url);
					intent.putExtra("mode",mode);
					WebBroadCast hintReceiver=new WebBroadCast();
				    // With no handler given, the receiver runs later on the main thread, after any
				    // other receivers of the action.
				    cordova.getActivity().sendOrderedBroadcast(intent, null, hintReceiver, null, -1, null, null);
				    Log.i("",""); // 写到日志控制台
				     PluginResult result = new PluginResult(Status.OK, "play");
				     callbackContext.sendPluginResult(result);
				     callbackContext.success();
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				     PluginResult result = new PluginResult(Status.ERROR);
				     callbackContext.sendPluginResult(result);
				     callbackContext.error("");
				}
		        }else if (ACTION_CLOSE.equals(action)) {
		        	Intent intent = new Intent("android.web.close");
		        	WebBroadCast hintReceiver=new WebBroadCast();
		        	cordova.getActivity().sendOrderedBroadcast(intent, null, hintReceiver, null, -1, null, null);
		        	Log.i("",""); // 写到日志控制台
				    PluginResult result = new PluginResult(Status.OK);
				    callbackContext.sendPluginResult(result);
				    callbackContext.success();
		        	return true;
		        }else if(ACTION_FLAG.equals(action)){
		        	Log.i("",""); // 写到日志控制台
		        	PluginResult result = new PluginResult(Status.OK,WebBroadCast.openFlag);
		        	callbackContext.sendPluginResult(result);
		        	callbackContext.success();
		        	return true;
		        }else{
					// An unknown action gets an error result and then returns false, which Cordova
					// treats as an invalid action.
					PluginResult result = new PluginResult(Status.ERROR);
					callbackContext.sendPluginResult(result);
				     callbackContext.sendPluginResult(result);
				     callbackContext.error("");
		        	Log.i("",""); // 写到日志控制台
		        }
		        return false;
	}
}
