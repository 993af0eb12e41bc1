/*
 * Runs on its own thread and recursively mirrors the asset tree under www into the app's cache
 * directory. When the copy is done it sets finish to true in the "flag" preferences. The flag is
 * written only after the whole copy returns, and any IOException skips it, so true means the tree
 * was fully copied.
 */
package com.zallario.plugins.init;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 首次启动时把assets下的www整个拷贝到缓存目录，完成后设置标志
 */
public class CopyAssetsThread extends Thread {
	private Context context;

	public CopyAssetsThread(Context context) {
		this.context = context;
	}

	public void run() {
		try {
			copy(context.getAssets(), "www", new File(context.getCacheDir(), "www"));
			context.getSharedPreferences("flag", Context.MODE_PRIVATE).edit().putBoolean("finish", true).commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void copy(AssetManager assets, String path, File target) throws IOException {
		String[] children = assets.list(path);
		// A non-empty listing means a directory, which is walked child by child; an empty listing
		// is treated as a file and opened.
		if (children.length > 0) { // 目录
			for (String child : children) {
				copy(assets, path + "/" + child, new File(target, child));
			}
			return;
		}
		// Creates any missing parent directories first, because FileOutputStream does not create
		// them.
		target.getParentFile().mkdirs();
		InputStream in = assets.open(path);
		OutputStream out = new FileOutputStream(target);
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		out.close();
		in.close();
	}
}
