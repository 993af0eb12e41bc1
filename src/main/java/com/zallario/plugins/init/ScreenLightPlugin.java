/*
 * Cordova plugin that reads the system screen-brightness setting and sets this activity's window
 * brightness from a number sent by JavaScript, scaled down by 255. It uses the older synchronous
 * Plugin API and casts the cordova object to the Activity.
 */
package com.zallario.plugins.init;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class ScreenLightPlugin extends Plugin {
	/** 设置屏幕亮度方法名 */
	public static final String SET_ACTION = "setBrightness";
	/** 获取屏幕亮度方法名 */
	public static final String GET_ACTION = "brightness";

	private Context context;

	@Override
	public PluginResult execute(String action, JSONArray data, String callBack) {

		context = (Context) cordova;

		// The set path returns this OK result immediately; the brightness change itself runs later
		// on the UI thread.
		PluginResult result = new PluginResult(Status.OK);
		if (GET_ACTION.equals(action)) {
			// Returns 0 if the system setting cannot be read.
			final int brightness = getScreenBrightness(context);
			result = new PluginResult(Status.OK, brightness);
		} else if (SET_ACTION.equals(action)) {
			try {
				final int brightness = data.getInt(0);
				((Activity) context).runOnUiThread(new Runnable() {
					// Window attributes are changed here, on the activity's UI thread.
					public void run() {
						// Switching the system brightness mode to manual changes a device-wide
						// setting, not just this window.
						stopAutoBrightness(context);
						WindowManager.LayoutParams lp = ((Activity) context)
								.getWindow().getAttributes();
						// Window brightness is a fraction, so the input is divided by 255: 128
						// becomes about 0.502, and 255 becomes 1.0.
						lp.screenBrightness = (brightness / 255.0f);
						((Activity) context).getWindow().setAttributes(lp);
					}
				});
			} catch (JSONException e) {
				result = new PluginResult(Status.JSON_EXCEPTION);
			}
		} else {
			result = new PluginResult(Status.INVALID_ACTION);
		}

		return result;
	}

	/**
	 * 
	 * @param context
	 * @return 获取当前亮度值
	 */
	public int getScreenBrightness(Context context) {
		ContentResolver localContentResolver = context.getContentResolver();
		int nowBrightnessValue = 0;
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(
					localContentResolver,
					android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return nowBrightnessValue;
	}

	/**
	 * 关闭系统调节亮度
	 */
	private void stopAutoBrightness(Context context) {
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	}
}
