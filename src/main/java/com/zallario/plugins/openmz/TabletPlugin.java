/*
 * Turns Cordova calls into ordered Android broadcasts for a drawing tablet. "openAction" packs a
 * path, a file name, a bitmap size and an on-screen rectangle from the JSON arguments into a
 * "tablet.open" intent, while "closeAction" sends a bare "tablet.close" intent. In both cases a
 * new TabletOpenReceiver, handed this plugin, is the final receiver of the broadcast. The
 * JavaScript callback is answered as soon as the broadcast is sent, without waiting for any
 * receiver to run.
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

public class TabletPlugin extends CordovaPlugin {
	public static final String ACTION_OPEN = "openAction";
	public static final String ACTION_CLOSE = "closeAction";
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
		        Log.e("WebPlugin", "Plugin Called");
		        if (ACTION_OPEN.equals(action)) {
		         
				try {
					// Arguments are read by position: 0 path, 1 file name, 2 and 3 bitmap width
					// and height, 4 to 7 left, top, width and height; a missing or non-numeric
					// entry throws JSONException and lands in the error branch.
					String path = data.getString(0);
					String fileName = data.getString(1);
					int bitmapWidth = data.getInt(2);
					int bitmapHeight = data.getInt(3);
					int left = data.getInt(4);
					int top = data.getInt(5);
					int width = data.getInt(6);
					int height = data.getInt(7);
					
					Intent intent = new Intent("tablet.open");
					intent.putExtra("path",path);
					intent.putExtra("fileName",fileName);
					// Receivers must read these exact keys, including the capitalised
					// "BitmapWidth" and "BitmapHeight".
					intent.putExtra("BitmapWidth",bitmapWidth);
					intent.putExtra("BitmapHeight",bitmapHeight);
					intent.putExtra("left",left);
					intent.putExtra("top",top);
					intent.putExtra("height",height);
					intent.putExtra("width",width);
						TabletOpenReceiver hintReceiver=new TabletOpenReceiver();
						hintReceiver.setTabletPlugin(this);
				        // No permission and no handler are given, so the result receiver runs on
				        // the main thread after every other receiver of the action, starting from
				        // code -1 with null data and extras.
				        cordova.getActivity().sendOrderedBroadcast(intent, null, hintReceiver, null, -1, null, null);
					     Log.i("tablet","openAction"); // 写到日志控制台
					     PluginResult result = new PluginResult(Status.OK);
					     
					      callbackContext.sendPluginResult(result);
					     callbackContext.success();
					     
					    return true;
					
				} catch (JSONException e) {
					e.printStackTrace();
				     PluginResult result = new PluginResult(Status.ERROR);
				   //错误信息
				     
				      callbackContext.sendPluginResult(result);
				      callbackContext.error("画板打开失败！");
				}
		        }else if (ACTION_CLOSE.equals(action)) {
		        	Intent intent = new Intent("tablet.close");

					    TabletOpenReceiver hintReceiver=new TabletOpenReceiver();
					    hintReceiver.setTabletPlugin(this);
				        cordova.getActivity().sendOrderedBroadcast(intent, null, hintReceiver, null, -1, null, null);
					     Log.i("tablet","closeAction"); // 写到日志控制台
					     PluginResult result = new PluginResult(Status.OK);
					     
					      callbackContext.sendPluginResult(result);
					     callbackContext.success();
					     
					    return true;
		         }
		        // Any other action name returns false, which Cordova reports to JavaScript as an
		        // invalid action.
		        return false;
	}

	
}
