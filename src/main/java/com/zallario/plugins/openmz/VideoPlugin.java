/*
 * Handles Cordova calls for the video dialog of VideoBroadCast. "play" sends an ordered
 * "android.video.play" broadcast with a new VideoBroadCast as the result receiver, and "close"
 * calls its static closeDialog directly. Four query actions return its static state as a boolean.
 * "init" copies an asset file to a storage path if that path does not exist yet, creating the
 * parent directories first. Each action sends a result and then also calls success or error on the
 * same context.
 */
package com.zallario.plugins.openmz;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoPlugin extends CordovaPlugin {
	public static final String ACTION_PLAY = "play";
	public static final String ACTION_INIT = "init";
	public static final String ACTION_CLOSE = "close";
	public static final String ACTION_FLAG = "flag";
	public static final String ACTION_ERROR_FLAG = "errorFlag";
	public static final String ACTION_PAUSE_FLAG = "pauseFlag";
	public static final String ACTION_WINDOW_FLAG = "windowFlag";
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
		if (ACTION_PLAY.equals(action)) {

			try {
				// Arguments by position: 0 file or URI, 1 type ("0" path, "1" URI), 2 left, 3 top,
				// 4 height, 5 width; height comes before width here.
				String videoName = data.getString(0);
				String type = data.getString(1);
				int left = data.getInt(2);
				int top = data.getInt(3);
				int height = data.getInt(4);
				int width = data.getInt(5);

				Intent intent = new Intent("android.video.play");
				intent.putExtra("videofilename", videoName);
				intent.putExtra("left", left);
				intent.putExtra("top", top);
				intent.putExtra("height", height);
				intent.putExtra("width", width);
				intent.putExtra("type", type);

				// A fresh receiver is made per call, but VideoBroadCast keeps its dialog and flags
				// in static fields, so this instance closes whatever the previous one opened.
				VideoBroadCast hintReceiver = new VideoBroadCast();
				cordova.getActivity().sendOrderedBroadcast(intent, null, hintReceiver, null, -1, null, null);

				PluginResult result = new PluginResult(Status.OK, ACTION_PLAY);
				callbackContext.sendPluginResult(result);
				callbackContext.success();

				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				PluginResult result = new PluginResult(Status.ERROR);
				callbackContext.sendPluginResult(result);
				callbackContext.error("");
			}
		} else if (ACTION_INIT.equals(action)) {
			try {
				String inFileName = data.getString(0);
				String outFileName = data.getString(1);

				File file = new File(outFileName);
				// An existing output file is kept as it is. The parent directory is everything
				// before the last "/"; an output name with no "/" makes substring(0, -1) throw,
				// which the catch reports as an error with false.
				if (!file.exists()) {
					String path = outFileName.substring(0, outFileName.lastIndexOf("/"));
					File mkdirs = new File(path);
					if (!mkdirs.exists()) {
						mkdirs.mkdirs();
					}
					copyVideoFile(inFileName, outFileName);
				}

				PluginResult result = new PluginResult(Status.OK, true);
				callbackContext.sendPluginResult(result);
				callbackContext.success();

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				PluginResult result = new PluginResult(Status.ERROR, false);
				// 错误信息
				callbackContext.sendPluginResult(result);
				callbackContext.error("");
			}
		} else if (ACTION_CLOSE.equals(action)) {
			VideoBroadCast.closeDialog();
			PluginResult result = new PluginResult(Status.OK);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		} else if (ACTION_FLAG.equals(action)) {
			// "flag" reports whether the player is playing right now, while "windowFlag" reports
			// whether the dialog was opened and not yet closed.
			PluginResult result = new PluginResult(Status.OK, VideoBroadCast.isPlayling());
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		} else if (ACTION_ERROR_FLAG.equals(action)) {
			PluginResult result = new PluginResult(Status.OK, VideoBroadCast.errorFlag);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		} else if (ACTION_PAUSE_FLAG.equals(action)) {
			PluginResult result = new PluginResult(Status.OK, VideoBroadCast.isPause);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		} else if (ACTION_WINDOW_FLAG.equals(action)) {
			PluginResult result = new PluginResult(Status.OK, VideoBroadCast.flag);
			callbackContext.sendPluginResult(result);
			callbackContext.success();
			return true;
		} else {
			// An unknown action gets an error result and then falls through to return false.
			PluginResult result = new PluginResult(Status.ERROR);
			callbackContext.sendPluginResult(result);
			callbackContext.error("");
		}
		return false;
	}

	private void copyVideoFile(String inFileName, String outFileName) throws IOException {
		// Copies in 1024-byte chunks until read returns -1; an IOException from open, read or
		// write propagates to execute, whose catch reports the error.
		InputStream myInput = cordova.getActivity().getAssets().open(inFileName);

		OutputStream myOutput = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		myOutput.flush();
		myOutput.close();

		myInput.close();
	}

}
