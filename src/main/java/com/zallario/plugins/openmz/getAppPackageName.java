/*
 * A flags value of 0 asks PackageManager for basic PackageInfo only, without activities,
 * permissions or signatures.
 */
package com.zallario.plugins.openmz;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

/**
 * 获取手机上已安装的应用
 */
public class getAppPackageName {
	public static List<PackageInfo> getAllApps(Context context) {
		return context.getPackageManager().getInstalledPackages(0);
	}
}
