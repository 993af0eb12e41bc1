/*
 * Cordova plugin that reads and downloads book chapter text for the JavaScript side. execute
 * builds its shared helpers on first use, then sends each action to a method that queues its work
 * on Cordova's thread pool and answers through the callback later. Chapter lists, book records and
 * the config XML come from DbOption. ParseXmlTool turns that XML into a config map, which
 * DownloadTool uses with the chapter data to fetch content. Reads come either from bundled assets
 * or from a per-book folder tree on external storage, and bad JSON arguments are reported as error
 * 9.
 */
package com.zallario.plugins.init;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.bean.BookBean;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.MessageInfo;
import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.tool.DownloadTool;
import com.zallario.plugins.tool.FileTool;
import com.zallario.plugins.tool.ParseXmlTool;
import com.zallario.plugins.tool.PauseTool;
import com.zallario.plugins.tool.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 下载解析插件
 * 
 */
public class ContentManager extends CordovaPlugin {
	/** 下载block */
	public static final String ACTION_GET_CONTENT = "getContent";
	/** 读取单个文件 */
	public static final String ACTION_READ_CONTENT = "readContent";
	/** 下载单个文件 */
	public static final String ACTION_DOWNLOAD_ONECONTENT = "downloadOneContent";

	/**
	 * Passed to Util.hasEnoughSDCardMemory together with the number of chapters to fetch: the
	 * whole list for getContent, 1 for a single chapter.
	 */
	private static final long MAX_MEMORY = 20;

	/**
	 * Taken from the static YDSYH131Activity.xxteActivity rather than from cordova. init retries
	 * this while it is null, but helpers already built from it are not rebuilt afterwards.
	 */
	private YDSYH131Activity activity;

	private ParseXmlTool parseXmlTool;
	private FileTool fileTool;
	private DbOption dbOption;
	private DownloadTool downloadTool;

