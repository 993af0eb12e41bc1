/*
 * Handles book directory, content image and whole-book download requests from the Cordova web
 * layer by handing them to a ChaoxingTool, with book and chapter data looked up through a
 * DbOption. execute runs init and then dispatches on the action name. The directory action runs on
 * the calling thread, while the content and download actions are queued on Cordova's thread pool
 * and answer through the callback. Argument errors report code 9 and other failures report code 1.
 */
package com.zallario.plugins.init;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.bean.BookBean;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.MessageInfo;
import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.tool.ChaoxingTool;
import com.zallario.plugins.tool.FileTool;
import com.zallario.plugins.tool.PauseTool;
import com.zallario.plugins.tool.Util;

import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ChaoxingPlugin extends CordovaPlugin {

	public static final String DOWNLOAD = "downloadChaoxing";
	public static final String SHARE = "chaoxingShare";
	public static final String GET_DIRECTORY = "getDirectory";
	public static final String GET_CONTENT = "getContent";

	/**
	 * Passed together with the chapter count to Util.hasEnoughSDCardMemory before content is
	 * fetched.
	 */
	private static final long MAX_MEMORY = 300;

	private YDSYH131Activity activity;

	private ChaoxingTool chaoxingTool;

	private DbOption dbOption;

	private FileTool fileTool;

	/**
	 * Any exception raised on the calling thread, including one from the synchronous directory
	 * handler, becomes error 1 and a false return. Queued work reports its own errors through the
	 * callback.
	 */
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		boolean run = true;
		init();
		try {
			if (GET_DIRECTORY.equals(action)) {
				mDownloadChapter(args, callbackContext);
			} else if (GET_CONTENT.equals(action)) {
				mDownloadImages(args, callbackContext);
			} else if (DOWNLOAD.equals(action)) {
				mDownload(args, callbackContext);
			} else {
				run = false;
			}
		} catch (Exception e) {
			callbackContext.error(1);
			e.printStackTrace();
			run = false;
		}
		return run;
	}

	/**
	 * The DbOption, FileTool and ChaoxingTool are each built only once per plugin instance, while
	 * activity is refreshed on every call.
	 */
	private void init() {
		activity = (YDSYH131Activity) cordova.getActivity();
		if (dbOption == null) {
			dbOption = new DbOption(activity);
		}
		if (fileTool == null) {
			fileTool = new FileTool(activity);
		}
		if (chaoxingTool == null) {
			chaoxingTool = new ChaoxingTool(activity);
		}
	}

	private void mDownload(final JSONArray args,
			final CallbackContext callbackContext) {


		cordova.getThreadPool().execute(new Runnable() {
			public void run() {

				try {
					String spId = args.getString(0);
					String imageUrl = args.getString(1);
					// The two numeric arguments to downloadNovel are fixed at 1 here.
					chaoxingTool.downloadNovel(spId, 1, 1,
							callbackContext, imageUrl);
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(9);
				}
			}
		});
	}

	/**
	 * Runs on the thread that called execute, not on the thread pool. A bad argument is caught
	 * here and answered with error 9, so it never reaches execute.
	 */
	private void mDownloadChapter(JSONArray args,
			CallbackContext callbackContext) {
		try {
			String novelId = args.getString(0);
			int enterType = args.getInt(1);
			BookBean bookBean = dbOption.searchNovelById(novelId);
			if (bookBean == null) {
				callbackContext.error(1);
			} else {
				chaoxingTool.downloadDirectory(bookBean, callbackContext,
						enterType);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error(9);
		}
	}

	private void mDownloadImages(final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					// 延时2.5秒钟
					Thread.sleep(2500);
					// Clears the shared pause flag after the 2.5 second wait, so this download
					// starts unpaused.
					PauseTool.pause = false;
					if (!FileTool.isExistsSDCard()) {
						callbackContext.error(MessageInfo.CALLBACK_NO_SDCARD);
					} else {
						String novelId = args.getString(0);
						List<ChapterBean> chapterList = dbOption
								.searchChapterList(novelId);
						if (chapterList == null || chapterList.size() == 0) {
							callbackContext.error(1);
							return;
						}
						int length = chapterList.size();
						boolean fileNeedMemory = Util.hasEnoughSDCardMemory(
								MAX_MEMORY, length);
						if (!fileNeedMemory) {
							callbackContext
									.error(MessageInfo.CALLBACK_HASNO_SDCARD_MEMORY);
						} else {
							chaoxingTool.downloadImages(chapterList, novelId,
									callbackContext);
						}
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					callbackContext.error(1);
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(9);
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(1);
				}
			}
		});
	}
}
