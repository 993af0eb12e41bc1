/*
 * Scrapes a comic book's season list and page and image addresses, stores them through DbOption,
 * downloads the page images, and answers each request through a Cordova CallbackContext, usually
 * with success "2" or error 1. Season lists are parsed with Jsoup from a fetched page. A config
 * map from CartoonXmlTool picks each element, either by CSS selector or by a comma-separated path
 * of child indexes. The online path loads a page in an off-screen WebView; when it finishes,
 * OnlineWebClient injects a prompt() carrying the page HTML, and onJsPrompt routes it to
 * OnlineInterface. The instance lists chapterList and unDownloadList and the static
 * callbackContext are shared across calls, so one CartoonTool serves one download at a time.
 */
package com.zallario.plugins.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.bean.BookBean;
import com.zallario.plugins.bean.CartoonSeasonBean;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.MessageInfo;
import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.init.CartoonPlugin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.api.CallbackContext;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CartoonTool {

	/**
	 * Values of a season's chapter flag. downloadChapter returns "2" at once for a season at 1 or
	 * 2, and parseImageUrl and downloadImages set 2 after their work.
	 */
	private static final int CHAPTERFLAG_DIR_NONE = 0;
	private static final int CHAPTERFLAG_DIR_OVER = 1;// 目录已处理
	private static final int CHAPTERFLAG_MD5_OVER = 2;// 已下载
	/**
	 * Batch size for downloadImages: each time the loop reaches a multiple of this count, the
	 * failed images collected so far get one retry.
	 */
	private static int DOWNLOAD_COUNT = 10;
	/**
	 * Download type handed to OnlineWebClient. It selects which prompt message is injected after
	 * load, and so whether OnlineInterface parses all page addresses or one image address.
	 */
	private static final int TYPE_GET_ALL_PAGEURL = 1;
	private static final int TYPE_GET_IMAGEURL = 2;
	
	/**
	 * Read and nulled only when PauseTool.pause is set: downloadImages sends "4" through it and
	 * then clears it, so one pause is reported once.
	 */
	public static CallbackContext callbackContext;
	
	public CartoonTool(Context context, DbOption dbOption,
			CartoonXmlTool xmlTool,CartoonPlugin plugin) {
		// The cast needs a YDSYH131Activity; any other Context throws ClassCastException here. The
		// activity is later used to build WebViews, test isExit and post to the UI thread.
		this.activity = (YDSYH131Activity) context;
		this.dbOption = dbOption;
		this.xmlTool = xmlTool;
		this.plugin = plugin;
	}

	private DbOption dbOption;
	private CartoonXmlTool xmlTool;
	private YDSYH131Activity activity;
	private CartoonPlugin plugin;

	/**
	 * Instance state shared across calls: releaseData empties pageList and chapterList at the
	 * start of downloadChapter, and unDownloadList holds images that failed in the current
	 * downloadImages batch.
	 */
	private List<String> pageList = new ArrayList<String>();
	private List<ChapterBean> chapterList = new ArrayList<ChapterBean>();
	private List<ChapterBean> unDownloadList = new ArrayList<ChapterBean>();

	/**
	 * Each missing piece (XML config, config map, season row, season URL) ends with error(1)
	 * before any WebView is made. A reply comes later from the WebView chain, except when the
	 * chapter already has a URL.
	 */
	public void downloadImageOnline(final CallbackContext callbackContext,
			BookBean book, String seasonId, String chapterId) {

		String xmlContent = book.getXmlContent();
		if (Util.checkIsNull(xmlContent)) {
			callbackContext.error(1);
			return;
		}

		Map<String, String> map = xmlTool.getCartoonConfig(xmlContent);
		if (map == null || map.size() == 0) {
			callbackContext.error(1);
			return;
		}

		CartoonSeasonBean season = dbOption.searchSeasonUrlBySeasonId(seasonId);
		if (season == null) {
			callbackContext.error(1);
			return;
		}

		String urlStr = season.getUrl();
		if (Util.checkIsNull(urlStr)) {
			callbackContext.error(1);
			return;
		}

		ChapterBean chapterBean = dbOption.searchChapterById(chapterId);
		// No stored chapter: load the season page, collect every page address, then go on to the
		// first page's image in parseAllPageUrl.
		if (chapterBean == null) {
			loadWebviewOnline(callbackContext, map, urlStr, seasonId,
					book.getBookId(), TYPE_GET_ALL_PAGEURL);
		} else {
			// A chapter whose URL is already set needs no loading, so "2" is sent at once.
			if (!Util.checkIsNull(chapterBean.getUrl())) {
				callbackContext.success("2");
				return;
			}
			// The chapter's content field is loaded as the page address. parseImageUrl then uses
			// it as pageUrl to find the row to update.
			loadWebviewOnline(callbackContext, map, chapterBean.getContent(),
					seasonId, book.getBookId(), TYPE_GET_IMAGEURL);
		}

	}
	

	/**
	 * Returns at once; the result reaches callbackContext only through the WebView callbacks. Each
	 * call builds a new WebView and OnlineInterface, so the parameters of one load never mix with
	 * another. JavaScript must be on, or the injected prompt script cannot run.
	 */
	public void loadWebviewOnline(final CallbackContext callbackContext,
			final Map<String, String> map, final String urlStr,
			final String seasonId, final String novelId, final int downloadType) {

		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		final OnlineInterface anInterface = new OnlineInterface();
		//传入参数对象
		anInterface.setCallbackContext(callbackContext);
		anInterface.setConfigMap(map);
		anInterface.setUrlStr(urlStr);
		anInterface.setSeasonId(seasonId);
		anInterface.setNovelId(novelId);
		//js通过prompt回调java对象,消息为js中使用的方法名,默认值为参数
		webView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsPrompt(WebView view, String url,
					String message, String defaultValue, JsPromptResult result) {
				if ("cartoon_obj.parseAllPageUrl".equals(message)) {
					result.confirm();
					anInterface.parseAllPageUrl(defaultValue, "false");
					return true;
				} else if ("cartoon_obj.parseImageUrl".equals(message)) {
					result.confirm();
					anInterface.parseImageUrl(defaultValue, "false");
					return true;
				}
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		});
		
		// The web client arms the 20 second timeout when a page starts and injects the prompt when
		// it finishes.
		OnlineWebClient webClient = new OnlineWebClient();
		webClient.setCallbackContext(callbackContext);
		webClient.setDownloadType(downloadType);
		webView.setWebViewClient(webClient);
		webView.loadUrl(urlStr);
	}

	/**
	 * Holds the parameters of one WebView load, set through the setters before loadUrl, so the
	 * prompt callback can read them later on the UI thread.
	 */
	private class OnlineInterface {

		private String urlStr;
		private Map<String, String> configMap;
		private CallbackContext callbackContext;
		private String seasonId;
		private String novelId;
		
		public OnlineInterface() {
			
		}
		
		public void setUrlStr(String urlStr) {
			this.urlStr = urlStr;
		}
		
		public void setConfigMap(Map<String, String> configMap) {
			this.configMap = configMap;
		}
		
		public void setCallbackContext(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}
		
		public void setSeasonId(String seasonId) {
			this.seasonId = seasonId;
		}
		
		public void setNovelId(String novelId) {
			this.novelId = novelId;
		}

		/**
		 * Counts the pages in the season page, builds every page address from urlStr, stores them
		 * under seasonId, then loads the first page with TYPE_GET_IMAGEURL on the same callback,
		 * so the chain ends in parseImageUrl. With timeout "true" nothing is parsed and no reply
		 * is sent. An empty list, a failed insert or any exception gives error(1).
		 */
		public void parseAllPageUrl(String html, String timeout) {

			Document doc = Jsoup.parse(html);
			try {
				if (!"true".equals(timeout)) {

					Map<String, String> tempMap = configMap;

					CallbackContext tempCallback = callbackContext;

					List<String> pageList = getAllPageList(urlStr, doc, tempMap);

					String tempSeasonId = seasonId;
					if (pageList == null || pageList.size() == 0) {
						callbackContext.error(1);
						return;
					}

					boolean success = dbOption.insertCartoonPageUrl(pageList,
							tempSeasonId);
					if (success) {
						// Only page 0 is loaded next; its address becomes urlStr of the new
						// OnlineInterface and so pageUrl in parseImageUrl.
						String content = pageList.get(0);
						loadWebviewOnline(tempCallback, tempMap, content,
								tempSeasonId, novelId,
								TYPE_GET_IMAGEURL);
					} else {
						callbackContext.error(1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error(1);
			}
		}

		/**
		 * Pulls the image address from the page HTML and writes it onto the chapter whose content
		 * matches this page. It then reads the chapter back by that image address and marks the
		 * whole season flag 2. The reply is the chapter id on success and error(1) on any failed
		 * step.
		 */
		public void parseImageUrl(String html, String timeout) {
			CallbackContext tempCallback = callbackContext;
			try {
				if (!"true".equals(timeout)) {
					String pageUrl = urlStr;
					Document doc = Jsoup.parse(html);
					String str = getImageUrl(configMap, doc, pageUrl);
					if (Util.checkIsNull(str)) {
						tempCallback.error(1);
					} else {
						// One-entry batch for the update: chapterUrl is the image address, pageUrl
						// is the page that was loaded.
						List<HashMap<String, String>> chapterList = new ArrayList<HashMap<String, String>>();
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("chapterUrl", str);
						map.put("pageUrl", pageUrl);
						chapterList.add(map);

						boolean success = dbOption
								.updateCartoonChapterUrlByNovelIdAndContent(
										chapterList, novelId, seasonId);
						// When the activity is exiting, the update has still run but no reply is
						// sent at all.
						if (!activity.isExit()) {
							if (success) {
								ChapterBean chapterBean = dbOption
										.searchChapter(str, novelId);
								if (chapterBean == null) {
									tempCallback.error(1);
									return;
								}

								List<ChapterBean> chaptersList = dbOption
										.searchChaptersOfOneSeason(seasonId);

								if (chaptersList != null
										&& chaptersList.size() > 0) {
									// The season is marked 2 only if the season still has at least
									// one stored chapter; otherwise error(1).
									success = dbOption
											.updateChapterFlagBySeasonId(
													seasonId,
													CHAPTERFLAG_MD5_OVER);
									if (success) {
										// 更新数据库章节url成功
										tempCallback.success(chapterBean
												.getChapterId());
									} else {
										tempCallback.error(1);
									}
								} else {
									tempCallback.error(1);
								}
							} else {
								tempCallback.error(1);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				tempCallback.error(1);
			}
		}
	}

	/**
	 * The timeout field is written by postLoadDelay's UI-thread task and read in onPageFinished on
	 * the same thread. A timed-out load then reports an error instead of injecting the prompt.
	 */
	private class OnlineWebClient extends WebViewClient {

		private CallbackContext callbackContext;
		private int downloadType;
		private boolean timeout;

		public OnlineWebClient() {

		}

		public void setCallbackContext(CallbackContext callbackContext) {

			this.callbackContext = callbackContext;
		}

		public void setDownloadType(int downloadType) {

			this.downloadType = downloadType;
		}

		/**
		 * Keeps every navigation inside this WebView, so onPageStarted and onPageFinished fire for
		 * redirects too. Each new start arms another 20 second timer.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			this.postLoadDelay(callbackContext, view);
			System.out.println("onPageStarted");
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Unless the timer has already fired, injects the prompt that matches downloadType; any
		 * other type injects nothing. After a timeout it reports CALLBACK_TIMEOUT here as well.
		 */
		public void onPageFinished(WebView view, String url) {
			System.out.println("onPageFinished");
			if(!timeout){
				if (downloadType == TYPE_GET_ALL_PAGEURL) {
			    	//第一个是调用的js方法名称  第二个是 传到java的参数
					String string = "javascript:prompt('cartoon_obj.parseAllPageUrl','<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');";
					view.loadUrl(string);
				} else if (downloadType == TYPE_GET_IMAGEURL) {
					String string = "javascript:prompt('cartoon_obj.parseImageUrl','<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');";
					view.loadUrl(string);
				}
			}else{
				callbackContext.error(MessageInfo.CALLBACK_TIMEOUT);
			}
			super.onPageFinished(view, url);
		}

		/**
		 * A plain thread sleeps off the UI thread, then posts the progress check back to it. The
		 * thread is not cancelled when the page loads; the check simply finds progress at 100 and
		 * does nothing.
		 */
		private void postLoadDelay(final CallbackContext callbackContext,
				final WebView view) {

			new Thread() {
				public void run() {
					try {
						Thread.sleep(20000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A page still under 100% after 20 seconds counts as timed out. Error 3 tells
					// the caller it was a timeout. The WebView and the flag are used on the UI
					// thread only.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (view.getProgress() < 100) {
								timeout = true;
								view.stopLoading();
								callbackContext.error(MessageInfo.CALLBACK_TIMEOUT);
							}
						}
					});
				}
			}.start();
		}
	}

	/**
	 * For dirType 1, "2" is sent before any work. When serialize is 1, a background refresh then
	 * adds new seasons. serialize 0 only replies, and other values give error(1). For dirType 0,
	 * the season list is scraped from the book URL and stored. Other dirType values fail. Each
	 * failure calls clearNovelInfo, which deletes the book only when systemUse is 0.
	 */
	public void downloadSeason(BookBean bookBean,
			CallbackContext callbackContext, int systemUse) {

		int dirType = bookBean.getDirType();

		String novelId = bookBean.getBookId();
		try {
			if (dirType == 1) {
				int serialize = bookBean.getSerialize();
				if (serialize == 1) {
					callbackContext.success("2");
					getSerializeDirectory(xmlTool, dbOption, bookBean);
				} else if (serialize == 0) {
					callbackContext.success("2");
				} else {
					callbackContext.error(1);
				}

			} else if (dirType == 0) {

				String xmlContent = bookBean.getXmlContent();
				Map<String, String> map = xmlTool
						.getCartoonConfig(xmlContent);
				if (map == null || map.size() == 0) {
					clearNovelInfo(dbOption, systemUse, novelId);
					callbackContext.error(1);
					return;
				}

				String  url = bookBean.getUrl(); 
				List<CartoonSeasonBean> seasonBeans = parseHtmlToGetSeasonList(
						url, map, bookBean);
				if (seasonBeans == null || seasonBeans.size() == 0) {
					clearNovelInfo(dbOption, systemUse, novelId);
					callbackContext.error(1);
					return;
				}

				boolean success = dbOption.insertCartoonSeason(seasonBeans,
						novelId);
				if (success) {
					callbackContext.success("2");
					return;
				} else {
					clearNovelInfo(dbOption, systemUse, novelId);
					callbackContext.error(1);
				}
			} else {
				clearNovelInfo(dbOption, systemUse, novelId);
				callbackContext.error(1);
			}

		} catch (Exception e) {
			e.printStackTrace();

			// For dirType 1, an exception still answers "2"; for any other type it answers
			// error(1).
			clearNovelInfo(dbOption, systemUse, novelId);
			if (dirType == 1) {
				callbackContext.success("2");
			} else {
				callbackContext.error(1);
			}
		}
	}

	/**
	 * Skips seasons whose flag is 1 or 2. Otherwise it asks the server cache for the season's
	 * pages, keyed by the season URL, and replaces the stored chapters with them. chapterList is
	 * cleared first because the loop only appends to it.
	 */
	public void downloadChapter(BookBean bookBean, String seasonId,
			CallbackContext callbackContext) {
		releaseData();

		CartoonSeasonBean seasonBean = dbOption
				.searchSeasonUrlBySeasonId(seasonId);
		if (seasonBean == null) {
			callbackContext.error(1);
			return;
		}

		String url = seasonBean.getUrl();
		int flag = seasonBean.getChapterFlag();

		if (flag == CHAPTERFLAG_MD5_OVER || flag == CHAPTERFLAG_DIR_OVER) {
			callbackContext.success("2");
			return;
		}

		String url2 = "http://server.example/index.php/shuyouhui/searchcommiccache";

		// 从服务器缓存中获取本话的所有页
		JSONArray tempJson = Util.requestDataFromServer(url2, url);

		try {
			// A null or empty reply fails. An entry without purl or pnum throws JSONException,
			// which also ends in error(1).
			if(tempJson!=null&&tempJson.length()>0){
				int length = tempJson.length();
				for(int i=0;i<length;i++){
					JSONObject obj = tempJson.getJSONObject(i);
					ChapterBean chapterBean = new ChapterBean();
					chapterBean.setUrl(obj.getString("purl"));
					// The name wraps pnum between the 第 and 页 markers, which listTOJsonArray looks
					// for to read the number back.
					chapterBean.setName("第"+obj.getString("pnum")+"页");
					CartoonSeasonBean tempSeasonBean = new CartoonSeasonBean();
					tempSeasonBean.setSeasonId(seasonId);
					chapterBean.setSeasonBean(tempSeasonBean);
					chapterList.add(chapterBean);
				}
				
				if(chapterList.size()==0){
					callbackContext.error(1);
					return;
				}
				
				// Old chapters are deleted before the insert; if the delete fails, nothing is
				// inserted and error(1) is sent.
				boolean success = dbOption.deleteChaptersOfSeason(seasonId);
				if(!success){
					callbackContext.error(1);
					return;
				}
				success = dbOption.insertCartoonChapters(chapterList,seasonId);
				if(success){
					callbackContext.success("2");
				}else{
					callbackContext.error(1);
				}
			}else{
				callbackContext.error(1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error(1);
		}
	}

	/**
	 * Walks the images with a 1-based counter and downloads only those with no md5 yet. Before
	 * each one it checks exit (silent return), network (CALLBACK_NO_NETWORK) and pause ("4"
	 * through the static callback). The same checks run before each retry. Afterwards the season
	 * is marked flag 2 when it has stored chapters, whatever unDownloadList still holds.
	 */
	public void downloadImages(String novelId, List<ChapterBean> imageList,
			String seasonId, CallbackContext callbackContext) throws Exception {

		int count = imageList.size();


		int temp = DOWNLOAD_COUNT;
		int queue = 1;
		unDownloadList.clear();

		for (int i = 1; i <= count; i++) {
			if (activity.isExit()) {
				return;
			}
			if (!Util.isNetworkConnected(activity)) {
				callbackContext.error(MessageInfo.CALLBACK_NO_NETWORK);
				return;
			}
			if (PauseTool.pause) {
				CallbackContext tempCallback = CartoonTool.callbackContext;
				if (tempCallback != null) {
					tempCallback.success("4");
					CartoonTool.callbackContext = null;
				}
				return;
			}

			// i runs from 1 so the batch test below can use i == queue * temp; the list index is
			// therefore i - 1.
			ChapterBean chapterBean = imageList.get(i - 1);
			if (Util.checkIsNull(chapterBean.getMd5())) {

				String imageUrl = "";
				imageUrl = downloadImage(novelId, chapterBean, count);

				if (imageUrl == null) {
					unDownloadList.add(chapterBean);
				}
			}

			// 每下载一批后重试本批中失败的图片
			if (i == queue * temp) {

				// Example with 25 images and batch 10: failures from 1–10 are retried at i = 10.
				// Any that fail again stay in unDownloadList and are retried once more at i = 20
				// with the failures from 11–20. Failures from 21–25 get no retry, because 25 is
				// not a multiple of 10.
				if (unDownloadList.size() > 0) {
					final List<ChapterBean> tempList = new ArrayList<ChapterBean>();
					tempList.addAll(unDownloadList);
					unDownloadList.clear();

					int tempSize = tempList.size();
					for (int j = 0; j < tempSize; j++) {
						if (activity.isExit()) {
							return;
						}
						if (!Util.isNetworkConnected(activity)) {
							callbackContext.error(MessageInfo.CALLBACK_NO_NETWORK);
							return;
						}

						if (PauseTool.pause) {
							CallbackContext tempCallback = CartoonTool.callbackContext;
							if (tempCallback != null) {
								tempCallback.success("4");
								CartoonTool.callbackContext = null;
							}
							return;
						}
						ChapterBean chapterBean2 = tempList.get(j);
						String imageUrl2 = "";
						imageUrl2 = downloadImage(novelId, chapterBean2, count);
						if (imageUrl2 == null) {
							unDownloadList.add(chapterBean2);
						}
					}
				}

				queue++;
			}
		}
		boolean success = false;

		// An empty image list skips the flag update and later replies "2".
		if (count > 0) {
			List<ChapterBean> list = dbOption.searchChaptersOfOneSeason(seasonId);
			if (list != null && list.size() > 0) {
				success = dbOption.updateChapterFlagBySeasonId(seasonId,
						CHAPTERFLAG_MD5_OVER);
			}
		}

		// Pause is checked again after the loop, so a pause set during the last image still
		// reports "4" instead of "2".
		if (PauseTool.pause) {
			CallbackContext tempCallback = CartoonTool.callbackContext;
			if (tempCallback != null) {
				tempCallback.success("4");
				CartoonTool.callbackContext = null;
			}
			return;
		} else {
			if (success) {
				callbackContext.success("2");
			} else {
				if (count > 0) {
					callbackContext.error(1);
				} else {
					callbackContext.success("2");
				}
			}
		}
	}

	/**
	 * Synchronized on this CartoonTool. Returns the md5 only when both the file download and the
	 * database update succeed; otherwise null, which downloadImages counts as a failure. The
	 * bean's md5 is set even when it is null.
	 */
	public synchronized String downloadImage(String novelId,
			ChapterBean chapterBean, int count) {
		String imageUrl = chapterBean.getUrl();
		String md5 = Util.downloadContentImage(imageUrl, novelId);
		chapterBean.setMd5(md5);

		if (md5 != null) {
			boolean b = dbOption.updateChapterMd5(chapterBean, novelId, count);
			if (b) {
				return md5;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Uses the local book when it exists. Otherwise it fetches the book detail from the server,
	 * builds and inserts the book, and takes the positive row id returned by insertNovelInfo as
	 * its bookId. A result of 0 or less gives error(1), and each exception type also gives
	 * error(1).
	 */
	public void downloadCartoon(String bookId, int enterType,
			CallbackContext callbackContext, String soucreId) {
		// 调用接口
		try {

			BookBean bookBean = dbOption.searchBookBySpBookId(bookId);
			if (bookBean != null) {
				JSONObject obj = ServerInterface.putNovelData(bookBean);
				callbackContext.success(obj);
			} else {
				JSONObject json = ServerInterface.getBookDetail(bookId,
						enterType, 2);

				bookBean = ServerInterface.createBook(json, soucreId);

				int iowResult = dbOption.insertNovelInfo(bookBean);

				if (iowResult > 0) {
					bookBean.setBookId(iowResult + "");

					JSONObject obj = ServerInterface.putNovelData(bookBean);
					callbackContext.success(obj);
				} else 
					callbackContext.error(1);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			callbackContext.error(1);
		} catch (IOException e) {
			e.printStackTrace();
			callbackContext.error(1);
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error(1);
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(1);
		}
	}

	/**
	 * Returns null when the fetch gives no HTML, which parseHtmlToGetSeasonList passes on as null.
	 */
	public Document parseHtml(String url) {
		String html = Util.getHtmlContent(url);
		
		if (html == null)
			return null;
		Document doc = Jsoup.parse(html);
		return doc;
	}

	/**
	 * Finds the main area by CSS selector when mainAreaHasSelect is "true", or else by the
	 * mainArea index path from body. Every child from everyData-index on must have tag
	 * everyDataTag. Example: with index 2 and children li, li, li, div, the first two are skipped,
	 * the third becomes a season, and the div makes the whole result null. Any exception, such as
	 * a selector with no match, also returns null.
	 */
	public List<CartoonSeasonBean> parseHtmlToGetSeasonList(String url,
			Map<String, String> map, BookBean bookBean) {

		Document doc = parseHtml(url);
		if (doc == null) {
			return null;
		}

		List<CartoonSeasonBean> beans = new ArrayList<CartoonSeasonBean>();
		try {

			String mainAreaHasSelect = map.get("mainAreaHasSelect");
			Element element;
			if ("true".equals(mainAreaHasSelect)) {
				String mainAreaSelect = map.get("mainArea-select");
				element = doc.select(mainAreaSelect).get(0);
			} else {
				String mainArea = map.get("mainArea");
				Element bodyTag = doc.select("body").get(0);
				element = getTagElement(bodyTag, mainArea);
			}

			String everyDataTag = map.get("everyDataTag");
			String everyDataIndex = map.get("everyData-index");
			String directoryUrlArea = map.get("directoryUrlArea");
			String directoryNameFromAttr = map.get("directoryNameFromAttr");

			int index = 0;
			if (!Util.checkIsNull(everyDataIndex)) {
				index = Integer.parseInt(everyDataIndex);
			}

			Elements elements = element.children();
			int length = elements.size();
			for (int i = 0; i < length; i++) {
				if (i < index) {
					continue;
				}

				Element tagElement = elements.get(i);
				String tagName = tagElement.tagName();
				if (tagName.equals(everyDataTag)) {

					Element directoryUrl = getTagElement(tagElement,
							directoryUrlArea);

					// A child whose link has an empty href is skipped rather than failing the
					// list.
					String urlStr = directoryUrl.attr("href");
					if (Util.checkIsNull(urlStr)) {
						continue;
					}

					String urlName;
					if (Util.checkIsNull(directoryNameFromAttr)) {
						urlName = directoryUrl.text();
					} else {
						urlName = directoryUrl.attr(directoryNameFromAttr);
					}
					// Relative links are resolved against the page URL, so stored season URLs can
					// be loaded directly.
					urlStr = Util.getAbsoluteUrl(url, urlStr);
					CartoonSeasonBean seasonBean = new CartoonSeasonBean();
					seasonBean.setBookBean(bookBean);
					seasonBean.setSeasonName(urlName);
					seasonBean.setUrl(urlStr);

					beans.add(seasonBean);
				} else {
					return null;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			beans = null;
		}
		return beans;
	}

	/**
	 * Returns null when the page count is 0 or less, or when building the list throws; postAllPage
	 * can also return null itself.
	 */
	public List<String> getAllPageList(String url, Document doc,
			Map<String, String> map) {

		List<String> tempPageList = null;

		try {

			int count = getPageCount(doc, map);
			if (count <= 0) {
				return null;
			}

			tempPageList = postAllPage(map, count, url);
		} catch (Exception e) {
			tempPageList = null;
			e.printStackTrace();
		}
		return tempPageList;
	}

	/**
	 * Finds the image area by selector or index path, then the image element by the imageUrl path,
	 * and reads the attribute named by imageFromAttr. A value equal to loadImageUrl gives null.
	 * Otherwise the value is made absolute against the page URL; any exception also gives null.
	 */
	public String getImageUrl(Map<String, String> map, Document doc,
			String rootUrl) {
		String str = null;
		try {
			String imageAreaHasSelect = map.get("imageHasSelect");

			String imageAreaSelect = map.get("imageArea-select");

			String imageArea = map.get("imageArea");

			String imageUrl = map.get("imageUrl");

			String imageFromAttr = map.get("imageFromAttr");

			String loadImageUrl = map.get("loadImageUrl");
			Element imageAreaTag;
			if ("true".equals(imageAreaHasSelect)) {
				imageAreaTag = doc.select(imageAreaSelect).get(0);
			} else {
				Element bodyTag = doc.select("body").get(0);
				imageAreaTag = getTagElement(bodyTag, imageArea);
			}

			Element imageTag = getTagElement(imageAreaTag, imageUrl);
			str = imageTag.attr(imageFromAttr);
			if (str.equals(loadImageUrl)) {// 加载中的占位图不是真正的图片
				str = null;
			} else {
				str = Util.getAbsoluteUrl(rootUrl, str);
			}

		} catch (Exception e) {
			e.printStackTrace();
			str = null;
		}

		return str;
	}

	/**
	 * Builds pageSize page addresses from the first page's URL, using one of two rules chosen by
	 * patternIsInEnd. Returns null when all five pattern settings are empty, when urlLastPattern
	 * is not found, or on any exception, such as a non-numeric page part.
	 */
	public List<String> postAllPage(Map<String, String> map, int pageSize,
			String rootUrl) {

		List<String> pageList = new ArrayList<String>();

		try {

			String temp = map.get("patternIsInEnd");
			boolean patternIsInEnd = "true".equals(temp);
			String patternEnd = map.get("endPattern");

			String srcDataNeedAdd = map.get("srcDataNeedAdd");
			String urlLastPattern = map.get("urlLastPattern");
			String afterPagePattern = map.get("afterPagePattern");
			String beforePagePattern = map.get("beforePagePattern");

			if (Util.checkIsNull(temp) && Util.checkIsNull(patternEnd)
					&& Util.checkIsNull(urlLastPattern)
					&& Util.checkIsNull(afterPagePattern)
					&& Util.checkIsNull(beforePagePattern)) {
				return null;
			}

			int j = 0;

			int index = rootUrl.lastIndexOf("/");

			if (patternIsInEnd) {
				String lastStr = rootUrl.substring(index + 1);
				if (Util.checkIsNull(patternEnd)) {
					// Only the last character is read as the start number. Example: ".../p1" with
					// pageSize 3 gives ".../p1", ".../p2", ".../p3".
					String endStr = lastStr.substring(lastStr.length() - 1);
					int srcIndex = Integer.parseInt(endStr);
					for (int i = 0; i < pageSize; i++) {
						String str = rootUrl.substring(0, rootUrl.length() - 1)
								+ (srcIndex + i);
						pageList.add(str);
					}
				} else {
					int indexEnd = lastStr.lastIndexOf(patternEnd);
					if (indexEnd >= 0) {
						// The URL is cut at the last endPattern in its final segment, and
						// endPattern plus a number from 1 is appended. Example: ".../c_1.html"
						// with "_" gives ".../c_1", ".../c_2"; the ".html" tail is dropped.
						String str = rootUrl.substring(0, index + 1 + indexEnd);

						for (int i = 0; i < pageSize; i++) {
							String pageStr = str + patternEnd + (j + i + 1);
							pageList.add(pageStr);
						}
					} else {
						for (int i = 0; i < pageSize; i++) {
							String pageStr = rootUrl + patternEnd + (j + i + 1);
							pageList.add(pageStr);
						}
					}

				}

			} else {
				String beginStr = "";
				String lastStr = "";
				String centerStr = "";
				String str;
				if (urlLastPattern == null) {
					urlLastPattern = "";
				}
				// With "/", the split covers the last two path parts. Example: ".../comic/5/"
				// gives centerStr "5" and template ".../comic/javascript:open()/", so the pages
				// are ".../comic/1/", ".../comic/2/" and so on.
				if ("/".equals(urlLastPattern)) {
					String tempUrl = rootUrl.substring(0,
							rootUrl.lastIndexOf("/"));
					int tempIndex = tempUrl.lastIndexOf("/");
					beginStr = rootUrl.substring(0, tempIndex + 1);
					str = rootUrl.substring(tempIndex + 1);
				} else {
					beginStr = rootUrl.substring(0, index + 1);
					str = rootUrl.substring(index + 1);
				}

				// A null pattern became "", whose lastIndexOf is the segment length, so the whole
				// segment becomes centerStr and lastStr stays empty.
				int lastIndex = str.lastIndexOf(urlLastPattern);
				if (lastIndex >= 0) {
					int strLength = str.length();
					int patternLength = urlLastPattern.length();
					if (lastIndex > 0) {
						centerStr = str.substring(0, lastIndex);
						int centerLength = centerStr.length();
						if (strLength - centerLength - patternLength != 0) {
							lastStr = str.substring(centerLength
									+ patternLength);
						}

					} else {

						if (strLength - patternLength != 0) {
							lastStr = str.substring(patternLength);
						}
					}

					// With no before or after pattern, centerStr is left out of the template.
					// Example: ".../comic/5.html" with urlLastPattern ".html" gives centerStr "5"
					// and template ".../comic/javascript:open().html".
					if (!Util.checkIsNull(beforePagePattern)
							|| !Util.checkIsNull(afterPagePattern)) {

						beginStr += centerStr;
						if (!Util.checkIsNull(beforePagePattern)) {
							beginStr += beforePagePattern;
						}
						beginStr += "javascript:open()";
						if (!Util.checkIsNull(afterPagePattern)) {
							beginStr += afterPagePattern;
						}
						beginStr += (urlLastPattern + lastStr);

					} else {
						beginStr += ("javascript:open()" + urlLastPattern + lastStr);
					}
				} else {
					return null;
				}

				j = 0;
				// Starts numbering at centerStr instead of 1. Example: centerStr "5" makes j 4, so
				// the pages are 5.html, 6.html and so on. A non-numeric centerStr throws and the
				// method returns null.
				if ("true".equals(srcDataNeedAdd)) {

					int t = Integer.parseInt(centerStr);
					j = t - 1;
				}

				// "javascript:open()" 是页码的占位符
				for (int i = 0; i < pageSize; i++) {
					String pageStr = beginStr.replace("javascript:open()", (j
							+ i + 1)
							+ "");
					pageList.add(pageStr);
				}
			}
		} catch (Exception e) {
			pageList = null;
			e.printStackTrace();
		}
		return pageList;
	}

	/**
	 * Only chapterList is filled afterwards, by downloadChapter, which clears it here so the
	 * previous season's pages are not inserted again.
	 */
	private void releaseData() {
		pageList.clear();
		chapterList.clear();
	}

	/**
	 * Only type 0 deletes the stored book; downloadSeason passes its systemUse here, so other
	 * values keep the book after a failure.
	 */
	private void clearNovelInfo(DbOption dbOpt, int type, String content) {
		if (type == 0) {
			dbOpt.clearNovelInfo(content);
		}
	}

	/**
	 * Counts pages one of two ways. The first counts the area's children minus
	 * pageCountOptionIndex; for example, 12 options with index 1 gives 11. The second takes the
	 * area's text, strips all whitespace, keeps the first regex match, removes the
	 * pageCountUseless text and parses the result as an int. Any exception gives 0, which
	 * getAllPageList treats as no pages.
	 */
	private int getPageCount(Document doc, Map<String, String> map) {
		int count = 0;
		try {
			String pageCountFromOption = map.get("pageCountFromOption");
			String pageCountHasSelect = map.get("pageCountHasSelect");

			Element pageCountAreaTag;
			if ("true".equals(pageCountHasSelect)) {
				String pageCountSelect = map.get("pageCount-select");
				pageCountAreaTag = doc.select(pageCountSelect).get(0);
			} else {
				String pageCountArea = map.get("pageCountArea");
				Element bodyTag = doc.select("body").get(0);
				pageCountAreaTag = getTagElement(bodyTag, pageCountArea);
			}

			if ("true".equals(pageCountFromOption)) {
				String temp = map.get("pageCountOptionIndex");
				int optionCount = pageCountAreaTag.children().size();
				if (Util.checkIsNull(temp)) {
					count = optionCount;
				} else {
					int optionIndex = Integer.parseInt(temp);
					count = optionCount - optionIndex;
				}

			} else {
				String pageCountTextPattern = map.get("pageCountTextPattern");

				String pageCountTextArea = map.get("pageCountTextArea");
				Element temp;
				if (!Util.checkIsNull(pageCountTextArea)) {
					temp = getTagElement(pageCountAreaTag, pageCountTextArea);
				} else {
					temp = pageCountAreaTag;
				}
				String str = temp.text().replaceAll("\\s+", "");

				String getCount = null;
				if (!Util.checkIsNull(pageCountTextPattern)) {
					Pattern pattern = Pattern.compile(pageCountTextPattern);
					Matcher matcher = pattern.matcher(str);
					if (matcher.find()) {
						getCount = matcher.group();
					}
				} else {
					getCount = str;
				}

				String temp2 = map.get("pageCountUseless");// 废话
				// With no useless text set, the match, or the whole text if no pattern is set,
				// must already be a plain integer.
				if (!Util.checkIsNull(temp2)) {
					String postResult = postUselessInfo(temp2, getCount);
					count = Integer.parseInt(postResult);
				} else {
					count = Integer.parseInt(getCount);
				}

			}
		} catch (Exception e) {
			count = 0;
			e.printStackTrace();
		}

		return count;
	}

	/**
	 * "appcarrier" splits the setting in two: the first part is removed as literal text, the
	 * second as a regex. Example: "totalappcarrierp" turns "total12p" into "12". Without the
	 * separator, the whole setting is a regex. On an exception the result is null, so the parseInt
	 * in getPageCount throws and the count becomes 0.
	 */
	private String postUselessInfo(String useless, String getStr) {
		String result = null;
		try {
			String[] str = useless.split("appcarrier");
			if (str.length > 1) {
				String temp = getStr.replace(str[0], "");
				result = temp.replaceAll(str[1], "");
			} else {
				result = getStr.replaceAll(useless, "");
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Walks zero-based child indexes from element; "3,1,1" means the fourth child, then its second
	 * child, then that one's second child. An empty label returns element itself. A non-numeric or
	 * out-of-range index throws, and callers catch it.
	 */
	public Element getTagElement(Element element, String tLabel)
			throws Exception {

		if (!Util.checkIsNull(tLabel)) {
			// 3,1,1
			String[] list = tLabel.split(",");
			int length = list.length;

			int index = 0;
			for (int i = 0; i < length; i++) {
				index = Integer.parseInt(list[i]);
				element = element.child(index);
			}
		}
		return element;
	}

	/**
	 * Accepts only addresses containing ".jpg" or ".png" in any case, with jpg tested first. The
	 * file name is the MD5 of url, the page address rather than the image address, plus that
	 * extension, saved in the book's directory. Returns the digest when the download gives a name,
	 * otherwise null.
	 */
	public static String downloadCartoonImage(String imageUrl, String url,
			String novelId) {
		String returnStr = null;
		try {
			String lowerUrl = imageUrl.toLowerCase();
			String str = "";
			if (lowerUrl.contains(".jpg")) {
				str = ".jpg";
			} else if (lowerUrl.contains(".png")) {
				str = ".png";
			} else {
				return null;
			}

			String mdStr = Util.getMD5(url.getBytes("utf-8"));
			String name = Util.downloadFile(imageUrl, mdStr+str,
					FileTool.createNovelDir(novelId));
			if (name != null) {
				returnStr = mdStr;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnStr;
	}

	/**
	 * Posts the array as the single form field "data"; a failed send is only logged.
	 */
	public void sendChaptersOfOneSeason(String urlStr, JSONArray data) {

		BasicNameValuePair param = null;

		param = new BasicNameValuePair("data", data.toString());
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(param);
		try {
			Util.sendData(list, urlStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns chapters back into the server cache's format: curl is the season URL, purl the chapter
	 * URL, and pnum the text between 第 and 页. For example, "第12页" gives "12". A name without those
	 * markers throws, and then the whole result is null.
	 */
	private JSONArray listTOJsonArray(List<ChapterBean> list, String seasonUrl) {
		JSONArray jsonArray = new JSONArray();
		try { 
			
			for (ChapterBean SeasonBean : list) {
				JSONObject obj = new JSONObject();
				obj.put("curl", seasonUrl);
				obj.put("purl", SeasonBean.getUrl());
				String str = SeasonBean.getName();
				int start = str.indexOf("第");
				int end = str.indexOf("页");
				obj.put("pnum", str.substring(start + 1, end));
				jsonArray.put(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			jsonArray = null;
		}
		return jsonArray;
	}

	/**
	 * Runs on its own thread after downloadSeason has already replied, so nothing it finds reaches
	 * the callback. It re-scrapes the season list and inserts only seasons beyond the stored
	 * count. No stored seasons, no growth, no network or any exception leave the database
	 * unchanged.
	 */
	private void getSerializeDirectory(final CartoonXmlTool xmlTool,
			final DbOption dbOption, final BookBean bookBean) {

		try {

			final String novelId = bookBean.getBookId();
			final String xmlContent = bookBean.getXmlContent();
			new Thread() {
				public void run() {
					try {
						Map<String, String> map = xmlTool
								.getCartoonConfig(xmlContent);
						if (map == null || map.size() == 0) {
							return;
						}

						if (!Util.isNetworkConnected(activity)) {
							return;
						}

						String url = bookBean.getUrl();

						List<CartoonSeasonBean> seasonBeans = parseHtmlToGetSeasonList(
								url, map, bookBean);
						if (seasonBeans == null || seasonBeans.size() == 0) {
							return;
						}

						int length = seasonBeans.size();
						int count = dbOption
								.searchSeasonCountByNovelId(novelId);

						// 只插入新增的话
						if (count > 0) {
							if (count < length && count > 0) {
								String firstUrl = seasonBeans.get(0).getUrl();
								// If the first listed URL is already stored, new seasons are at
								// the end. For example, stored 10 and listed 12
								// keeps indexes 10 and 11; otherwise it keeps 0 and 1. subList
								// returns a view of seasonBeans.
								if (dbOption.existSeasonUrl(firstUrl) > 0) {
									seasonBeans = seasonBeans.subList(count,
											length);
								} else {
									seasonBeans = seasonBeans.subList(0, length
											- count);
								}

								dbOption.insertSerializeSeason(
										seasonBeans, bookBean);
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
