/*
 * Hides the progress layout passed to the constructor once the WebView reports that a page has
 * finished loading.
 */
package com.zallario.plugins.openmz;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class MyWebviewclient extends WebViewClient {
	private LinearLayout progress;

	public MyWebviewclient(LinearLayout layout) {
		this.progress = layout;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		progress.setVisibility(View.INVISIBLE);
	}

}
