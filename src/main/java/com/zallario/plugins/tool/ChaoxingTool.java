/*
 * Fetches an e-book's details and stores them, then builds its page directory and downloads its
 * page images. The directory path is asynchronous: downloadDirectory validates the book's XML
 * configuration, and parseChaoxingDirecroty loads the page in a hidden WebView with a JavaScript
 * bridge named "local_obj". When the page finishes loading, MyWebViewClient injects script that
 * sends the page HTML to InJavascriptInterface.showSource, which runs parseChaoxingHtml. That
 * method extracts image URLs, fills in the pages the site does not show, and saves the chapters
 * through DbOption. The timeout flag is shared among onPageStarted, onPageFinished, releaseData
 * and parseChaoxingHtml, and the static callbackContext carries the pause reply out of
 * downloadImages.
 */
package com.zallario.plugins.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.bean.BookBean;
import com.zallario.plugins.bean.CartoonSeasonBean;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.MessageInfo;
import com.zallario.plugins.bean.SeasonBean;
import com.zallario.plugins.db.impl.DbOption;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 功能：超星网页下载处理类 主要处理方法有：
 * <p>
 * downloadNovel : 下载相应的模板的电子书内容 downloadDirectory : 下载超星模板三电子书目录内容
 * <p>
 * downloadImages : 下载超星模板的电子书图片 parseChaoxingDirecroty : 解析超星模板的电子书目录内容
 */
public class ChaoxingTool {

	// 下载电子书的阶段类型
	/** 下载整本电子书的阶段 **/
	public static final int TYPE_DOWNLOAD_NOVEL = 1;
	/** 下载某一章节图片的阶段 **/
	public static final int TYPE_DOWNLOAD_CHAPTER = 2;


	/**运行环境上下文*/
	private YDSYH131Activity activity;
	/**数据库操作对象*/
	private DbOption dbOption;

	/**加载超星网页的WebView对象*/
	private WebView webView;
	
	/**与超星网页进行JavaScrip交互的类*/
	private InJavascriptInterface inJavascript;
	
	/**超星网页解析处理的webviewClient*/
	private MyWebViewClient webviewClient;

	/** 超星网页图片的起始页码的匹配串 **/
	private static String imgPageBeginPattern = "jpgRange=\"";
	/** 超星网页图片的结束页码的匹配串 **/
	private static String imgPageEndPattern = "\"";

	/** 下载暂停时回调的上下文 */
	public static CallbackContext callbackContext;
	/** 模板1对应值 **/
	public static int TEMPLATE1 = 1;
	/** 模板2对应值 **/
	public static int TEMPLATE2 = 2;
	/** 模板3对应值 **/
	public static int TEMPLATE3 = 3;

	/** 下载图片的步长 **/
	private static int DOWNLOAD_COUNT = 10;																												
	
	/** 下载失败的章节*/
	private List<ChapterBean> unDownloadList = new ArrayList<ChapterBean>();
	
	/**
	 * Parses the book's XML content into the configuration map that parseChaoxingHtml reads its
	 * selectors from.
	 */
	private ChaoxingXmlTool xmlTool;
	
	/**是否超时*/
	private boolean timeout;
	
	/**
	 * The Context must be a YDSYH131Activity or the cast throws ClassCastException; this
	 * constructor creates its own DbOption and ChaoxingXmlTool.
	 */
	public ChaoxingTool(Context mContext) {
		super();
		activity = (YDSYH131Activity) mContext;
		dbOption = new DbOption(mContext);
		xmlTool = new ChaoxingXmlTool();
	}
	
	/**
	 * Uses the DbOption and ChaoxingXmlTool that the caller passes in, so the caller can share
	 * them with other objects.
	 */
	public ChaoxingTool(Context mContext, DbOption dbOption,
			ChaoxingXmlTool xmlTool) {
		super();
		this.activity = (YDSYH131Activity) mContext;
		this.dbOption = dbOption;
		this.xmlTool = xmlTool;
	}

