/*
 * Cordova plugin for magazine-style books that downloads whole magazines, chapter directories,
 * chapter images and single images, handing the work to MagazineTool. execute builds the shared
 * DbOption, MagazineXmlTool and MagazineTool once, then routes each action. Most actions run on
 * Cordova's thread pool and answer later through the callback, while downloadChapterOnline calls
 * MagazineTool directly on the calling thread. Bad JSON arguments are reported as 9; other
 * failures use 1 or a MessageInfo code.
 */
package com.zallario.plugins.init;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.bean.BookBean;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.MessageInfo;
import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.tool.FileTool;
import com.zallario.plugins.tool.MagazineTool;
import com.zallario.plugins.tool.MagazineXmlTool;
import com.zallario.plugins.tool.PauseTool;
import com.zallario.plugins.tool.Util;

import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MagazinePlugin extends CordovaPlugin {
	/** download book */
	public static final String ACTION_DOWNLOAD_MAGAZINE = "downloadMagazine";

	public static final String ACTION_DOWNLOAD_CHAPTER = "downloadChapter";

	public static final String ACTION_DOWNLOAD_ONE_IMAGE = "downloadOneImage";
	/** download images */
	public static final String ACTION_DOWNLOAD_IMAGES = "downloadImages";

	/** download chapter online */
	public static final String ACTION_DOWNLOAD_CHAPTER_ONLINE = "downloadChapterOnline";

	public static final String ACTION_GET_DOWNLOAD_TYPE = "getDownloadType";

	/**
	 * Passed to Util.hasEnoughSDCardMemory along with the number of chapters, or 1 for a single
	 * image.
	 */
	private static final long MAX_MEMORY = 300;

	private YDSYH131Activity activity;

	private MagazineXmlTool xmlTool;
	private DbOption dbOption;
	private MagazineTool magazineTool;

	/**
	 * Unknown actions return false. The two catches only see errors thrown on this thread, such as
	 * bad arguments for downloadChapterOnline, and both send the error and then return false.
	 */
	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) {
		boolean retValue = true;

		init();

		try {
			if (ACTION_DOWNLOAD_CHAPTER_ONLINE.equals(action)) {
				String novelId = args.getString(0);
				String chapterId = args.getString(1);
				// Runs synchronously and passes the callback along, so MagazineTool must answer
				// the JavaScript side.
				magazineTool.downloadOnline(callbackContext, novelId, chapterId);
			} else if (ACTION_DOWNLOAD_IMAGES.equals(action)) {
				mDownloadImages(args, callbackContext);
			} else if (ACTION_DOWNLOAD_MAGAZINE.equals(action)) {
				mDownload(args, callbackContext);
			} else if (ACTION_DOWNLOAD_CHAPTER.equals(action)) {
				mDownloadChapter(args, callbackContext);
			} else if (ACTION_DOWNLOAD_ONE_IMAGE.equals(action)) {
				// The SD-card check for a single image happens here, before the work is queued,
				// whereas downloadImages checks inside its worker.
				if (!FileTool.isExistsSDCard()) {
					callbackContext.error(MessageInfo.CALLBACK_NO_SDCARD);
					return retValue;
				}
				mDownloadOneImage(args, callbackContext);
			} else {
				retValue = false;
			}
		} catch (JSONException e) {
			callbackContext.error(9);
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			callbackContext.error(1);
			e.printStackTrace();
			return false;
		}

		return retValue;
	}

	/**
	 * The activity comes from cordova, cast to YDSYH131Activity. dbOption and xmlTool must exist
	 * before magazineTool, because magazineTool receives both.
	 */
	private void init() {
		if (activity == null) {
			activity = ((YDSYH131Activity) cordova.getActivity());
		}
		if (dbOption == null) {
			dbOption = new DbOption(activity);
		}
		if (xmlTool == null) {
			xmlTool = new MagazineXmlTool();
		}
		if (magazineTool == null) {
			magazineTool = new MagazineTool(dbOption, xmlTool, activity);
		}

	}

	private void mDownload(final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				try {
					String novelId = args.getString(0);
					String imageUrl = args.getString(1);
					// The second argument is fixed at 1. The image URL from JavaScript is passed
					// as given, and MagazineTool answers through the callback.
					magazineTool.downloadMagazine(novelId, 1,
							callbackContext, imageUrl);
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

			@Override
			public void run() {
				try {
					String novelId = args.getString(0);
					// enterType is read as an int and passed on unchanged. A missing book record
					// gives error 1 without calling MagazineTool.
					int enterType = args.getInt(1);
					BookBean bookBean = dbOption.searchNovelById(novelId);
					if (bookBean == null) {
						callbackContext.error(1);
					} else {
						magazineTool.downloadDirectory(bookBean,
								callbackContext, enterType);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(9);
				}
			}
		});
	}

	private void mDownloadImages(final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Uses the same start sequence as the chapter-text download: wait 2.5 s on the
					// pool thread, clear the shared pause flag, then check for the card.
					Thread.sleep(2500);
					PauseTool.pause = false;
					if (!FileTool.isExistsSDCard()) {
						callbackContext.error(MessageInfo.CALLBACK_NO_SDCARD);
						return;
					}
					String novelId = args.getString(0);
					List<ChapterBean> novelDirList = dbOption
							.searchChapterList(novelId);
					// No chapters means success "2" with nothing downloaded.
					if (novelDirList == null || novelDirList.size() == 0) {
						callbackContext.success("2");
						return;
					}
					int fileLength = novelDirList.size();
					// Space is checked for every chapter at once; for example, 12 chapters gives
					// hasEnoughSDCardMemory(300, 12).
					boolean fileNeedMemory = Util.hasEnoughSDCardMemory(
							MAX_MEMORY, fileLength);
					if (!fileNeedMemory) {
						callbackContext.error(MessageInfo.CALLBACK_HASNO_SDCARD_MEMORY);
						return;
					}
					magazineTool.downloadImages(novelDirList, novelId,
							callbackContext);
				} catch (InterruptedException e) {
					e.printStackTrace();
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

			@Override
			public void run() {
				try {
					String novelId = args.getString(0);
					String chapterId = args.getString(1);
					ChapterBean chapterBean = dbOption
							.searchChapterById(chapterId);
					// The count is looked up by novelId, and a count of zero or less ends with
					// error 1 before any space check.
					int chapterCount = dbOption.searchChapterCount(novelId);
					if (chapterCount <= 0) {
						callbackContext.error(1);
						return;
					}
					boolean hasEnoughMemory = Util.hasEnoughSDCardMemory(
							MAX_MEMORY, 1);
					if (!hasEnoughMemory) {
						callbackContext.error(MessageInfo.CALLBACK_HASNO_SDCARD_MEMORY);
						return;
					}
					String md5 = magazineTool.downloadImage(novelId,
							chapterBean, chapterCount);
					// A null key from downloadImage is reported as error 1; any other value is
					// sent as the success result.
					if (md5 != null) {
						callbackContext.success(md5);
					} else {
						callbackContext.error(1);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(9);
				}
			}
		});
	}
}
