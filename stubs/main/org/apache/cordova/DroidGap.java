/*
 * Stand-in for Cordova 2.x (PhoneGap) DroidGap: the activity that hosts the web UI in a WebView
 * and hands the bridge's calls to the plugins.
 */
package org.apache.cordova;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.PluginManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

public class DroidGap extends Activity implements CordovaInterface {
	public WebView appView;
	public PluginManager pluginManager;
	private final HashMap<String, Object> properties = new HashMap<String, Object>();
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	/**
	 * This stub keeps the property in a private map, while Cordova 2.x DroidGap puts it as an
	 * extra on the activity's intent.
	 */
	public void setBooleanProperty(String name, boolean value) {
		properties.put(name, value);
	}

	public void setIntegerProperty(String name, int value) {
		properties.put(name, value);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Makes the WebView and the plugins. The WebView keeps its Web SQL databases in
	 * app_database/file__0 and lists them in app_database/Databases.db.
	 */
	public void init() {
		appView = new WebView(this);
		setContentView(appView);
		pluginManager = new PluginManager(appView, this);
		File databases = new File("/data/data/" + getPackageName() + "/app_database");
		new File(databases, "file__0").mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(databases, "Databases.db"), null);
		db.execSQL("CREATE TABLE IF NOT EXISTS Databases (guid INTEGER PRIMARY KEY AUTOINCREMENT, origin TEXT,"
				+ " name TEXT, displayName TEXT, estimatedSize INTEGER, path TEXT)");
		db.close();
	}

	public void clearCache() {
		appView.clearCache(true);
	}

	public void loadUrl(String url) {
		if (PluginManager.listener != null) {
			PluginManager.listener.onLoadUrl(url);
		}
		appView.loadUrl(url);
	}

	/** Shows the splash screen for time ms while the page loads. */
	public void loadUrl(String url, int time) {
		Object splash = properties.get("splashscreen");
		if (splash != null) {
			final Dialog dialog = new Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
			ImageView image = new ImageView(this);
			image.setImageResource((Integer) splash);
			dialog.setContentView(image);
			dialog.show();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					dialog.dismiss();
				}
			}, time);
		}
		loadUrl(url);
	}

	public Context getContext() {
		return this;
	}

	public Activity getActivity() {
		return this;
	}

	public ExecutorService getThreadPool() {
		return threadPool;
	}
}