	/***
	 * 
	 * 下载电子书信息
	 * 
	 * @param bookId
	 *            电子书标识
	 * @param type
	 *            类型
	 * @param bookType
	 *            电子书类型
	 * @param callbackContext
	 *            回调上下文
	 * @param imageUrl
	 *            封面图片地址
	 */
	public void downloadNovel(String bookId, int type, int bookType,
			CallbackContext callbackContext, String imageUrl) {
		try {
			// 检查电子书是否之前已添加
			BookBean tempBookBean = dbOption.searchBookBySpBookId(bookId);
			// A book already stored under this spBookId is returned from the database with no
			// server request.
			if (tempBookBean != null) {
				// 电子书已下载过则直接调用回调函数
				JSONObject obj = ServerInterface.putNovelData(tempBookBean);
				callbackContext.success(obj);
			} else {
				// 查询电子书,获取电子书信息
				JSONObject bookJson = ServerInterface.getBookDetail(bookId,
						type, bookType);
				BookBean bookBean = ServerInterface.createBook(bookJson, imageUrl);
				// 存储电子书信息
				int flag = dbOption.insertNovelInfo(bookBean);
				if (flag > 0) {
					// The positive value returned by insertNovelInfo is used as the new local book
					// id; zero or a negative value is reported as error 1.
					bookBean.setBookId(String.valueOf(flag));
					JSONObject obj = ServerInterface.putNovelData(bookBean);
					callbackContext.success(obj);
					
				} else {
					callbackContext.error(1);
				}
			}
		} catch (ClientProtocolException e) {
			callbackContext.error(1);
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			callbackContext.error(1);
			e.printStackTrace();
		} catch (JSONException e) {
			callbackContext.error(1);
			e.printStackTrace();
		} catch (IOException e) {
			callbackContext.error(1);
			e.printStackTrace();
		} catch (Exception e) {
			// Each exception type gets the same error code 1, so the caller cannot tell a network
			// failure from a JSON failure.
			callbackContext.error(1);
			e.printStackTrace();
		}
	}

	/**
	 * 功能：通过本地WebView加载超星电子书目录，bookBean中包含配置文件内容和目录地址， callbackContext为回调上下文
	 * 
	 * @param type
	 *            0表示网络阅读中新添加的电子书，失败时清除其信息；1表示添加本地已有的电子书到数据库。
	 */
	public void downloadDirectory(BookBean bookBean,
			CallbackContext callbackContext, int type) {

		// 释放之前的数据
		releaseData();
		
		String novelId = bookBean.getBookId();
		// A dirType of 1 answers immediately with "2" and does no parsing; any other value takes
		// the XML path.
		int dirType = bookBean.getDirType();
		String url = bookBean.getUrl();
		//判断电子书的目录格式，1表示json格式，2.表示xml格式
		if(dirType == 1){
			//json格式由服务器返回
			callbackContext.success("2");
		}else{
			//目录格式为xml格式
			String xmlContent = bookBean.getXmlContent();
			// The checks run in this order: XML present, XML parsed to a non-empty map, URL
			// present. Each failure clears the book only when type is 0 and reports error 1.
			if (Util.checkIsNull(xmlContent)) {
				// 配置文件为空
				clearNovelInfo(dbOption, type, novelId);
				callbackContext.error(1);
			} else {
				// 解析xmlContent中相应参数的值为map
				Map<String, String> configMap = xmlTool.getConfig(xmlContent);
				if (configMap == null || configMap.size() == 0) {
					// 配置文件解析失败
					clearNovelInfo(dbOption, type, novelId);
					callbackContext.error(1);
				} else {
					if (Util.checkIsNull(url)) {
						// 地址为空
						clearNovelInfo(dbOption, type, novelId);
						callbackContext.error(1);
					} else {
						// 解析电子目录
						parseChaoxingDirecroty(configMap, url, callbackContext,
								novelId, type, bookBean);
					}
				}
			}
		}
	}

