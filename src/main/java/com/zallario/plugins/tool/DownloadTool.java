/*
 * Downloads a book's chapter directory and its chapter texts, and reports the results through
 * Cordova CallbackContext codes: "2" for done, "4" for paused, and error(1) or CALLBACK_NO_NETWORK
 * for failure. downloadDirectory either parses and stores the whole chapter list at once (dirType
 * 0), or answers immediately and refreshes a serialized book's list on a background thread.
 * downloadContent walks the chapters through downloadOneContent and retries failures at the end of
 * each batch of DOWNLOAD_COUNT. A pause is signalled by the static PauseTool.pause flag and
 * answered once on the static callbackContext field.
 */
package com.zallario.plugins.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.bean.BookBean;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.MessageInfo;
import com.zallario.plugins.db.impl.DbOption;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;

public class DownloadTool {

	private YDSYH131Activity activity;

	public static CallbackContext callbackContext;

	private static int DOWNLOAD_COUNT = 10;

	private List<ChapterBean> unDownloadList = new ArrayList<ChapterBean>();

	private ParseHtmlTool parseHtmlTool;

	private ParseXmlTool parseXmlTool;

	private FileTool fileTool;

	private DbOption dbOption;

	/**
	 * The context must be a YDSYH131Activity or the cast throws; its isExit and system services
	 * are used by the download loops.
	 */
	public DownloadTool(Context context, DbOption dbOption) {
		this.dbOption = dbOption;
		this.activity = (YDSYH131Activity) context;
		if(fileTool == null){
			fileTool = new FileTool(context);
		}
		if (parseHtmlTool == null) {
			parseHtmlTool = new ParseHtmlTool();
		}
		if (parseXmlTool == null) {
			parseXmlTool = new ParseXmlTool();
		}
	}

