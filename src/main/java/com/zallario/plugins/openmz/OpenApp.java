/*
 * Launches the first installed app whose label contains a given name, ignoring case. It walks the
 * package list from getAppPackageName.getAllApps and asks the PackageManager for each package's
 * launch intent.
 */
package com.zallario.plugins.openmz;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class OpenApp {
	List<PackageInfo> appList = null;
	Context context = null;
	PackageManager pm;
	String pkgName;
	String appName;
	String insertAppinfo;

	public boolean open(Context context, String insertAppName) {

		appList = getAppPackageName.getAllApps(context);
		boolean isopen=true;
		pm = context.getPackageManager();
		for (int i = 0; i < appList.size(); i++) {

			PackageInfo pi = appList.get(i);
			appName = pm.getApplicationLabel(pi.applicationInfo).toString()
					.toUpperCase();
			Log.d("appName",appName);
			pkgName = pi.packageName;
			// Both sides are upper-cased, so "cam" matches a label like "Camera".
			if (appName.contains(insertAppName.toUpperCase())) {
				Intent intent = pm.getLaunchIntentForPackage(pkgName);
				// The first matching label ends the search, even when that package has no launch
				// intent and a later package might.
				if (intent == null) {// 该应用没有可启动的界面
					return false;
				}
				context.startActivity(intent);
				return isopen;
			}else if(i==appList.size()-1&&!appName.contains(insertAppName)){
				isopen=false;
				return isopen;
			}
		}
		return isopen;
	}
}
