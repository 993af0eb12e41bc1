/*
 * Handles the Cordova action "openAppAction". It takes the app name from the first argument,
 * passes it to OpenApp.open with the current activity as context, and reports OK or ERROR to the
 * JS callback. Any other action gets INVALID_ACTION.
 */
package com.zallario.plugins.openmz;

import android.content.Context;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class OpenAppPlugin extends CordovaPlugin {
	public  static final String OPENAPP_ACTION="openAppAction";//打开应用的动作字符串
	private Context context;
	private String appName;
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		boolean	result=false; 
		// The activity serves as the Context that starts the found app.
		context=cordova.getActivity();
		if (OPENAPP_ACTION.equals(action)) {
			try {
				//1 从JSONArray中获取应用名
				
				appName=	args.getString(0);
				//2 按应用名查找并打开应用
					OpenApp openApp=new OpenApp();
					if(openApp.open(context,appName)){
						//5 回调成功了，就发送一个消息
						PluginResult	pluginResult=new PluginResult(PluginResult.Status.OK);
						callbackContext.sendPluginResult(pluginResult);
						callbackContext.success();//触发js端回调成功方法
						result= true;
					}else{
						//7 失败
						PluginResult	pluginResult=new PluginResult(PluginResult.Status.ERROR,"未找到应用");
						callbackContext.sendPluginResult(pluginResult);
						callbackContext.error("未找到应用");//触发js端回调失败方法
					}
			} catch (JSONException e) {
				e.printStackTrace();
				//8 失败了，也要告诉JS,回调了它的失败方法!
				PluginResult	pluginResult=new PluginResult(PluginResult.Status.ERROR);
				callbackContext.sendPluginResult(pluginResult);
				callbackContext.error("应用打开失败");
				
			}
		}else {
			//9 无该动作
			PluginResult	pluginResult=new PluginResult(PluginResult.Status.INVALID_ACTION);
			callbackContext.sendPluginResult(pluginResult);
			callbackContext.error("无效的动作");
		}
		// true only when the app was opened; every failure path still sends an error result but
		// returns false.
		return result;
	}

	

}
