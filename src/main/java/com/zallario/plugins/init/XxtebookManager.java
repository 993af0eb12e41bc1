/*
 * A Cordova plugin exposing two actions. getAppOpenWay reports the activity's static open-way
 * values and the novel ID. pause asks downloads to stop through shared static state: it sets
 * PauseTool.pause, hands the same callback to several tool classes, then calls
 * DownloadPlugin.setPause on the Cordova thread pool and replies "4". Unknown actions return
 * false.
 */
package com.zallario.plugins.init;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.shudian.plugin.DownloadPlugin;
import com.zallario.plugins.tool.CartoonTool;
import com.zallario.plugins.tool.ChaoxingTool;
import com.zallario.plugins.tool.DownloadTool;
import com.zallario.plugins.tool.MagazineTool;
import com.zallario.plugins.tool.PauseTool;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XxtebookManager extends CordovaPlugin {
	public static final String ACTION_GET_OPENWAY = "getAppOpenWay";
	public static final String ACTION_PAUSE = "pause";
	private YDSYH131Activity activity;

	/**
	 * 调用插件方法执行动作
	 * 
	 * @param action
	 *            动作
	 * @param args
	 *            文本
	 * @param callbackContext
	 *            回调方法
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		// Cached on the first call; this cast sits outside the try, so a host of another type
		// makes execute throw.
		if (activity == null) {
			activity = (YDSYH131Activity) this.cordova.getActivity();
		}

		try {
			if (ACTION_GET_OPENWAY.equals(action)) {
				int openWay = getAppOpenWay();
				int openWayReturn = getAppOpenWayReturn();

				JSONObject jsonObject = new JSONObject();
				String novelId = getNovelId();

				// A null novel ID is sent as an empty string, so the JavaScript side always
				// receives a string.
				if (novelId == null) {
					novelId = "";
				}
				jsonObject.put("openWayReturn", openWayReturn);
				jsonObject.put("openWay", openWay);
				jsonObject.put("novelId", novelId);
				callbackContext.success(jsonObject);
				return true;
			}else if(ACTION_PAUSE.equals(action)){
				// A final copy is needed so that the anonymous Runnable can use the callback.
				final CallbackContext tempCallback=callbackContext;
				PauseTool.pause=true;
				// These fields are static, so each pause call replaces the callback left by the
				// previous one.
				CartoonTool.callbackContext=callbackContext;
				ChaoxingTool.callbackContext=callbackContext;
				MagazineTool.callbackContext=callbackContext;
				DownloadTool.callbackContext=callbackContext;
				// setPause runs on a pool thread rather than the WebView thread, and the reply is
				// sent from that thread.
				cordova.getThreadPool().execute(new Runnable() {  
		          	public void run() {  
		          		DownloadPlugin.setPause();
		          		tempCallback.success("4");
		          	}  
		             }); 
				// Returns before the Runnable runs, so the "4" result arrives asynchronously.
				return true;
			}
		} catch (JSONException e) {
			callbackContext.error(1);
			e.printStackTrace();
		} catch (Exception ex) {
			callbackContext.error(1);
			ex.printStackTrace();
		}

		// false tells Cordova that the action is not recognized.
		return false;
	}

	/**
	 * 取得小说ID
	 */
	public String getNovelId() {
		return activity.getNovelId();
	}

	/**
	 * 取得应用的打开方式
	 */
	public int getAppOpenWay() {
		return YDSYH131Activity.OPEN_WAY;
	}

	/**
	 * 返回要求
	 */
	public int getAppOpenWayReturn() {
		return YDSYH131Activity.OPEN_WAY_RETURN;
	}
}
