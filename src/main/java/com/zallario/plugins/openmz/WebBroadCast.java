/*
 * Shows a web page in a floating dialog positioned by the left, top, width and height extras when
 * "android.web.open" arrives, and closes it on "android.web.close". The dialog, its WebView and
 * openFlag are static. As a result, the close broadcast, the close button and the back-key cancel
 * handler all act on the page opened last, and WebPlugin can read openFlag to learn whether a page
 * is up. The WebView is built on the application context and added to the inflated layout in code,
 * and each close path destroys it.
 */
package com.zallario.plugins.openmz;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zallario.ebook.YDSYH131.R;
import com.zallario.ebook.YDSYH131.YDSYH131Activity;

class WebBroadCast extends BroadcastReceiver {
	public static Dialog dialog;
	public static Activity activity;
	public static WebView webView;
	public static boolean openFlag = false;
	public static final String MODE = "1";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		activity = YDSYH131Activity.activity;
		if("android.web.open".equals(intent.getAction())){
			// An open request is ignored while a dialog is showing, so only one page is on screen
			// and the first URL stays.
			if(dialog == null || !dialog.isShowing()){
				openWeb(intent);
				openFlag = true;
			}
		}else if("android.web.close".equals(intent.getAction())){
			closeDialog();
			openFlag = false;
		}
	}

	private void openWeb(Intent intent) {
		LayoutInflater layoutInflater=activity.getLayoutInflater();		
		View view=layoutInflater.inflate(R.layout.web, null);
		LinearLayout webLayout = (LinearLayout) view.findViewById(R.id.webLayout);
		// Each open replaces the static reference with a new view built on the application
		// context.
		webView = new WebView(activity.getApplicationContext());
		webLayout.addView(webView);
		ImageView close = (ImageView) view.findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeDialog();
				openFlag = false;
			}
		});
		LinearLayout progress = (LinearLayout)view.findViewById(R.id.progress);
		String url = intent.getStringExtra("url");
		WebSettings websetting = webView.getSettings();
		websetting.setJavaScriptEnabled(true);
		websetting.setDatabaseEnabled(true);
		websetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
		websetting.setGeolocationEnabled(false);
		MyWebviewclient client = new MyWebviewclient(progress);
		webView.setWebViewClient(client);
		webView.loadUrl(url);
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// 按返回键关闭时同样释放WebView并清除标志
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				webView.destroy();
				openFlag = false;
			}
		});
		Window mwindow = dialog.getWindow();
		WindowManager.LayoutParams lp = mwindow.getAttributes();
	    int left = intent.getIntExtra("left",0);
		int top = intent.getIntExtra("top",0);
		int height =intent.getIntExtra("height",320);
		int width =intent.getIntExtra("width",480);
		String mode = intent.getStringExtra("mode");
		lp.x = left;
		lp.y = top;
		lp.height = height;
		lp.width = width;
		lp.gravity = Gravity.TOP | Gravity.LEFT; 
		// any mode other than "1" makes the dialog non-focusable
		if(!MODE.equals(mode)){
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		}
		mwindow.setAttributes(lp);
		dialog.show();
	}
	
	/**
	 * Destroys the WebView before dismissing; openFlag is reset by the callers, not here, and
	 * dismiss does not fire the cancel listener, so destroy runs once on this path.
	 */
	private void closeDialog() {
		if(dialog!=null&&dialog.isShowing()){ 
		    webView.destroy();
		    dialog.dismiss();
		   } 
	}

}