	/**
	 * Returns false only for an unknown action, which Cordova reports as an invalid action. Every
	 * other action returns true at once and answers later from a worker thread, so only exceptions
	 * thrown before the work is queued reach this catch.
	 */
	@Override
	public boolean execute(String action, final JSONArray args,
			final CallbackContext callbackContext) {
		boolean retValue = true;

		init();

		try {
			if (ACTION_GET_CONTENT.equals(action)) {
				mDownloadAll(args, callbackContext);

			} else if (ACTION_READ_CONTENT.equals(action)) {
				mReadContent(args, callbackContext);

			} else if (ACTION_DOWNLOAD_ONECONTENT.equals(action)) {
				// Unlike getContent, which checks inside its worker, this SD-card check runs on
				// the calling thread, so a missing card is reported before any work is queued.
				if (!FileTool.isExistsSDCard()) {
					callbackContext.error(MessageInfo.CALLBACK_NO_SDCARD);
					return retValue;
				}
				mDownloadOneContent(args, callbackContext);

			} else {
				retValue = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(1);
			return false;
		}

		return retValue;
	}

	/**
	 * Runs on every action, but each helper is created only once and then reused. The order
	 * matters: fileTool and dbOption need the activity, and downloadTool needs both the activity
	 * and dbOption.
	 */
	private void init() {
		if (activity == null) {
			activity = YDSYH131Activity.xxteActivity;
		}
		if (parseXmlTool == null) {
			parseXmlTool = new ParseXmlTool();
		}
		if (fileTool == null) {
			fileTool = new FileTool(activity);
		}
		if (dbOption == null) {
			dbOption = new DbOption(activity);
		}
		if (downloadTool == null) {
			downloadTool = new DownloadTool(activity, dbOption);
		}
	}

	private void mDownloadAll(final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				try {
					// Waits 2.5 s on the pool thread and then clears the shared static
					// PauseTool.pause flag, so a pause set earlier does not carry into this run.
					Thread.sleep(2500);
					PauseTool.pause = false;
					if (!FileTool.isExistsSDCard()) {
						callbackContext.error(MessageInfo.CALLBACK_NO_SDCARD);
						return;
					}
					String novelId = args.getString(0);
					List<ChapterBean> novelDirList = dbOption
							.searchChapterList(novelId);
					// A missing or empty chapter list is answered as success with "2", not as an
					// error, and nothing is downloaded.
					if (novelDirList == null || novelDirList.size() == 0) {
						callbackContext.success("2");
						return;
					}
					// If no book is found, getXmlContent throws and the generic catch turns that
					// into error 1.
					BookBean bookBean = dbOption.searchNovelById(novelId);
					String xmlContent = bookBean.getXmlContent();
					if (Util.checkIsNull(xmlContent)) {
						callbackContext.error(1);
						return;
					}
					// Space is checked for the whole list at once; for example, 50 chapters gives
					// hasEnoughSDCardMemory(20, 50).
					int fileLength = novelDirList.size();
					boolean hasEnoughMemory = Util.hasEnoughSDCardMemory(
							MAX_MEMORY, fileLength);
					if (!hasEnoughMemory) {
						callbackContext.error(MessageInfo.CALLBACK_HASNO_SDCARD_MEMORY);
						return;
					}
					Map<String, String> configMap = parseXmlTool
							.getConfig(xmlContent);
					// Nothing is sent on the callback after this call unless it throws, so
					// downloadTool must answer it.
					downloadTool.downloadContent(novelDirList, novelId,
							callbackContext, configMap);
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

	private void mReadContent(final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				try {
					String md5 = args.getString(0);
					String dirName = args.getString(1);
					// A 33-character key names a file bundled under www/content in the app's
					// assets. Any other length is treated as a downloaded chapter on external
					// storage.
					if (md5.length() == 33) {
						String fileName = "www/content/" + md5;
						String content = fileTool.readFileFromAsset(
								cordova.getActivity(), fileName);
						callbackContext.success(content);
					} else {
						// Files are split into folders by the first two characters of the key: key
						// "ab12…" with dirName "b7" maps to
						// <sdcard>/appcarrier/bookclub/b7/ab/ab12…. A key shorter than two
						// characters throws here and ends as error 1.
						String secondDir = md5.substring(0, 2);
						File baseDir = new File(FileTool.getSDCardPath()
								+ "/appcarrier/bookclub");
						File file = new File(FileTool.getSDCardPath()
								+ "/appcarrier/bookclub" + "/" + dirName
								+ "/" + secondDir + "/" + md5);
						// dirName and the key both come from JavaScript, so the resolved path is
						// checked against the base folder. A dirName such as "../x" resolves
						// outside it and is refused with error 1.
						if (!isInsideDir(baseDir, file)) {
							callbackContext.error(1);
							return;
						}
						// When the file is missing, the stored key is cleared through
						// dbOption.clearMd5 before error 1 is reported.
						if (!file.exists()) {
							dbOption.clearMd5(null, md5, dirName);
							callbackContext.error(1);
						} else {
							// readChapterFile takes the folder relative to the base plus the key,
							// and a null result is reported as error 1.
							String content = FileTool.readChapterFile(dirName
									+ "/" + secondDir, md5);
							if (content == null) {
								callbackContext.error(1);
							} else {
								callbackContext.success(content);
							}
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					callbackContext.error(1);
				} catch (IOException e) {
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

	/**
	 * Compares canonical paths, in which "." and ".." are already resolved. The added separator
	 * stops a sibling folder from matching on a shared prefix: base /s/bookclub accepts
	 * /s/bookclub/a/b but not /s/bookclub2/a, and it also rejects the base folder itself.
	 */
	private static boolean isInsideDir(File baseDir, File file)
			throws IOException {
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	private void mDownloadOneContent(final JSONArray args,
			final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {

			@Override
			public void run() {
				try {
					String chapterId = args.getString(0);
					// Looks up the chapter and its book by chapterId. If no book is found, the
					// generic catch reports error 1.
					ChapterBean chapterBean = dbOption
							.searchChapterById(chapterId);
					BookBean bookBean = dbOption
							.searchNovelByChapterId(chapterId);
					String xmlContent = bookBean.getXmlContent();
					if (Util.checkIsNull(xmlContent)) {
						callbackContext.error(1);
						return;
					}
					// The book's chapter count must be positive, and it is passed to
					// downloadOneContent together with the chapter.
					int chapterCount = dbOption.searchChapterCount(bookBean
							.getBookId());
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
					Map<String, String> configMap = parseXmlTool
							.getConfig(xmlContent);
					String md5 = downloadTool.downloadOneContent(chapterCount,
							chapterBean, configMap);
					// A null or empty key, as judged by Util.checkIsNull, means failure; otherwise
					// the key is the success value.
					if (!Util.checkIsNull(md5)) {
						callbackContext.success(md5);
					} else {
						callbackContext.error(1);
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
