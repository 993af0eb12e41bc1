/*
 * Splits one HTTP file into threadNum byte ranges and fetches them in parallel into a local file
 * that is sized in advance. The constructor blocks on a HEAD request to learn the size and throws
 * RuntimeException on a non-200 reply or an I/O error, so download can only follow a successful
 * construction. Each worker writes at its own offset. The shared downloadSize counter and the
 * listener call are guarded by the Downloader's monitor, and download checks the total after
 * joining every worker.
 */
package com.zallario.plugins.appinstall;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程分段下载：文件按线程数分成几段，各线程用Range请求下载自己的一段
 */
public class Downloader {
	private String url;
	private File saveFile;
	private int threadNum;
	private int fileSize;
	/**
	 * Bytes written by all workers together; it is updated only under this object's lock and read
	 * after join.
	 */
	private int downloadSize = 0;

	/**
	 * @param fileName 保存的文件名，为null时取URL的最后一段
	 */
	public Downloader(Context context, String url, File saveDir, String fileName, int threadNum) {
		this.url = url;
		this.threadNum = threadNum;
		if (fileName == null) {
			// Takes everything after the last slash, query included: a url ending in
			// "/files/app.apk?x=1" names the file "app.apk?x=1".
			fileName = url.substring(url.lastIndexOf('/') + 1);
		}
		this.saveFile = new File(saveDir, fileName);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("HEAD");
			if (conn.getResponseCode() != 200) {
				throw new RuntimeException("server no response: " + conn.getResponseCode());
			}
			// This is -1 when the server sends no Content-Length.
			fileSize = conn.getContentLength();
			conn.disconnect();
		} catch (java.io.IOException e) {
			throw new RuntimeException("can not connect " + url, e);
		}
	}

	/** 文件大小（Content-Length） */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * 下载文件，每收到一块数据报告一次已下载的总量，下载完成时最后一次报告等于文件大小
	 */
	public void download(final DownloadProgressListener listener) throws Exception {
		RandomAccessFile file = new RandomAccessFile(saveFile, "rw");
		// Sizing the file first lets every thread seek to its start before the earlier ranges
		// exist.
		file.setLength(fileSize);
		file.close();
		// Ceiling division: with fileSize 10 and threadNum 3, block is 4 and the ranges are 0-3,
		// 4-7 and 8-9.
		int block = (fileSize + threadNum - 1) / threadNum;
		Thread[] threads = new Thread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			final int start = i * block;
			// The end is inclusive and clamped to the last byte. With fileSize 2 and threadNum 3,
			// block is 1, so thread 2 gets start 2 and end 1.
			final int end = Math.min(fileSize, start + block) - 1;
			threads[i] = new Thread() {
				public void run() {
					// The clamp above produced an empty range, so this thread sends no request and
					// adds nothing.
					if (start > end) {
						return;
					}
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
						conn.setConnectTimeout(5000);
						// HTTP Range ends are inclusive, which matches end.
						conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
						InputStream in = conn.getInputStream();
						RandomAccessFile out = new RandomAccessFile(saveFile, "rw");
						// Each thread opens its own RandomAccessFile, so the file positions of
						// different threads never interfere.
						out.seek(start);
						byte[] buffer = new byte[8192];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
							// The lock keeps concurrent += updates from being lost and makes
							// reports rise in order; the listener runs on the worker thread while
							// holding this lock.
							synchronized (Downloader.this) {
								downloadSize += len;
								listener.onDownloadSize(downloadSize);
							}
						}
						out.close();
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// A failed worker only prints its exception, so the shortfall shows here: 6 of 10 bytes
		// throws "download incomplete: 6/10".
		if (downloadSize != fileSize) {
			throw new Exception("download incomplete: " + downloadSize + "/" + fileSize);
		}
	}
}
