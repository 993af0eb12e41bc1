/*
 * Cordova activity that records itself in static fields, picks where to load the web page from,
 * and builds window layout parameters. When it is opened with a VIEW link to a .txt or .epub file,
 * it imports that file on a background thread. The outcome goes into OPEN_WAY_RETURN and novelId.
 * The static flags display and homePress are read and written by AdDisplayPlugin as well as by the
 * lifecycle methods here.
 */
package com.zallario.ebook.YDSYH131;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.init.CopyAssetsThread;
import com.zallario.plugins.tool.EpubTool;
import com.zallario.plugins.tool.TxtTool;
import com.zallario.plugins.update.UpgradeThread;

import java.io.File;

import org.apache.cordova.DroidGap;

public class YDSYH131Activity extends DroidGap{
	
	
	/**
	 * Set in onCreate. getNetworkType and AdDisplayPlugin use it, so they must not run before
	 * onCreate.
	 */
	public static Activity activity;
	public static YDSYH131Activity xxteActivity;
	private boolean exit;
	private String novelId;


	public static WindowManager wm;
	public static WindowManager.LayoutParams params;
	
	
	public static boolean display = false;
	public static boolean hasView = false;
	public static boolean currentDisplay = false;
	public static View currentView;
	public static int homePress = 0;
	public static boolean isThreadStart = true;

	
	
	// 打开文件的方式 1 txt 2 epub
	public static int OPEN_WAY = 0;
	/**
	 * Stays 0 until the import thread finishes. It is then 6 when a novel id came back, or 9 when
	 * the import failed or the link had no file scheme. It is written from a background thread.
	 */
	public static int OPEN_WAY_RETURN = 0;
	
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		activity = this;
		xxteActivity=this;
		
		// The cache is used only when this "finish" preference is true.
		boolean flag = getSharedPreferences("flag", MODE_PRIVATE).getBoolean("finish", false);

		super.setBooleanProperty("loadInWebView", true);
		super.setIntegerProperty("splashscreen", R.drawable.splash);
		super.onCreate(savedInstanceState);
		super.init();
		super.clearCache();

