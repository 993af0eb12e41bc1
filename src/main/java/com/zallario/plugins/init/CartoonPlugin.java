/*
 * Routes comic download requests from the Cordova web layer to a CartoonTool, which uses a
 * DbOption to look up books and chapters. execute first runs init and then picks a handler by
 * action string. The season, chapter, whole-season image, comic and single-image handlers read
 * their JSON arguments and do the work on Cordova's thread pool, then answer through the given
 * callback; the online-image and pause actions run on the calling thread. The callback gets code 9
 * for unreadable arguments and code 1 for a missing book, empty data or other failures. Pausing
 * and resuming meet through the static PauseTool.pause flag, which the pause action sets and the
 * whole-season image download clears.
 */
package com.zallario.plugins.init;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.bean.BookBean;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.MessageInfo;
import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.tool.CartoonTool;
import com.zallario.plugins.tool.CartoonXmlTool;
import com.zallario.plugins.tool.FileTool;
import com.zallario.plugins.tool.PauseTool;
import com.zallario.plugins.tool.Util;

import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CartoonPlugin extends CordovaPlugin {

	/** 获取漫画季数 */
	public static final String ACTION_GET_SEASON = "getSeason";
	/** 获取下载漫画集 */
	public static final String ACTION_GET_CHAPTER = "getChapter";
	/** 下载漫画集 */
	public static final String ACTION_DOWNLOAD_CARTOON = "downloadCartoon";
	/** 下载每季的所有漫画 */
	public static final String ACTION_GET_CARTOONIMAGE = "getCartoonImage";
	/** 下载单张图片 */
	public static final String ACTION_DOWNLOAD_ONE_IMAGE = "downloadOneImage";
	/** 在线下载每季的所有漫画 */
	public static final String ACTION_DOWNLOADIMAGE_ONLINE = "downloadImageOnline";
	/** 暂停下载 */
	public static final String ACTION_PAUSE = "pauseDownloadImage";

	/**
	 * Passed together with a chapter count to Util.hasEnoughSDCardMemory before any image download
	 * starts.
	 */
	private static final long MAX_MEMORY = 300L;

	/**
	 * Created once per plugin instance by init and handed to cartoonTool, so every handler queries
	 * the same DbOption.
	 */
	private DbOption dbOption;

	private CartoonXmlTool xmlTool;

	private YDSYH131Activity activity;
	private CartoonTool cartoonTool;

	/**
	 * Returns false only for an unknown action or when an exception reaches the outer catch
	 * blocks. Work queued on the thread pool reports through the callback later, so true means the
	 * request was accepted, not that it finished. Exceptions thrown inside the queued runnables
	 * never reach these catch blocks.
	 */
	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) {
		init();
		boolean run = true;
		try {
			if (ACTION_GET_SEASON.equals(action)) {
				mDownloadSeason(args, callbackContext);
			} else if (ACTION_GET_CHAPTER.equals(action)) {
				mDownloadChapter(args, callbackContext);
			} else if (ACTION_GET_CARTOONIMAGE.equals(action)) {
				mDownloadImages(args, callbackContext);
			} else if (ACTION_DOWNLOAD_CARTOON.equals(action)) {
				mDownload(args, callbackContext);
			} else if (ACTION_DOWNLOAD_ONE_IMAGE.equals(action)) {
				// The SD card is checked here, before anything is queued, so a missing card fails
				// at once without starting a background task.
				if (!FileTool.isExistsSDCard()) {
					callbackContext.error(MessageInfo.CALLBACK_NO_SDCARD);
					return true;
				}
				mDownloadOneImage(args, callbackContext);
			} else if (ACTION_DOWNLOADIMAGE_ONLINE.equals(action)) {
				// Unlike the other download actions, the book lookup and the downloadImageOnline
				// call run on the thread that called execute.
				String novelId = args.getString(0);
				String seasonId = args.getString(1);
				String cartoonId = args.getString(2);
				BookBean bookBean = dbOption.searchNovelById(novelId);
				if (bookBean == null) {
					callbackContext.error(1);
				} else {
					cartoonTool.downloadImageOnline(callbackContext, bookBean,
							seasonId, cartoonId);
				}
			} else if (ACTION_PAUSE.equals(action)) {
				// Raising the shared flag and handing this callback to CartoonTool lets the
				// running download notice the pause and report through it. The sleep then blocks
				// the calling thread for 3 seconds before this action answers "4" itself.
				PauseTool.pause = true;
				CartoonTool.callbackContext = callbackContext;
				try {
					Thread.sleep(3000);
					callbackContext.success("4");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				run = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error(9);
			run = false;
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(1);
			run = false;
		}
		return run;
	}

	/**
	 * activity is refreshed on every call, while the DbOption, CartoonXmlTool and CartoonTool are
	 * built only on the first call. cartoonTool has to be built last because it takes the other
	 * two objects and this plugin.
	 */
	private void init() {
		activity = (YDSYH131Activity) cordova.getActivity();
		if (dbOption == null) {
			dbOption = new DbOption(activity);
		}
		if (xmlTool == null) {
			xmlTool = new CartoonXmlTool();
		}
		if (cartoonTool == null) {
			cartoonTool = new CartoonTool(activity, dbOption, xmlTool, this);
		}
	}

	private void mDownload(final JSONArray args,
			final CallbackContext callbackContext) {


		cordova.getThreadPool().execute(new Runnable() {
			public void run() {

				try {
					String novelId = args.getString(0);
					String imageUrl = args.getString(1);
					// The second argument to downloadCartoon is fixed at 1 here.
					cartoonTool.downloadCartoon(novelId, 1,
							callbackContext, imageUrl);
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(9);
				}
			}
		});

	}

	private void mDownloadSeason(final JSONArray args,
			final CallbackContext callbackContext) {


		cordova.getThreadPool().execute(new Runnable() {
			public void run() {

				try {
					String novelId = args.getString(0);
					// enterType is read as an int, so a non-numeric value throws JSONException and
					// the callback gets error 9.
					int enterType = args.getInt(1);
					BookBean bookBean = dbOption.searchNovelById(novelId);
					if (bookBean == null) {
						callbackContext.error(1);
					} else {
						cartoonTool.downloadSeason(bookBean,
								callbackContext, enterType);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(9);
				}
			}
		});
	}

	private void mDownloadChapter(final JSONArray args,
			final CallbackContext callbackContext) {

		cordova.getThreadPool().execute(new Runnable() {
			public void run() {

				try {
					String novelId = args.getString(0);
					String seasonId = args.getString(1);
					BookBean bookBean = dbOption.searchNovelById(novelId);
					if (bookBean == null) {
						callbackContext.error(1);
					} else {
						cartoonTool.downloadChapter(bookBean, seasonId,
								callbackContext);
					}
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

	private void mDownloadImages(final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					// 延时2.5秒钟
					Thread.sleep(2500);
					// Clears the flag that pauseDownloadImage sets, so the new download starts
					// unpaused; this happens only after the 2.5 second wait above.
					PauseTool.pause = false;
					if (!FileTool.isExistsSDCard()) {
						callbackContext.error(MessageInfo.CALLBACK_NO_SDCARD);
					} else {
						String novelId = args.getString(0);
						String seasonId = args.getString(1);
						List<ChapterBean> chapterList = dbOption
								.searchChaptersOfOneSeason(seasonId);
						// A missing or empty chapter list ends with error 1 before any space
						// check.
						if (chapterList == null || chapterList.size() == 0) {
							callbackContext.error(1);
							return;
						}
						int length = chapterList.size();
						// The space check scales with the number of chapters; for example, a
						// season with 12 chapters passes 300 and 12.
						boolean fileNeedMemory = Util.hasEnoughSDCardMemory(
								MAX_MEMORY, length);
						if (!fileNeedMemory) {
							callbackContext
									.error(MessageInfo.CALLBACK_HASNO_SDCARD_MEMORY);
						} else {
							cartoonTool.downloadImages(novelId, chapterList,
									seasonId, callbackContext);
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

	private void mDownloadOneImage(final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					String novelId = args.getString(0);
					String chapterId = args.getString(1);
					ChapterBean chapterBean = dbOption
							.searchChapterById(chapterId);
					// 计算漫画的总共集数
					int chapterCount = dbOption.searchChapterCount(novelId);
					// A count of zero or less means the book has no chapters recorded, so the
					// request fails with error 1 before the space check.
					if (chapterCount <= 0) {
						callbackContext.error(1);
						return;
					}
					// Only one image is fetched, so the space check passes a count of 1.
					boolean fileNeedMemory = Util.hasEnoughSDCardMemory(MAX_MEMORY,
							1);
					if (!fileNeedMemory) {
						callbackContext.error(MessageInfo.CALLBACK_HASNO_SDCARD_MEMORY);
					} else {
						String str = cartoonTool.downloadImage(novelId,
								chapterBean, chapterCount);
						// downloadImage signals failure with null; any non-null string is passed
						// to the page as the success result.
						if (str != null) {
							callbackContext.success(str);
						} else {
							callbackContext.error(1);
						}
					}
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