	/***
	 * 
	 * @param map
	 * @param urlStr
	 * @param callbackContext
	 * @param novelId
	 *            标识ID
	 * @param type
	 * @param bookBean
	 */
	public void parseChaoxingDirecroty(Map<String, String> map, String urlStr,
			CallbackContext callbackContext, String novelId, int type, BookBean bookBean) {
		try {
			// The WebView, bridge and client are reused across calls, and the setters below
			// overwrite the previous call's values. One instance therefore serves one directory
			// load at a time.
			initWebView();
			
			inJavascript.setConfigMap(map);
			inJavascript.setUrlStr(urlStr);
			inJavascript.setCallbackContext(callbackContext);
			inJavascript.setNovelId(novelId);
			inJavascript.setBookBean(bookBean);
			inJavascript.setType(type);
			
			webviewClient.setCallbackContext(callbackContext);
			webviewClient.setEnterType(type);
			webviewClient.setNovelId(novelId);
			
			// The name "local_obj" must match the window.local_obj call injected in
			// onPageFinished.
			webView.addJavascriptInterface(inJavascript, "local_obj");
			webView.setWebViewClient(webviewClient);
			// loadUrl returns at once; the result arrives later through showSource or through the
			// 15-second timeout. The catch only covers errors raised while setting up the load.
			webView.loadUrl(urlStr);
		}catch(Exception e){
			clearNovelInfo(dbOption, type, novelId);
			callbackContext.error(1);
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * 功能： 初始化WebView
	 * @return void
	 */
	private void initWebView(){
		// Built only once; JavaScript must be enabled or the injected javascript: URL that returns
		// the HTML would never run.
		if(webView == null){
			webView = new WebView(activity);
			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
		}
		
		if(inJavascript == null){
			inJavascript = new InJavascriptInterface();
		}
		
		if(webviewClient == null){
			webviewClient = new MyWebViewClient();
		}
		
		// Clearing the cache and history on every call forces a fresh fetch of the directory page.
		webView.clearCache(true);
		webView.clearHistory();
		webView.clearFormData();
	}

	/***
	 * 
	 * 功能：解析超星电子书目录，并存储到数据库
	 * 
	 * @param map
	 * @param htmlSource
	 * @param urlStr
	 * @param callbackContext
	 * @param novelId
	 * @param type
	 * @param bookBean
	 * @throws Exception
	 */
	private void parseChaoxingHtml(Map<String, String> map, String htmlSource,
			String urlStr, CallbackContext callbackContext, String novelId,
			int type, BookBean bookBean) throws Exception {
			Document doc = Jsoup.parse(htmlSource);
			// 获取配置信息中关于网页html的配置参数
			String mainArea_select = map.get("mainArea-select");
			String mainArea_tag = map.get("mainArea-tag");
			String everyDataArea = map.get("everyDataArea");
			String imgArea = map.get("imgArea");
			String imgFromAttr = map.get("imgFromAttr");
			String imgIdAttr = map.get("imgIdAttr");

			String imgIdStr = null;

			// At least one of mainArea-select or mainArea-tag is required; when both are set, the
			// tag name wins, because the CSS query is used only when the tag is empty.
			if ((Util.checkIsNull(mainArea_select))
					&& (Util.checkIsNull(mainArea_tag))) {
				clearNovelInfo(dbOption, type, novelId);
				callbackContext.error(1);
			} else {
				// 获取网页中电子目录相应的标签内容
				Elements mainArea_elements = null;
				if (Util.checkIsNull(mainArea_tag)) {
					// 根据cssquery解析
					mainArea_elements = doc.select(mainArea_select);
				} else {
					// 根据标签名称获取
					mainArea_elements = doc.getElementsByTag(mainArea_tag);
				}

				// An empty combined html() means neither the selector nor the tag matched anything
				// in the page.
				if (Util.checkIsNull(mainArea_elements.html())) {
					// 此条件为兼容性处理，针对不同模板解析，此判断应根据真实页面进行调整
					clearNovelInfo(dbOption, type, novelId);
					callbackContext.error(1);
				} else {
					// 遍历所有电子书分部，只处理第一个含有页码的分部
					for (Element mainArea : mainArea_elements) {
						// Only the direct children of a main area are examined, and only those
						// whose tag equals everyDataArea supply images.
						Elements children = mainArea.children();
						int subCount = children.size();
						List<ChapterBean> chapterList = new ArrayList<ChapterBean>();
						Map<String, Object> chapterMap = new HashMap<String, Object>();
						SeasonBean seasonBean = new SeasonBean();
						for (int i = 0; i < subCount; i++) {
							try {
								Element child = children.get(i);
								String tagName = child.tagName();
								if (tagName.equals(everyDataArea)) {
									Elements tempElements = child
											.getElementsByTag(imgArea);

									for (Element element : tempElements) {
										// Overwritten for every image, so after the loops imgIdStr
										// holds the id attribute of the last image found. It also
										// carries over from one main area to the next.
										imgIdStr = element.attr(imgIdAttr);
										String tempImage = element
												.attr(imgFromAttr);
										ChapterBean chapterBean = new ChapterBean();
										// 处理url的格式问题，用网页的根路径来补充
										tempImage = Util
												.getAbsoluteUrl(urlStr,
														tempImage);
										chapterBean.setUrl(tempImage);
										// 前面加上页码
										chapterBean.setName("第" + (i + 1) + "页");

										// The page number comes from the child's position i, not
										// from a count of images, so every image inside the third
										// child is named 第3页.
										chapterList.add(chapterBean);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								clearNovelInfo(dbOption, type, novelId);
								callbackContext.error(1);
								return;
							}

						}

						// Without an image id the missing pages cannot be generated; break stops
						// scanning any further main areas.
						if (imgIdStr == null) {
							// 需要取得图片的ID值
							clearNovelInfo(dbOption, type, novelId);
							callbackContext.error(1);
							break;
						}

						int chapterSize = chapterList.size();
						List<Map<String, Object>> chapters = new ArrayList<Map<String, Object>>();
						if (chapterSize > 0) {

							// 通过加载的WebView网页进行处理
							String pageStr = getImgCountStr(map, htmlSource);

							if (pageStr == null) {
								clearNovelInfo(dbOption, type, novelId);
								callbackContext.error(1);
								break;
							}

							try {
								// 按照超星模板的格式，页码在jpgRange="1-7"结构，随意根据-来拆分。
								int endPage = Integer.parseInt(pageStr
										.split("-")[1]);
								//补足超星模板少显示的页码目录
								ChapterBean chapterBean = chapterList
										.get(chapterSize - 1);
								String lastUrl = chapterBean.getUrl();
								int imgIdStr_length = imgIdStr.length();
								// Example: jpgRange "1-7" gives endPage 7, and a last image id
								// "000003" gives imgId 3 with length 6. count is 4, so
								// postRemainingDirectory appends pages with ids 000004 through
								// 000007. A non-numeric id makes parseInt throw, which lands in
								// the catch below.
								int imgId = Integer.parseInt(imgIdStr);
								int count = endPage - imgId;
								if (count > 0) {
									postRemainingDirectory(lastUrl,
											count, chapterSize, imgId,
											imgIdStr_length, chapterList);
								}
							} catch (Exception e) {
								e.printStackTrace();
								clearNovelInfo(dbOption, type, novelId);
								callbackContext.error(1);
								break;
							}
							
							seasonBean.setSeasonName("序章");
							
							// All chapters go into one season named 序章, wrapped in a single map
							// with the keys "season" and "chapter". That list of one map is what
							// insertChapters receives.
							chapterMap.put("season", seasonBean);
							chapterMap.put("chapter", chapterList);
							chapters.add(chapterMap);
							int chapterCount = chapterList.size();
							// The flag is true while a page load has started but onPageFinished
							// has not yet run for it, so a load that started again meanwhile fails
							// the directory with the timeout code.
							if(timeout){
								clearNovelInfo(dbOption, type, novelId);
								callbackContext.error(MessageInfo.CALLBACK_TIMEOUT);
								return;
							}
							// If the directory is already stored, success is reported without
							// inserting, so repeated calls do not duplicate chapters.
							List<ChapterBean> tempList = dbOption.searchChapterList(novelId);
							if (tempList != null && tempList.size() > 0) {
								// 目录已存在则直接回调成功
								callbackContext.success("2");
							} else {
								boolean downloaded = dbOption.insertChapters(
										chapters, novelId, chapterCount, 1);
								if (downloaded) {
									// 成功则回调
									callbackContext.success("2");
								} else {
									clearNovelInfo(dbOption, type, novelId);
									callbackContext.error(3);
								}
							}
							// Returns after the first main area that produced chapters, so later
							// main areas are never stored.
							return;
						}
					}
				}
			}
	}
	
	/**
	 * 
	 * 功能：type为0时清除电子书信息
	 * @param currentDbOption
	 * @param type
	 * @param novelId
	 * @return void
	 */
	private void clearNovelInfo(DbOption currentDbOption, int type, String novelId){
		// Only type 0 removes the book's stored information; any other type leaves the database
		// untouched.
		if (type == 0) {
			currentDbOption.clearNovelInfo(novelId);
		}
	}
	
	/**
	 * 功能：释放函数
	 * @return void
	 */
	private void releaseData(){
		// Resets the flag so that one left over from an earlier page load cannot fail the next
		// parse.
		timeout = false;
	}

	/***
	 * 下载图片处理，提供给下载电子书过程中的下载图片使用
	 * 
	 * @param chapterBean
	 *            需要下载的章节信息,包含章节页码地址
	 * @param novelId
	 * @param chapterCount
	 * @return 图片的md5，失败时为null
	 * 
	 */
	public synchronized String downloadImage(ChapterBean chapterBean,
			String novelId, int chapterCount) {
		// synchronized on this instance, so concurrent callers download one image at a time. The
		// md5 is returned only when both the download and the database update succeed.
		String urlStr = chapterBean.getUrl();
		try {
			String imgMd5 = Util.downloadContentImage(urlStr, novelId);
			if (imgMd5 != null) {
				// 更新这一章节块的标识md5
				chapterBean.setMd5(imgMd5);
				boolean temp = dbOption.updateChapterMd5(
						chapterBean, novelId, chapterCount);
				if (temp) {
					return imgMd5;
				}
			}
		} catch (Exception e) {
			// 下载失败则返回null
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 功能：存储电子书并调用回调函数 bookBean为电子书信息，srcList为每一部章节内容列表，
	 * chapterCount为章节页码总数，callbackContext为回调函数上下文
	 * 
	 * @param bookBean
	 * @param srcList
	 * @param chapterCount
	 * @param callbackContext
	 */
	private void postNovelCallback(BookBean bookBean,
			List<Map<String, Object>> srcList, int chapterCount,
			CallbackContext callbackContext) {
		try {
			if (srcList != null && srcList.size() > 0) {
				// A positive result from insertNovel is the new book's id, and only that id, as a
				// string, goes to the success callback.
				int flag = dbOption.insertNovel(bookBean,
						srcList);
				if (flag > 0) {
					JSONObject obj = new JSONObject();
					obj.put("id", flag);
					obj.put("title", bookBean.getBookname());
					obj.put("author", bookBean.getAuthor());
					obj.put("cover", Util.IMAGE_PATH + "/"
							+ bookBean.getCover());
					obj.put("intro", bookBean.getNovelAbstract());
					callbackContext.success(String.valueOf(flag));
				} else {
					callbackContext.error(1);
				}
			}
		} catch (JSONException e) {
			callbackContext.error(1);
			e.printStackTrace();
		}

	}

	/**
	 * 功能：超星模板电子书目录使用，获取页码
	 * @param map
	 * @param htmlSource
	 * @return String
	 */
	private String getImgCountStr(Map<String, String> map, String htmlSource) {

		String pageStr = null;

		try {

			// The page count comes from the first script inside body. The script text has its
			// spaces removed, then the text between jpgRange=" and the next quote is taken.
			// Example: jpgRange = "1-7" becomes jpgRange="1-7" and yields "1-7". A missing body or
			// script throws and makes the result null.
			Document doc = Jsoup.parse(htmlSource);
			Elements elements2 = doc.getElementsByTag("body");
			Element body = elements2.get(0);
			Elements elements3 = body.getElementsByTag("script");
			Element script = elements3.get(0);

			String temp = script.html().replaceAll(" ", "");

			int beginIndex = temp.indexOf(imgPageBeginPattern);
			String removeStr1 = temp.substring(beginIndex
					+ imgPageBeginPattern.length());
			int endIndex = removeStr1.indexOf(imgPageEndPattern);
			pageStr = removeStr1.substring(0, endIndex);

		} catch (Exception e) {
			e.printStackTrace();
			pageStr = null;
		}

		return pageStr;
	}

	/**
	 * 功能:补充由于超星模板仅仅获取显示在网页上的页码列表，由此补充全部未显示的页码；
	 * 
	 * @param lastUrl
	 * @param count
	 * @param chapterSize
	 * @param imgId
	 * @param imgIdStr_length
	 * @param chapterList
	 * @throws Exception
	 */
	private void postRemainingDirectory(String lastUrl,
			int count, int chapterSize, int imgId, int imgIdStr_length,
			List<ChapterBean> chapterList) throws Exception {

		// The index of the last slash keeps the directory part of the URL, including the slash, as
		// the prefix for every generated page.
		int lastUrlIndex = lastUrl.lastIndexOf("/");
		for (int i = 1; i <= count; i++) {

			ChapterBean tempBean = new ChapterBean();
			// Names continue after the shown pages: with 3 shown pages, the first added page is
			// 第4页.
			tempBean.setName("第" + (chapterSize + i) + "页");

			// Each id is zero-padded to the original id's width. With width 6, id 12 becomes
			// "000012". An id longer than the width gets no padding, because the loop count is
			// then negative.
			String currentImgIdStr = String.valueOf(imgId + i);

			int flag = imgIdStr_length - currentImgIdStr.length();
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < flag; j++) {
				sb.append("0");
			}
			tempBean.setUrl(lastUrl.substring(0, lastUrlIndex + 1)
					+ sb.toString() + currentImgIdStr + "?" + ".");

			chapterList.add(tempBean);
		}
	}

	/**
	 * 功能：下载格式为自定义的索引数据
	 * 
	 * @param poStr
	 * @param dbOption
	 * @param callbackContext
	 * @param novelId
	 * @return boolean
	 */
	private boolean requestChaptersFromServer(String poStr, DbOption dbOption,
			CallbackContext callbackContext, String novelId) {
		// Posts poStr to the cartoon cache service. The return value only says whether a non-empty
		// array came back; the outcome of storing it goes through the callback.
		String cartoonUrl = "http://cartoon.example/index.php/cache/searchcommiccache";
		// 1.通过服务器调取独立于超星JSON格式的数据
		JSONArray tempJson = Util.requestDataFromServer(cartoonUrl, poStr);
		boolean flag1 = false;
		if (tempJson != null && tempJson.length() > 0) {
			flag1 = true;
			try {
				int contentCount = dbOption
						.searchContentCountByNovelId(novelId);
				// A negative count is treated as a query failure. A positive count means old data
				// exists, and the chapters and then the seasons are deleted before the new data is
				// inserted.
				if (contentCount < 0) {
					callbackContext.error(1);
					return flag1;
				}

				int length = tempJson.length();
				if (contentCount > 0) {
					// 2.若本地已有章节数据，则移除原有的数据
					boolean deleteChapterFlag = dbOption
							.deleteChapterData(novelId);

					if (!deleteChapterFlag) {
						callbackContext.error(1);
						return flag1;
					}

					boolean deleteSeasonFlag = dbOption
							.deleteSeasonData(novelId);
					if (!deleteSeasonFlag) {
						callbackContext.error(1);
						return flag1;
					}
				}

				CartoonSeasonBean cartoonSeasonBean = new CartoonSeasonBean();
				cartoonSeasonBean.setSeasonName("序章");
				BookBean tempBookBean = new BookBean();
				tempBookBean.setBookId(novelId);
				cartoonSeasonBean.setBookBean(tempBookBean);

				// The new season id is stored as a string on the bean, which every chapter below
				// points to, so the chapters are linked to this season.
				int seasonId = dbOption
						.insertSeason(cartoonSeasonBean);
				if (seasonId < 0) {
					return false;
				} else {
					String sid = String.valueOf(seasonId);
					cartoonSeasonBean.setSeasonId(sid);
				}

				List<ChapterBean> chapterList = new ArrayList<ChapterBean>();

				for (int i = 0; i < length; i++) {
					JSONObject obj = tempJson.getJSONObject(i);
					ChapterBean chapterBean = new ChapterBean();
					// Every entry must have "purl" and "pnum"; a missing key makes getString throw
					// JSONException, which is reported as error 1.
					chapterBean.setUrl(obj.getString("purl"));
					chapterBean.setName("第" + obj.getString("pnum") + "页");
					chapterBean.setSeasonBean(cartoonSeasonBean);
					chapterList.add(chapterBean);
				}

				if (chapterList.size() == 0) {
					callbackContext.error(1);
					return flag1;
				}

				boolean flag = dbOption.insertOneSeasonChapters(
						chapterList, cartoonSeasonBean, novelId);
				if (flag) {
					callbackContext.success("2");
				} else {
					callbackContext.error(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				callbackContext.error(1);
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error(1);
			}
		}
		return flag1;
	}

	/**
	 * 功能：补充未下载完毕的部分, chapterList为封装后的章节地址集合， novelId为标识ID,
	 * callbackContext回调函数
	 * 
	 * @param chapterList
	 * @param novelId
	 * @param callbackContext
	 */
	public void downloadImages(List<ChapterBean> chapterList,
			String novelId,CallbackContext callbackContext) {

		// ##根据每次分布下载图片的数量初始化
		int chapterCount = chapterList.size();
		// i is a 1-based position in chapterList, which is why the list is read at i - 1.
		int i = 1;

		// ##当超星网页下载反应时间太长时，拆分成多个小步长来实现
		int count = 1;
		// A retry checkpoint comes every DOWNLOAD_COUNT positions (10).
		int everyCount = DOWNLOAD_COUNT;

		// The failure list is an instance field, emptied at the start of each call.
		unDownloadList.clear();
		
		while (i <= chapterCount) {

			// 检测是否需要关闭返回
			if (activity.isExit()) {
				// Each iteration checks in this order: activity exit returns with no callback,
				// lost network sends the no-network error, and pause sends "4".
				return;
			}
			// 网络断开时，进行相应的回调
			if (!Util.isNetworkConnected(activity)) {
				callbackContext.error(MessageInfo.CALLBACK_NO_NETWORK);
				return;
			}
			
			// On pause, "4" goes to the static callbackContext, which is then set to null so the
			// pause reply is sent only once.
			if(PauseTool.pause){
				CallbackContext tempCallback = ChaoxingTool.callbackContext;
				if(tempCallback != null){
					tempCallback.success("4");
					ChaoxingTool.callbackContext = null;
				}
				return;
			}

			ChapterBean chapterBean = chapterList.get(i - 1);
			String md5Contents = chapterBean.getMd5();
			// A page that already has an md5 was downloaded earlier and is skipped, so a resumed
			// download continues from the pages still missing.
			if (!Util.checkIsNull(md5Contents)) {
				i++;
				continue;
			}

			String downloadMd5 = downloadImage(chapterBean, 
					novelId, chapterCount);
			
			if(downloadMd5 == null){
				unDownloadList.add(chapterBean);
			}
			
			// Example with 25 chapters: checkpoints fall at i = 10 and i = 20, and each retries
			// the pages that failed so far. A page that fails its retry goes back into
			// unDownloadList for the next checkpoint.
			if (i == count * everyCount) {
				// ##每下载everyCount个，重新下载之前失败的章节
				if(unDownloadList.size() > 0){
					List<ChapterBean> tempList = new ArrayList<ChapterBean>();
					// The failures are copied first because the retry loop adds new failures to
					// unDownloadList while it runs.
					tempList.addAll(unDownloadList);
					unDownloadList.clear();
					int tempLength = tempList.size();
					for (int j = 0; j < tempLength; j++) {
						// 检测是否需要关闭返回
						if (activity.isExit()) {
							return;
						}
						// 网络断开时，进行相应的回调
						if (!Util.isNetworkConnected(activity)) {
							callbackContext.error(MessageInfo.CALLBACK_NO_NETWORK);
							return;
						}
						
						if(PauseTool.pause){
							CallbackContext tempCallback = ChaoxingTool.callbackContext;
							if(tempCallback != null){
								tempCallback.success("4");
								ChaoxingTool.callbackContext = null;
							}
							return;
						}
						
						ChapterBean tempChapterBean = tempList.get(j);
						String tempDownloadMd5 = downloadImage(tempChapterBean, 
								novelId, chapterCount);
						if(tempDownloadMd5 == null){
							unDownloadList.add(tempChapterBean);
						}
					}
				}
				count++;
			}
			i++;
		}

		// Pause is checked again because it may have been set while the last images were
		// downloading.
		if (PauseTool.pause) {
			CallbackContext tempCallback = ChaoxingTool.callbackContext;
			if (tempCallback != null) {
				// 电子书暂停状态的回调
				tempCallback.success("4");
				ChaoxingTool.callbackContext = null;
			}
		} else {
			// 成功则回调
			callbackContext.success("2");
		}

	}
	
	/**
	 * 初始化JavaScript数据交互类
	 */
	private class InJavascriptInterface{
		
		/**
		 * These fields hold the arguments of the latest parseChaoxingDirecroty call until the page
		 * calls back through showSource.
		 */
		private Map<String, String> configMap;
		
		private String urlStr;
		
		private CallbackContext callbackContext;
		
		private String novelId;
		
		private int type;
		
		private BookBean bookBean;
		
		public void setConfigMap(Map<String, String> configMap) {
			this.configMap = configMap;
		}

		public void setUrlStr(String urlStr) {
			this.urlStr = urlStr;
		}

		public void setCallbackContext(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		public void setNovelId(String novelId) {
			this.novelId = novelId;
		}

		public void setBookBean(BookBean bookBean) {
			this.bookBean = bookBean;
		}

		public void setType(int type) {
			this.type = type;
		}

		/**
		 * The annotation exposes the method to page JavaScript through the local_obj bridge. The
		 * WebView calls it on its own background thread, not on the UI thread.
		 */
		@JavascriptInterface
		public void showSource(String htmlStr){
			try {
				// Any exception from parsing clears the book when type is 0 and reports error 1.
				parseChaoxingHtml(configMap, htmlStr, urlStr, callbackContext, novelId, type, bookBean);
			} catch (Exception e) {
				e.printStackTrace();
				clearNovelInfo(dbOption, type, novelId);
				callbackContext.error(1);
			}
		}
		
	}
	
	/**
	 * 初始化的WebView Client类
	 */
	private class MyWebViewClient extends WebViewClient{
		
		/**
		 * The timeout path needs its own copy of the callback, book id and entry type, because it
		 * runs later on the UI thread.
		 */
		private CallbackContext callbackContext;
		
		private String novelId;
		
		private int enterType;
		
		public void setCallbackContext(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		public void setNovelId(String novelId) {
			this.novelId = novelId;
		}

		public void setEnterType(int enterType) {
			this.enterType = enterType;
		}

		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Links and redirects keep loading inside this WebView; returning true means the
                // app has handled the URL itself.
                view.loadUrl(url);
                return true;
        }
		
		@Override
		public void onPageStarted(final WebView view, String url, Bitmap favicon){
			System.out.println("onPageStarted");
			// Every page start sets the flag and starts its own 15-second timer. When the timer
			// ends, it reports a timeout only if the flag is still true.
			timeout = true;
			
			// 15秒后页面仍未加载完成则视为超时
			new Thread(){
				public void run(){
					try {
						Thread.sleep(15000);
					} catch (InterruptedException e) {
						
						e.printStackTrace();
					}
					// WebView与超时标志只在UI线程中使用
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if(timeout){
								clearNovelInfo(dbOption, enterType, novelId);
								callbackContext.error(MessageInfo.CALLBACK_TIMEOUT);
								// Stops the page load after the timeout has already been reported.
								view.stopLoading();
							}
						}
					});
				}
			}.start();
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url){
			System.out.println("onPageFinished");
			// The injected script wraps the html element's innerHTML in head tags and passes it to
			// showSource through the local_obj bridge.
			view.loadUrl("javascript:window.local_obj.showSource('<head>'+" +
					"document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			// Clearing the flag after the page finishes keeps the pending timer from reporting a
			// timeout for this load.
			timeout = false;
			super.onPageFinished(view, url);
		}
	}
	
}
