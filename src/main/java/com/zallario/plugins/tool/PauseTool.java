package com.zallario.plugins.tool;

/**
 * 应用程序暂停辅助类
 */
public class PauseTool {
	/** 是否暂停下载 */
	public static boolean pause = false;
}