	/**
	 * Returns the ConnectivityManager type of the active network, or -1 when there is no active
	 * network or background data is turned off.
	 */
	public int getNetworkType() {
		int netType = -1;
		ConnectivityManager conManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			boolean flag = conManager.getBackgroundDataSetting();
			if (flag) {
				netType = networkInfo.getType();
			}
		}
		return netType;
	}

	/**
	 * 解析下载了一篇文章
	 * 
	 * @param count
	 * @param chapterBean
	 * @param configMap
	 */
	public synchronized String downloadOneContent(int count, ChapterBean chapterBean, Map<String, String> configMap) {
		// The method is synchronized on this tool, so calls on the same instance run one at a
		// time.
		String md5 = null;
		try {
			String chapterUrl = chapterBean.getUrl();
			String novelId = chapterBean.getSeasonBean().getBookBean().getBookId();
			md5 = chapterBean.getMd5();
			// A chapter that already carries an md5 counts as downloaded and is returned without
			// being fetched.
			if (!Util.checkIsNull(md5)) {
				return md5;
			}
			String content = parseHtmlTool.parseHtmltoGetContent(chapterUrl, configMap);
			if (content == null) {
				return null;
			}
			String text = ParseHtmlTool.htmlToText(content);
			if (text == null) {
				return null;
			}
			// The stored name is the MD5 of the chapter URL's UTF-8 bytes; the first argument
			// joins the book id and the md5's first two characters, for example novelId/3f for an
			// md5 starting with "3f".
			md5 = Util.getMD5(chapterUrl.getBytes("utf-8"));
			FileTool.writeChapterFile(novelId + "/" + md5.substring(0, 2), md5, text);
			// The md5 is set on the bean before the database update, so after a failed update this
			// call returns null, but a later call on the same bean returns the md5 without
			// fetching.
			chapterBean.setMd5(md5);
			boolean flag = dbOption.updateChapterMd5(chapterBean, novelId, count);
			if (!flag) {
				return null;
			}
		} catch (UnsupportedEncodingException e) {
			md5 = null;
			e.printStackTrace();
		} catch (IOException e) {
			md5 = null;
			e.printStackTrace();
		} catch (Exception e) {
			md5 = null;
			e.printStackTrace();
		}
		return md5;
	}

	public ParseHtmlTool getParseHtmlTool() {
		return parseHtmlTool;
	}

	public void setParseHtmlTool(ParseHtmlTool parseHtmlTool) {
		this.parseHtmlTool = parseHtmlTool;
	}

	/**
	 * 下载目录
	 */
	public void downloadDirectory(BookBean bookBean, CallbackContext callbackContext, int enterType) {
		// dirType 0 parses the whole directory now. Every failure clears the book's data when
		// enterType is 0 and answers error(1).
		String novelId = bookBean.getBookId();
		int dirType = bookBean.getDirType();
		int serialize = bookBean.getSerialize();
		String url = bookBean.getUrl();
		String xml = bookBean.getXmlContent();
		try {
			if (dirType == 0) {
				if (Util.checkIsNull(xml)) {
					clearNovelInfo(dbOption, enterType, novelId);
					callbackContext.error(1);
					return;
				}
				Map<String, String> configMap = parseXmlTool.getConfig(xml);
				List<Map<String, Object>> list = parseHtmlTool.parseHtmltoGetChapter(url, configMap);
				if (list == null || list.size() == 0) {
					clearNovelInfo(dbOption, enterType, novelId);
					callbackContext.error(1);
					return;
				}
				// postGetChapterCount derives from the parsed list the count that is passed to
				// insertChapters; zero or less counts as failure.
				int chapterCount = parseHtmlTool.postGetChapterCount(list);
				if (chapterCount <= 0) {
					clearNovelInfo(dbOption, enterType, novelId);
					callbackContext.error(1);
					return;
				}
				boolean flag = dbOption.insertChapters(list, novelId, chapterCount, 1);
				if (flag) {
					callbackContext.success("2");
				} else {
					clearNovelInfo(dbOption, enterType, novelId);
					callbackContext.error(1);
				}
			} else {
				// For any other dirType the caller is answered "2" at once, and only a serialized
				// book (serialize not 0) then refreshes its list in the background, so the answer
				// never waits for that refresh.
				if (serialize == 0) {
					callbackContext.success("2");
					return;
				}
				callbackContext.success("2");
				getSerializeDirectory(parseHtmlTool, parseXmlTool, dbOption, bookBean);
			}
		} catch (Exception e) {
			e.printStackTrace();
			clearNovelInfo(dbOption, enterType, novelId);
			// After an exception, dirType 1 still answers "2", and every other dirType answers
			// error(1).
			if (dirType == 1) {
				callbackContext.success("2");
			} else {
				callbackContext.error(1);
			}
		}
	}

	/**
	 * 下载内容
	 * 
	 * @param configMap
	 */
	public void downloadContent(List<ChapterBean> chapterList, String novelId, CallbackContext callbackContext, Map<String, String> configMap) {
		try {
			int count = chapterList.size();

			// The batch end is loopCount * downloadCount: with 25 chapters, retries run after
			// chapters 10 and 20, and failures among chapters 21 to 25 get no retry pass in this
			// call.
			int loopCount = 1;
			int downloadCount = DOWNLOAD_COUNT;

			// unDownloadList is an instance field, so it is cleared here and holds only this run's
			// failures.
			unDownloadList.clear();
			for(int i=1;i<=count;i++) {
				if (activity.isExit()) {
					// 用户退出应用，不再回应
					return;
				}
				// A lost connection ends the run with CALLBACK_NO_NETWORK on the parameter, and
				// chapters already written stay written.
				if (!Util.isNetworkConnected(activity)) {
					// 网络没开，或者不能后台访问
					callbackContext.error(MessageInfo.CALLBACK_NO_NETWORK);
					return ;
				}
				// A pause answers "4" on the static callbackContext, not on the parameter, and
				// nulls that field so the pause is reported only once; the parameter gets no
				// answer.
				if (PauseTool.pause) {
					if (DownloadTool.callbackContext != null) {
						DownloadTool.callbackContext.success("4");
						DownloadTool.callbackContext = null;
					}
					return;
				}
				ChapterBean chapterBean = chapterList.get(i-1);
				// 解析下载了一篇文章
				String md5 = downloadOneContent(count, chapterBean, configMap);
				if (md5 == null) {
					unDownloadList.add(chapterBean);
				}
				// 每下载一批后重试失败的章节
				if (i == loopCount * downloadCount) {
					if (unDownloadList.size() > 0) {
						// The failures are copied out and the list is cleared, so a chapter that
						// fails again is queued for the next batch end.
						List<ChapterBean> tempList = new ArrayList<ChapterBean>();
						tempList.addAll(unDownloadList);
						unDownloadList.clear();
						int tempLen = tempList.size();
						for (int j = 0; j < tempLen; j++) {
							if (activity.isExit()) {
								// 用户退出应用，不再回应
								return;
							}
							if (!Util.isNetworkConnected(activity)) {
								// 网络没开，或者不能后台访问
								callbackContext.error(MessageInfo.CALLBACK_NO_NETWORK);
								return ;
							}
							if (PauseTool.pause) {
								if (DownloadTool.callbackContext != null) {
									DownloadTool.callbackContext.success("4");
									DownloadTool.callbackContext = null;
								}
								return;
							}
							ChapterBean chapterBean_ = tempList.get(j);
							// 解析下载了一篇文章
							String md5_ = downloadOneContent(count, chapterBean_, configMap);
							if (md5_ == null) {
								unDownloadList.add(chapterBean_);
							}
						}
					}
					loopCount++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// After an exception, a pause still takes priority with "4"; otherwise the parameter
			// gets error("1") as a string, unlike the int used in downloadDirectory.
			if (PauseTool.pause) {
				if (DownloadTool.callbackContext != null) {
					DownloadTool.callbackContext.success("4");
					DownloadTool.callbackContext = null;
				}
				return;
			}
			if (callbackContext != null) {
				callbackContext.error("1");
			}
			return;
		}

		// A pause set while the last chapter was downloading is answered "4" instead of "2".
		if (PauseTool.pause) {
			if (DownloadTool.callbackContext != null) {
				DownloadTool.callbackContext.success("4");
				DownloadTool.callbackContext = null;
			}
		} else {
			if (callbackContext != null) {
				callbackContext.success("2");
			}
		}

	}

	private void clearNovelInfo(DbOption currentDbOption, int enterType, String novelId) {
		// Data is cleared only when enterType is 0.
		if (enterType == 0) {
			currentDbOption.clearNovelInfo(novelId);
		}
	}

	/**
	 * Runs on a new thread, so its outcome never reaches the caller and any failure is only
	 * printed. Chapters are inserted only when the site reports more chapters than the database
	 * holds; for example, 120 online against 115 stored inserts, while 115 against 115 does
	 * nothing.
	 */
	private void getSerializeDirectory(final ParseHtmlTool htmlTool, final ParseXmlTool xmlTool, final DbOption dbOption, final BookBean bookBean) {
		try {
			final String novelId = bookBean.getBookId();
			final String xmlContent = bookBean.getXmlContent();
			final String url = bookBean.getUrl();
			new Thread() {
				@Override
				public void run() {
					try {
						Map<String, String> configMap = xmlTool.getConfig(xmlContent);
						if (configMap == null || configMap.size() == 0) {
							return;
						}

						if (Util.isNetworkConnected(activity)) {
							List<Map<String, Object>> list = htmlTool.parseHtmltoGetChapter(url, configMap);
							if (list == null || list.size() == 0) {
								return;
							}
							int serverCount = htmlTool.postGetChapterCount(list);
							if (serverCount > 0) {
								int databaseCount = dbOption.searchChapterCount(novelId);
								if (serverCount > databaseCount) {
									dbOption.insertSerializeSeasonAndChapters(list, bookBean, serverCount);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
