package com.zallario.plugins.appinstall;

/**
 * 下载进度监听
 */
public interface DownloadProgressListener {
	/** 已下载的总字节数 */
	public void onDownloadSize(int size);
}
