/*
 * Cordova plugin that starts, pauses, resumes and stops book downloads. Every call first runs
 * init, which lazily fills static state shared by all instances: the DownloadThreadPool, a map of
 * live DownloadTask objects keyed by download URL, and one Dao that tasks use for progress
 * records. download and downloadContinue build a task from the JSON argument, register it under
 * its URL and hand it to an Executor taken from the pool. pause and back find tasks through the
 * map and set them to Task.PAUSE. Tasks receive the CallbackContext, so later results can reach
 * JavaScript through it.
 */
package com.zallario.plugins.shudian.plugin;

import android.content.IntentFilter;
import android.os.Environment;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.shudian.db.Dao;
import com.zallario.plugins.shudian.utils.DownloadTask;
import com.zallario.plugins.shudian.utils.DownloadThreadPool;
import com.zallario.plugins.shudian.utils.Executor;
import com.zallario.plugins.shudian.utils.Task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadPlugin extends CordovaPlugin {

	public static final String ACTION_INIT = "init";
	public static final String ACTION_DOWNLOAD = "download";
	public static final String ACTION_CHECK = "check";
	public static final String ACTION_GETINFO = "getInfo";
	public static final String ACTION_LOGIN = "login";
	public static final String ACTION_DOWNLOADALL = "downloadAll";
	public static final String ACTION_CONTINUE = "downloadContinue";
	public static final String ACTION_PAUSE = "pause";
	public static final String ACTION_INSTALL = "install";
	public static final String ACTION_RUNAPP = "runApp";
	public static final String ACTION_BACK = "back";

	public static boolean pauseFlag = true;
	private static DownloadThreadPool dp;
	/**
	 * Keyed by URL, so a second task for the same URL replaces the first in the map, and pause can
	 * then reach only the newer one.
	 */
	public static Map<String, DownloadTask> map;
	private IntentFilter intentFilter;
	private YDSYH131Activity activity;
	/**
	 * Static and built once from the first activity seen; getDao returns null until execute has
	 * run.
	 */
	private static Dao dao;

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) {
		init();
		System.out.println("flag----" + pauseFlag);
		if (ACTION_DOWNLOAD.equals(action)) {
			try {
				// Without mounted external storage no task is built and JavaScript receives an
				// error.
				if(Environment.getExternalStorageState().equals(Environment. MEDIA_MOUNTED)){
					String dataStr = data.getString(0);
					JSONObject mainObject = new JSONObject(dataStr);
					String spBookId = mainObject.getString("id");
					DownloadTask downloadTask = new DownloadTask(mainObject,
							callbackContext, dao);
					// The task goes into the map before it starts, so pause can find it by URL
					// while it runs.
					map.put(mainObject.getString("url"), downloadTask);
					Executor executor = dp.getExecutor();
					executor.setTask(downloadTask);
					executor.startTask();
				}else{
					callbackContext.error("SD卡不存在，请检查后重试");
					return false;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("下载失败");
				return false;
			}
			return true;

		} else if (ACTION_PAUSE.equals(action)) {
			try {
				// The key is the download URL; an unknown URL makes map.get return null, the
				// NullPointerException lands in the catch and the call fails.
				String key = data.getString(0);
				Set<String> sets = map.keySet();
				Iterator<String> itre = sets.iterator();
				while (itre.hasNext()) {

					System.out.println("================="
							+ map.get(itre.next()).getSpBookId());
				}
				map.get(key).setState(Task.PAUSE);
				// Removed after pausing, so a later downloadContinue puts a fresh task under the
				// URL.
				map.remove(key);
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("暂停失败，或者是URL有相同");
				return false;
			}
			callbackContext.success("paused");
		} else if (ACTION_CONTINUE.equals(action)) {
			try {
				String dataStr = data.getString(0);
				JSONObject mainObject = new JSONObject(dataStr);
				String httpUrl = mainObject.getString("url");
				DownloadTask downloadTask = new DownloadTask(mainObject,
						callbackContext, dao);
				map.put(httpUrl, downloadTask);
				// When getCurrPoolSize reports 0 the task stays registered but is not started, and
				// the caller gets 等待 as an error while execute still returns true.
				if (dp.getCurrPoolSize() == 0) {
					callbackContext.error("等待");
				} else {
					Executor executor = dp.getExecutor();
					executor.setTask(downloadTask);
					executor.startTask();
				}
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("继续下载失败");
				return false;
			}

		} else if (ACTION_BACK.equals(action)) {
			try {
				Iterator<String> iter = map.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					map.get(key).setState(Task.PAUSE);

				}
				// Tasks are only paused, not removed from map; clearing dp makes the next init
				// call DownloadThreadPool.getInstance again.
				dp = null;
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("退出新悦读失败");
				return false;
			}
			callbackContext.success("back");
		} else {
			return false;
		}
		return true;

	}

	private void init() {
		if (activity == null) {

			activity = (YDSYH131Activity) cordova.getActivity();
		}
		if (dp == null) {
			dp = DownloadThreadPool.getInstance();

		}
		if (map == null) {
			map = new HashMap<String, DownloadTask>();

		}
		if (dao == null) {
			dao = new Dao(activity.getContext());

		}
		if (intentFilter == null) {
			intentFilter = new IntentFilter();
			intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
			intentFilter.addDataScheme("package");
		}
	}

	public YDSYH131Activity getActivity() {
		return activity;
	}

	public void setActivity(YDSYH131Activity activity) {
		this.activity = activity;
	}

	/**
	 * Static, so it works without a plugin instance; it does nothing before the map exists and,
	 * unlike pause, leaves every task in the map.
	 */
	public static void setPause() {
		try {
			if (map != null) {

				Iterator<String> iter = map.keySet().iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					map.get(key).setState(Task.PAUSE);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static Dao getDao() {
		return dao;
	}

}
