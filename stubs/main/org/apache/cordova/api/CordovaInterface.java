/*
 * Stand-in for Cordova 2.x (PhoneGap) CordovaInterface: the host activity as the plugins see it.
 */
package org.apache.cordova.api;

import java.util.concurrent.ExecutorService;

import android.app.Activity;

/**
 * Only two of Cordova's methods; it also starts activities for results.
 */
public interface CordovaInterface {
	Activity getActivity();

	ExecutorService getThreadPool();
}
