/*
 * Records each real WebView that loads a URL in the static list, so a test can reach the page of a
 * running activity. The list is shared by all instances and all tests in the process.
 */
package com.zallario.plugins.init;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import android.webkit.WebView;

/** Robolectric's WebView, remembering each one that loads a page, so a test can play the page's part. */
@Implements(WebView.class)
public class CreatedWebViews extends ShadowWebView {
	public static final List<WebView> loaded = new ArrayList<WebView>();
	@RealObject
	private WebView view;

	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		// A view that loads several URLs is added only once, so each index in loaded is a
		// different view.
		if (!loaded.contains(view)) {
			loaded.add(view);
		}
	}
}