		Intent intent = getIntent();
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			OPEN_WAY_RETURN=0;
			// Decoding percent escapes (for example %20 into a space) lets the suffix check and
			// the file path match the name on disk.
			String srcPath = Uri.decode(intent.getDataString());
			// 选择
			OPEN_WAY = chooseOpenWay(srcPath);
			splitTxtFile(srcPath, OPEN_WAY);
		} else {
			// Any launch without a VIEW link resets both codes to 0, so no import result from an
			// earlier launch remains.
			OPEN_WAY=0;
			OPEN_WAY_RETURN = 0;
		}
		// 有缓存、拷贝已完成且未升级时从缓存加载，否则从assets加载并拷贝到缓存
		if (isCacheFileExist() && flag && !isApkUpgrade()) {
			// The cache branch starts UpgradeThread. The assets branch starts CopyAssetsThread.
			super.loadUrl("file://" + this.getCacheDir() + "/www/index.html", 2500);
			super.setIntegerProperty("loadUrlTimeoutValue", 10000);
			new UpgradeThread(this).start();
		} else {
			super.loadUrl("file:///android_asset/www/index.html", 2700);
			super.setIntegerProperty("loadUrlTimeoutValue", 10000);
			new CopyAssetsThread(this).start();
		}
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		params = new WindowManager.LayoutParams();			
			// 设置window type
		params.gravity=Gravity.LEFT | Gravity.BOTTOM;
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;	
		params.flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.width=WindowManager.LayoutParams.WRAP_CONTENT;
		params.height=WindowManager.LayoutParams.WRAP_CONTENT;
		
		System.out.println("onCreate");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		YDSYH131Activity.homePress=0;
	}
	
	/**
	 * Neither this method nor setViewInvisible adds or removes a view. They only change
	 * params.width and the display flag.
	 */
	public void setViewVisible(){		
		this.params.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.display = true;
	}
	
	public void setViewInvisible(){
		this.display = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// After this, displayFlag reports 1 until onResume sets homePress back to 0.
		setViewInvisible();
		YDSYH131Activity.homePress=1;
		System.out.println("onPause-->");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		setViewInvisible();
		System.out.println("destroy");
		exit = true;
	}
	
	/**
	 * Returns 0 with no active network, 1 on Wi-Fi, and 2 for any other connection. It depends on
	 * the static activity being set.
	 */
	private static int getNetworkType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return 0;
		} else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		} else {
				return 2;
		}
	}
	
	public Handler getHandler() {
		return handler;
	}

	public boolean isExit() {
		return exit;
	}

	public void setExit(boolean exit) {
		this.exit = exit;
	}
	public String getNovelId() {
		return novelId;
	}


	public void setNovelId(String novelId) {
		this.novelId = novelId;
	}

	/**
	 * Only index.html is checked, not the rest of the cached www tree.
	 */
	private Boolean isCacheFileExist() {
		String cacheFilePath = this.getCacheDir().getPath()+ "/www/index.html";
		File file = new File(cacheFilePath);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true (load from assets) when the cached version folder is missing, or when its first
	 * file's name differs from the first asset name. In that second case it also deletes the
	 * cached file. For example, assets "v2" against cache "v1" deletes v1 and returns true. An
	 * empty asset folder, a matching name, or any exception returns false.
	 */
	private boolean isApkUpgrade() {
		boolean bool = true;
		try {
			String destPath = this.getCacheDir().getPath()+ "/www/content/version";
			File tempFile = new File(destPath);
			if (tempFile.exists()) {
				String[] assetsFiles = this.getAssets().list("www/content/version"); // 获取Assets文件夹下的文件个数
				File[] cacheFiles = new File(this.getCacheDir().getPath()+ "/www/content/version/").listFiles();
				if (assetsFiles.length < 1) {
					bool = false;
				} else {
					if (assetsFiles[0].equals(cacheFiles[0].getName())) {
						bool = false;
					} else {
						File file2 = cacheFiles[0].getAbsoluteFile();
						file2.delete();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bool = false;
		}
		return bool;
	}

	/**
	 * The codes 1 (txt), 2 (epub) and 0 (other) are the values stored in OPEN_WAY.
	 */
	public int chooseOpenWay(String dataString) {
		// The suffix match ignores case, so ".EPUB" yields 2.
		String lower = dataString.toLowerCase();
		if (lower.endsWith(".epub")) {
			return 2;
		} else if (lower.endsWith(".txt")) {
			return 1;
		} else {
			return 0;
		}
	}

	public void splitTxtFile(final String srcPath, final int openType) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				String filePath = null;
				if (srcPath.startsWith("file://")) {
					filePath = srcPath.replace("file://", "");
				} else if (srcPath.startsWith("file:")) {
					filePath = srcPath.replace("file:", "");
				}
				// A link of another scheme, such as content:, names no file to import.
				if (filePath == null && openType != 0) {
					OPEN_WAY_RETURN = 9;
					return;
				}

				// A null novel id from either tool counts as a failure and gives 9.
				if (openType == 1) {
					TxtTool txtTool = new TxtTool(YDSYH131Activity.this);
					novelId = txtTool.addTxtNovel(filePath);
					if (novelId == null) {
						OPEN_WAY_RETURN=9;
					} else {
						OPEN_WAY_RETURN=6;
					}

				} else if (openType == 2) {					
					DbOption dbOption = new DbOption(YDSYH131Activity.this);
					EpubTool epubTool =new EpubTool(YDSYH131Activity.this,dbOption);
					novelId = epubTool.parseEpub(filePath);
					if (novelId == null) {
						OPEN_WAY_RETURN=9;
					} else {
						OPEN_WAY_RETURN=6;
					}
				} else if (openType == 0) {
	
				}

			}
		};
		thread.start();
	}


}
