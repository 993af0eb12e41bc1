/*
 * Contract for an executable task, with integer state codes and a relative default download path.
 */
package com.zallario.plugins.shudian.utils;

public interface Task {
	public static final int INIT = 1;
	public static final int PAUSE = 2;
	public static final int DOWNLOADING = 3;
	public static final int INTERRUPT = 4;
	
	public static final String downloadPath = "sdcard/temp";
	
	public void execute();
}
