/*
 * Downloads image-based magazine books: it works out each page's address, finds the image URLs on
 * that page and saves the images, recording their digests per chapter through DbOption.
 * downloadOnline checks the stored book and its XML-derived config map. It then loads the book
 * page in an off-screen WebView. When the page finishes, MagazineClient injects script that hands
 * the rendered HTML to MagazineInterface, registered as "magazine_obj". parseAllPageUrl builds and
 * stores the page list, then opens the first page in a second WebView whose callback,
 * parseImageUrl, extracts and downloads its images. downloadDirectory and downloadImages take the
 * server-driven path instead, with pause, exit and network checks, a static pause callback and a
 * list of failed chapters.
 */
package com.zallario.plugins.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.bean.BookBean;
import com.zallario.plugins.bean.CartoonSeasonBean;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.MessageInfo;
import com.zallario.plugins.db.impl.DbOption;

import java.io.IOException;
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

public class MagazineTool{
	/**
	 * WebView modes 1, 2 and 3 decide which bridge method onPageFinished calls and whether a load
	 * timeout also reports an error.
	 */
	private static final int WEBVIEW_TYPE_GET_IMAGEURL = 2;
	private static final int WEBVIEW_TYPE_GET_PAGEURL = 1;
	private static final int WEBVIEW_TYPE_CHOOSE_PATTERN = 3;
	/**
	 * Parse types 1 and 2 decide whether the "pattern1-" or "pattern2-" group of config keys is
	 * read.
	 */
	private static final int PARSE_TYPE_PATTERN1 = 1;
	private static final int PARSE_TYPE_PATTERN2 = 2;
	// 每处理这么多章后重试一次下载失败的章节
	private static int DOWNLOAD_COUNT = 10;
	private DbOption dbOption;
	private MagazineXmlTool xmlTool;
	private YDSYH131Activity activity;
	/**
	 * Set outside this class. Whenever downloadImages sees PauseTool.pause it answers "4" on this
	 * callback and then clears it, so the pause reply is sent at most once.
	 */
	public static CallbackContext callbackContext;
	/**
	 * Chapters whose image download failed during the current downloadImages run. It is cleared at
	 * the start of a run and refilled after each retry round.
	 */
	private List<ChapterBean> unDownloadList = new ArrayList<ChapterBean>();
	/**
	 * The context must be a YDSYH131Activity, or the cast throws ClassCastException. The activity
	 * is later used to create WebViews, post work to the UI thread, check isExit and test the
	 * network.
	 */
	public MagazineTool(DbOption dbOption, MagazineXmlTool xmlTool,Context context) {
		this.activity = (YDSYH131Activity) context;
		this.dbOption = dbOption;
		this.xmlTool = xmlTool;
	}

    
	/**
	 * Every failed precondition answers error(1) and stops. The branch then depends on the
	 * chapter. With no chapterId, or an id that matches no stored chapter, the whole page list is
	 * rebuilt from the book page. A stored chapter that already has a digest is answered at once
	 * with that digest. A stored chapter without one has only its images fetched.
	 */
	public void downloadOnline(CallbackContext callbackContext,String novelId,  String chapterId) {
		// 获取书信息
		BookBean bookBean = dbOption.searchNovelById(novelId);
		if (bookBean == null) {
			callbackContext.error(1);
			return;
		}
		//获取xml配置信息
		String xmlContent = bookBean.getXmlContent();
		if (Util.checkIsNull(xmlContent)) {
			callbackContext.error(1);
			return;
		}
		Map<String, String> configMap = xmlTool.getConfig(xmlContent);
		if (configMap == null || configMap.size() == 0) {
			callbackContext.error(1);
			return;
		}
		// 获取书页面路径
		String urlStr = bookBean.getUrl();
		// 书页面路径为空
		if(Util.checkIsNull(urlStr)){
			callbackContext.error(1);
			return;
		}
		if (Util.checkIsNull(chapterId)) {
			// 下载所有页面 
			getPageUrlByWebView(urlStr, configMap, 0, callbackContext, bookBean, null);
		}else{
			ChapterBean chapterBean = dbOption.searchChapterById(chapterId);
			if (chapterBean == null) {
				// chapterBean is null here, so parseImageUrl will later look the chapter up by its
				// page URL.
				getPageUrlByWebView(urlStr, configMap, 1, callbackContext, bookBean, chapterBean);
			}else {
				try {
					String md5 = chapterBean.getMd5();
					String contentUrl =chapterBean.getContent();
					if (Util.checkIsNull(md5)) {
						getChapterUrlByWebView(contentUrl, configMap, callbackContext, bookBean, chapterBean);
					}else {
						callbackContext.success(md5);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
					callbackContext.error(1);
				}
			}
		}
	}
	
	/**
	 * Answers "2" straight away when dirType is 1. Otherwise the chapter list comes from the
	 * server. requestChaptersFromServer returns false only when it has not replied yet, so the
	 * error here never doubles a reply it already sent. Stored book data is cleared on failure
	 * only when enterType is 0.
	 */
	public void downloadDirectory(BookBean bookBean,CallbackContext callbackContext,int enterType) {
		String novelId = bookBean.getBookId();
		try {
			int dirType = bookBean.getDirType();
			if (dirType == 1) {
				callbackContext.success("2");
			}else{
				
				// 服务器上获取章节信息
				String urlStr = bookBean.getUrl();
				boolean serverDataFlag = requestChaptersFromServer(urlStr, dbOption,callbackContext,novelId);
				if (!serverDataFlag) {
					clearNovelInfo(dbOption, enterType, novelId);
					callbackContext.error(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			clearNovelInfo(dbOption, enterType, novelId);
			callbackContext.error(1);
		}
	}

	/**
	 * 选择类型
	 * 
	 * @param map
	 * @return 1:采用第一种方式获取图片列表 2:采用第二种方式获取图片列表
	 *         
	 */
	private int chooseImagePattern(Map<String, String> map, Document doc,CallbackContext callbackContext) {
		Elements imageElements = null;
		try {

			String imageAreaHasSelect = map.get("pattern1-imageAreaHasSelect");
			String imageAreaSelect = map.get("pattern1-imageArea-select");
			String imageArea = map.get("pattern1-imageArea");
			Element imageElement = null;
			if ("true".equals(imageAreaHasSelect)) {
				imageElements = doc.select(imageAreaSelect);
				// An empty CSS selection has no HTML, so pattern 1 cannot apply and the
				// multi-image rules are chosen.
				if (Util.checkIsNull(imageElements.html())) {
					return 2;
				}
				imageElement = imageElements.get(0);
			} else {
				imageElement = getTagElement(doc, imageArea);
			}
			if (Util.checkIsNull(imageElement.toString())) {
				return 2;
			}
			String imageTag = map.get("pattern1-imageTag");
			String imageUrlPath = map.get("pattern1-imageUrl");
			String attr = map.get("pattern1-imageUrlAttr");
			Element imageUrlElement = getTagElement(imageElement, imageUrlPath);	
			if (Util.checkIsNull(imageUrlElement.toString())) {
				return 2;
			}
			if (!imageUrlElement.tagName().equals(imageTag)) {
				return 2;
			}
			String tempUrl = imageUrlElement.attr(attr);
			if (Util.checkIsNull(tempUrl)) {
				return 2;
			}
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		}
	}
	/**
	 * 通过网络分析文章类型是属于图片方式一还是方式二
	 * @param map
	 * @return 1:方式一 2:方式二
	 */
	private int checkIsPattern2ByHttp(Map<String, String> map,Document doc) {
		Elements imageElements = null;
		try {

			String imageAreaHasSelect = map.get("pattern2-imageAreaHasSelect");
			String imageAreaSelect = map.get("pattern2-imageArea-select");
			String imageArea = map.get("pattern2-imageArea");
			Element imageElement = null;
			if ("true".equals(imageAreaHasSelect)) {
				imageElements = doc.select(imageAreaSelect);
				if (Util.checkIsNull(imageElements.toString())) {
					return 1;
				}
				imageElement = imageElements.get(0);
			} else {
				imageElement = getTagElement(doc, imageArea);
			}
			if (Util.checkIsNull(imageElement.toString())) {
				return 1;
			}
			// 获取图片页面的标签储存和url属性
			String imageTag = map.get("pattern2-imageTag");
			String attr = map.get("pattern2-imageUrlAttr");
			// Collects every descendant of the area with the configured tag, at any depth, in
			// document order.
			Elements imageTagElements = imageElement.getElementsByTag(imageTag);
			if (Util.checkIsNull(imageTagElements.toString())) {
				return 1;
			}
			String tempUrl = null;
			for (int i =0,len =imageTagElements.size(); i < len; i++) {
				tempUrl = imageTagElements.get(i).attr(attr);
				if (tempUrl != null) {
					break;
				}
				
			}
			return tempUrl == null? 1: 2;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}
	

	/**
	 * Each call builds a new WebView with its own bridge object holding this request's callback,
	 * config, URL, book and chapter. Script calls made from this page therefore act on this
	 * request only. The client always runs in page-URL mode, so the finished page goes to
	 * parseAllPageUrl.
	 */
	public void getPageUrlByWebView(String urlStr,Map<String, String> map,
			int webviewType,CallbackContext callbackContext, BookBean bookBean,
			ChapterBean chapterBean) {
		WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        MagazineInterface javascriptInterface = new MagazineInterface();
        javascriptInterface.setCallbackContext(callbackContext);
        javascriptInterface.setConfigMap(map);
        javascriptInterface.setUrlStr(urlStr);
        javascriptInterface.setBookBean(bookBean);
        javascriptInterface.setChapterBean(chapterBean);
        webView.addJavascriptInterface(javascriptInterface, "magazine_obj");
        MagazineClient webClient =  new MagazineClient();
        webClient.setCallbackContext(callbackContext);
        webClient.setWebviewType(1);
        webView.setWebViewClient(webClient);
        webView.loadUrl(urlStr);
    }
	
	
	// 通过webview获取章节的图片网址
    public void getChapterUrlByWebView(String urlStr,Map<String, String> map,
    		CallbackContext callbackContext, BookBean bookBean,
    		ChapterBean chapterBean) {
        // Same wiring as getPageUrlByWebView but in image-URL mode, so the finished page goes to
        // parseImageUrl.
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        MagazineInterface javascriptInterface = new MagazineInterface();
        javascriptInterface.setCallbackContext(callbackContext);
        javascriptInterface.setConfigMap(map);
        javascriptInterface.setUrlStr(urlStr);
        javascriptInterface.setBookBean(bookBean);
        javascriptInterface.setChapterBean(chapterBean);
        webView.addJavascriptInterface(javascriptInterface, "magazine_obj");
        MagazineClient webClient =  new MagazineClient();
        webClient.setCallbackContext(callbackContext);
        webClient.setWebviewType(WEBVIEW_TYPE_GET_IMAGEURL);
        webView.setWebViewClient(webClient);
        webView.loadUrl(urlStr);
	}
				
	/**
	 * Fetches the HTML directly through Util.getHtmlContent without a WebView, so page scripts
	 * never run. Any exception is logged and null is returned.
	 */
	public HashMap<String, String> getImages(String urlStr, Map<String, String> map,
			int patternType) {
		HashMap<String, String> linkMap = null;
		try {
			String content = Util.getHtmlContent(urlStr);
			Document pageDoc = Jsoup.parse(content);
			if (pageDoc == null) {
				return null;
			}
			linkMap = parseToGetImages(urlStr, map, patternType, pageDoc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return linkMap;
	}
	
	/**
	 * Returns a map with "chapterUrl" holding the image URLs and "pageUrl" holding urlStr. It
	 * returns null on any exception, for example when a CSS selection matches nothing and get(0)
	 * throws IndexOutOfBoundsException.
	 */
	public HashMap<String, String> parseToGetImages(String urlStr,
			Map<String, String> map, int patternType,
			Document document) {
		HashMap<String, String> linkMap = new HashMap<String, String>();
		try {
			Element imageMainElement = null;
			// 方式二
			if (patternType != PARSE_TYPE_PATTERN1) {
				String imageUrl = "";
				String imageAreaHasSelect = map.get("pattern2-imageAreaHasSelect");
				String imageAreaSelect = map.get("pattern2-imageArea-select");
				String imageArea = map.get("pattern2-imageArea");
				String imageTag = map.get("pattern2-imageTag");
				String imageUrlAttr = map.get("pattern2-imageUrlAttr");

				if ("true".equals(imageAreaHasSelect)) {
					// 解析源码中的img的url
					imageMainElement = document.select(imageAreaSelect).get(0);
				} else {
					// 解析源码中的img的url
					imageMainElement = getTagElement(document, imageArea);
				}
				Elements imageTagElements = imageMainElement.getElementsByTag(imageTag);
				int count = imageTagElements.size();
				// Joins URLs in document order. Three img elements whose src values are a, b and c
				// give "a,b,c", and downloadImage later splits that string on the commas.
				for (int j = 0; j < count; j++) {
					String url = imageTagElements.get(j).attr(imageUrlAttr);
					// 多张图片的url以逗号连接
					if (j == 0) {
						imageUrl = url;
					} else {
						imageUrl = imageUrl + "," + url;
					}
					System.out.println("imageUrl-->" + imageUrl);
				}
				// When no URL was found the map is returned empty rather than null.
				boolean isEmpty = Util.checkIsNull(imageUrl);
				if (!isEmpty) {
					linkMap.put("chapterUrl", imageUrl);
					linkMap.put("pageUrl", urlStr);
				}
				return linkMap;
			} else {
				// 方式一
				String imageArea = "";
				String imageUrlPath = "";
				String imageUrlAttr = "";
				String imageUrl = "";
				String imageAreaHasSelect = map.get("pattern1-imageAreaHasSelect");
				String imageAreaSelect = map.get("pattern1-imageArea-select");
				imageArea = map.get("pattern1-imageArea");
				imageUrlPath = map.get("pattern1-imageUrl");
				imageUrlAttr = map.get("pattern1-imageUrlAttr");

				if ("true".equals(imageAreaHasSelect)) {
					imageMainElement = document.select(imageAreaSelect).get(0);
				} else {
					imageMainElement = getTagElement(document, imageArea);
				}
				// Pattern 1 yields exactly one URL: the child-index path leads from the area to a
				// single element, and the configured attribute is read from it.
				Element imageUrlElement = getTagElement(imageMainElement, imageUrlPath);
				imageUrl = imageUrlElement.attr(imageUrlAttr);
				linkMap.put("chapterUrl", imageUrl);
				linkMap.put("pageUrl", urlStr);
				System.out.println("一张图片-->" + imageUrl);
				return linkMap;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	   /**
	    * 按逗号分隔的子元素下标路径逐级查找元素，路径为空时返回原元素
	    * @param srcElement
	    * @param pattern
	    * @return
	    * @throws Exception
	    */
	    public Element getTagElement(Element srcElement, String pattern) throws Exception {
	        if (!Util.checkIsNull(pattern)) {
	            String array[] = null;
	            int length;
	            array = pattern.split(",");
	            length = array.length;
	            for (int i = 0; i < length; i++) {
	                int childIndex = Integer.parseInt(array[i]);
	                srcElement = srcElement.child(childIndex);
	            }
	            return srcElement;
	        } else {
	            return srcElement;
	        }
	    } 

	/**
	 * Processes chapters in list order and skips those that already have a digest. Each check for
	 * exit, network loss or pause runs before every download, and exit ends the run with no
	 * callback at all. Chapters that are still failing after the last retry round get no further
	 * attempt, and the run still answers "2" unless a pause was seen.
	 */
	public void downloadImages(List<ChapterBean> chapterList, String novelId, CallbackContext callbackContext) {
		// 获取图书章节总数量
		int total = chapterList.size();
		int pagenum = 1;
		int downloadCount = DOWNLOAD_COUNT;
		// 清空下载失败的章节列表
		unDownloadList.clear();
		for (int index = 1; index <= total; index++) {
			if(activity.isExit()){
				return;
			}
			// 网络错误处理
			if (!Util.isNetworkConnected(activity)) {
				callbackContext.error(MessageInfo.CALLBACK_NO_NETWORK);
				return;
			}
			// 暂停处理
			if (PauseTool.pause) {
				CallbackContext pauseCallback = MagazineTool.callbackContext;
				if (pauseCallback != null) {
					pauseCallback.success("4");
					MagazineTool.callbackContext = null;
				}
				return;
			}
			// The loop counter is 1-based so that it can be compared directly with pagenum *
			// downloadCount.
			ChapterBean contentbean = chapterList.get(index - 1);
			String picUrl = contentbean.getMd5();
			// A non-empty digest means this chapter's images are already saved.
			if (!Util.checkIsNull(picUrl)) {
				continue;
			}
			String picMd5 = downloadImage(novelId, contentbean, total);
			if (picMd5 == null) {
				unDownloadList.add(contentbean);
			}
			// Retry rounds run when index equals pagenum * downloadCount. With the count of 10,
			// the first round is at index 10 and pagenum then moves to 2, so the next is at 20. A
			// chapter skipped by the continue above never reaches this check.
			if (index == pagenum * downloadCount) {
				if (unDownloadList.size() >0) {
					// The copy is retried while the shared list is emptied, so chapters that fail
					// again can be added back to unDownloadList for the next round without
					// touching the list being iterated.
					List<ChapterBean> noDownloadList = new ArrayList<ChapterBean>();
					noDownloadList.addAll(unDownloadList);
					unDownloadList.clear();
					int length = noDownloadList.size();
					for (int i = 0; i < length; i++){
						if(activity.isExit()){
							return;
						}
	                    // 网络错误处理
	                    if(!Util.isNetworkConnected(activity)){
	                    	callbackContext.error(MessageInfo.CALLBACK_NO_NETWORK);
	                        return;
	                    }
	                    //暂停处理
	                    if(PauseTool.pause){
	                    	CallbackContext pauseCallback = MagazineTool.callbackContext;
	                    	if(pauseCallback != null){
	                    		pauseCallback.success("4");
	                    		MagazineTool.callbackContext = null;
	                    	}
	                         return;
	                    }
						ChapterBean item = noDownloadList
								.get(i);
						String md5 = downloadImage(novelId, item, total);
						if (md5 == null) {
							unDownloadList.add(item);
						}
							
						}
				}
				pagenum++;
			}

		}
		if (PauseTool.pause) {
			CallbackContext pauseCallback = MagazineTool.callbackContext;
			if (pauseCallback != null) {
				pauseCallback.success("4");
				MagazineTool.callbackContext = null;
			}
		} else {
			callbackContext.success("2");
		}
	}
	


	/**
	 * bean.getUrl() holds comma-separated image URLs. Each one is downloaded in turn and the
	 * returned digests are joined in the same order, so "u1,u2" becomes "m1,m2". The joined value
	 * is returned only after it is stored on the bean and in the database. It returns null for an
	 * empty URL, a failed database update or any exception.
	 */
	public String downloadImage(String novelId, ChapterBean bean, int chapterCount) {
		try {
			String picUrl = bean.getUrl();
			if (Util.checkIsNull(picUrl))
				return null;
			String picMd5 = "";
			String[] urlArray = picUrl.split(",");
			int length = urlArray.length;
			for (int j = 0; j < length; j++) {
				String md5 = Util.downloadContentImage(urlArray[j],
						novelId);
				if (j != length - 1) {
					picMd5 = picMd5 + md5 + ",";
				} else {
					picMd5 = picMd5 + md5;
				}
			}
			if (!Util.checkIsNull(picMd5)) {
				bean.setMd5(picMd5);
				boolean flag = dbOption.updateChapterMd5(bean, novelId, chapterCount);
				if (flag) {
					return picMd5;
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * A page count of zero or less, including the 0 that getPageCount returns on any error, gives
	 * null. Otherwise the count drives postAllPage.
	 */
	public List<String> getAllPageList(String url,Document document, Map<String, String> map,
			int patternType) {
		try {
			int pagecount = getPageCount(document,map,patternType);
			if (pagecount<= 0) {
				return null;
			}
			return postAllPage(map, pagecount, url, patternType);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 获取总页数
	 * 
	 * @param map
	 * @param doc
	 * @return 总页数，出错时为0
	 */
	private int getPageCount(Document doc, Map<String, String> map,
			int type) {
		int pageCount = 0;
		try {
			String pageCountArea = "";
			String pageCountFromOption = "";
			String pageCountHasSelect = "";
			String pageCountOptionIndex = "";
			String pageCountSelect = "";
			String pageCountTextArea = "";
			String pageCountTextPattern = "";
			String pageCountUseless = "";
			if (type == PARSE_TYPE_PATTERN1) {
				pageCountArea = map.get("pattern1-pageCountArea");
				pageCountFromOption = map.get("pattern1-pageCountFromOption");
				pageCountHasSelect = map.get("pattern1-pageCountHasSelect");
				pageCountOptionIndex = map
						.get("pattern1-pageCountOptionIndex");
				pageCountSelect = map.get("pattern1-pageCount-select");
				pageCountTextArea = map.get("pattern1-pageCountTextArea");
				pageCountTextPattern = map.get("pattern1-pageCountTextPattern");
				pageCountUseless = map.get("pattern1-pageCountUseless");
			} else {
				pageCountArea = map.get("pattern2-pageCountArea");
				pageCountFromOption = map.get("pattern2-pageCountFromOption");
				pageCountHasSelect = map.get("pattern2-pageCountHasSelect");
				pageCountOptionIndex = map
						.get("pattern2-pageCountOptionIndex");
				pageCountSelect = map.get("pattern2-pageCount-select");
				pageCountTextArea = map.get("pattern2-pageCountTextArea");
				pageCountTextPattern = map.get("pattern2-pageCountTextPattern");
				pageCountUseless = map.get("pattern2-pageCountUseless");
			}
			Element mainElement = null;
			if ("true".equals(pageCountHasSelect)) {
				mainElement = doc.select(pageCountSelect).get(0);
			} else {
				Element body = doc.select("body").get(0);
				mainElement = getTagElement(body, pageCountArea);
			}
			if ("true".equals(pageCountFromOption)) {
				int size = mainElement.children().size();
				if(Util.checkIsNull(pageCountOptionIndex)){
					pageCount = size;
				}else{
					int optionIndex = Integer.parseInt(pageCountOptionIndex);
					pageCount = size - optionIndex;
				}
			} else {
				if(!Util.checkIsNull(pageCountTextArea)){
                    mainElement =  getTagElement(mainElement, pageCountTextArea);
                }
                String text = mainElement.text();
                text = text.replaceAll("\\s+", "");
                String pageCountStr = null;
                if(!Util.checkIsNull(pageCountTextPattern)){
                    Pattern pattern = Pattern.compile(pageCountTextPattern);
                    Matcher matcher = pattern.matcher(text);
                    // When a pattern is set but does not match, pageCountStr stays null, parseInt
                    // throws, and the catch below returns 0.
                    if(matcher.find()){
                        pageCountStr = matcher.group();
                    }
                    
                }else{
                    pageCountStr = text;
                }
                
				if (!Util.checkIsNull(pageCountUseless)) {
	                String pageCountString = postUselessInfo(pageCountUseless,pageCountStr);
	                pageCount = Integer.parseInt(pageCountString);
				} else {
					pageCount = Integer.parseInt(pageCountStr);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
			pageCount = 0;
		}
		return pageCount;
	}
	/**
	 * 准备要请求的网址列表	
	 * @param map
	 * @param count
	 * @param url
	 * @param patternType
	 * @return 网址列表，出错时为null
	 */
	public List<String> postAllPage(Map<String, String> map, int count,
			String url, int patternType) {
		List<String> pageList = new ArrayList<String>();
		try {

			String patternIsInEnd = "";
			String endPattern = "";
			String srcDataNeedAdd = "";
			String urlLastPattern = "";
			String afterPagePattern = "";
			String beforePagePattern = "";
			String exitBeforePagePattern = "";

			if (patternType == PARSE_TYPE_PATTERN1) {
				patternIsInEnd = map.get("pattern1-patternIsInEnd");
				endPattern = map.get("pattern1-endPattern");
				srcDataNeedAdd = map.get("pattern1-srcDataNeedAdd");
				urlLastPattern = map.get("pattern1-urlLastPattern");
				afterPagePattern = map.get("pattern1-afterPagePattern");
				beforePagePattern = map.get("pattern1-beforePagePattern");
				exitBeforePagePattern = map.get("pattern1-exitBeforePagePattern");
			} else {
				patternIsInEnd = map.get("pattern2-patternIsInEnd");
				endPattern = map.get("pattern2-endPattern");
				srcDataNeedAdd = map.get("pattern2-srcDataNeedAdd");
				urlLastPattern = map.get("pattern2-urlLastPattern");
				afterPagePattern = map.get("pattern2-afterPagePattern");
				beforePagePattern = map.get("pattern2-beforePagePattern");
				exitBeforePagePattern = map.get("pattern2-exitBeforePagePattern");
			}
			if (Util.checkIsNull(patternIsInEnd)
					&& Util.checkIsNull(endPattern)
					&& Util.checkIsNull(urlLastPattern)
					&& Util.checkIsNull(afterPagePattern)
					&& Util.checkIsNull(beforePagePattern)) {
				return null;
			}
			int size = -1;
			// 第一种模式
			if ("true".equals(patternIsInEnd)) {
				int index = url.lastIndexOf("/");
				String rscUrlEnd = url.substring(index + 1);
				// Without an end marker only the final character is read as the start page.
				// "/b/view_1" with count 3 gives "/b/view_1", "/b/view_2" and "/b/view_3", and a
				// non-digit last character throws, so null is returned.
				if (Util.checkIsNull(endPattern)) {
					int end = rscUrlEnd.length();
					String start1Str = rscUrlEnd.substring(end - 1);
					int start = Integer.parseInt(start1Str);
					url = url.substring(0, url.length() - 1);
					for (int i = 0; i < count; i++) {
						int pageNo = start + i;
						String pageStr = url + pageNo;
						pageList.add(pageStr);
					}
					return pageList;
				}
				// The marker is searched only in the last path segment. When it is missing,
				// numbers 1..count follow the marker on the full URL. When "/b/12_3" has marker
				// "_", the URL is cut to "/b/12" and gives "/b/12_1", "/b/12_2" and so on.
				int index2 = rscUrlEnd.lastIndexOf(endPattern);
				if (index2 < 0) {
					for (int i = 0; i < count; i++) {
						String pageStr = url + endPattern + (i + 1);
						pageList.add(pageStr);
					}
				} else {
					url = url.substring(0, index + 1 + index2);  
					for (int i = 0; i < count; i++) {
						String pageStr = url + endPattern + (i + 1);
						pageList.add(pageStr);
					}
				}
				return pageList;
			} else {
				// 第二种模式
				if (Util.checkIsNull(urlLastPattern)) {
					return null;
				}
				int endIndex = -1;
				int patternIndex = -1;
				String endUrlStr = "";
				String endStr = "";
				String afterPart = "";
				// 页码占位符，生成网址时替换为实际页码
				String replaceStr = "javascript:open()";
				// A "/" pattern means the URL ends in a slash, so the split is made at the
				// second-to-last slash. "/m/5/" gives the base "/m/" and the tail "5/".
				if ("/".equals(urlLastPattern)) {
					String urlTemp = url.substring(0, url.lastIndexOf("/"));
					endIndex = urlTemp.lastIndexOf("/");
					endIndex = endIndex + 1;
					endUrlStr = url.substring(0, endIndex);
					endStr = url.substring(endIndex);
				} else {
					size = url.lastIndexOf("/");
					endUrlStr = url.substring(0, (size + 1));
					endStr = url.substring((size + 1));
				}
				// afterPart becomes the text before the last match, which is the current page
				// number when srcDataNeedAdd is used. endStr becomes the text after the match.
				patternIndex = endStr.lastIndexOf(urlLastPattern);
				if (patternIndex < 0) {
					return null;
				}
				int endStrSize = endStr.length();
				int urlLastPattSize = urlLastPattern.length();
				if (patternIndex > 0) {
					afterPart = endStr.substring(0, patternIndex);
					int afterPartSize = afterPart.length();
					if (endStrSize - afterPartSize - urlLastPattSize != 0) {
						endIndex = endStr.substring((patternIndex + urlLastPattSize))
								.length();
						endStr = endStr.substring((endStrSize - endIndex));
					} else {
						endStr = "";
					}
				} else {
					if (endStrSize - urlLastPattSize != 0) {
						endIndex = endStr.substring(urlLastPattSize).length();
						endStr = endStr.substring((endStrSize - endIndex));
					} else {
						endStr = "";
					}
				}
				// Trace for "/m/3.html" with pattern ".html" and no before or after markers: base
				// "/m/", afterPart "3", empty endStr, template "/m/" + placeholder + ".html".
				if (Util.checkIsNull(beforePagePattern)
						&& Util.checkIsNull(afterPagePattern)) {
					endUrlStr = endUrlStr + replaceStr + urlLastPattern + endStr;
				} else {
					if (!Util.checkIsNull(beforePagePattern)) {
						if ("true".equals(exitBeforePagePattern)) {
							// Only the part of afterPart before the first beforePagePattern is
							// kept. For afterPart "list_3" and marker "_" this gives "list_" +
							// placeholder, and a missing marker throws, so null is returned.
							int beforeIndex = afterPart.indexOf(beforePagePattern);
							String beforeIndexStr = afterPart.substring(0, beforeIndex);
							endUrlStr = endUrlStr + beforeIndexStr + beforePagePattern
									+ replaceStr;
						} else {
							endUrlStr = endUrlStr + afterPart + beforePagePattern
									+ replaceStr;
						}
					} else {
						endUrlStr += afterPart + replaceStr;
					}
					if (!Util.checkIsNull(afterPagePattern)) {
						endUrlStr = endUrlStr + afterPagePattern + urlLastPattern
								+ endStr;
					} else {
						endUrlStr = endUrlStr + urlLastPattern + endStr;
					}
				}
				 int srcPage = 0;
				// When srcDataNeedAdd is "true", numbering continues from the current page. For
				// "/m/3.html", srcPage is 2, so count 3 gives "/m/3.html", "/m/4.html" and
				// "/m/5.html". Without it, the pages after the first are numbered 2, 3 and so on.
				if ("true".equals(srcDataNeedAdd)) {
					srcPage = Integer.parseInt(afterPart) - 1;
				}
				// 需要先把当前源码的url 添加到列表中
				pageList.add(url);
				for (int i = 1; i < count; i++) {
					String pageUrl = endUrlStr.replace(replaceStr,String.valueOf(srcPage+i+1));
					pageList.add(pageUrl);
				}
				return pageList;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 去除无用信息
	 * 
	 * @return 处理后的字符串，出错时为null
	 */
	private String postUselessInfo(String uselessStr, String orgStr)
     		{
        String afterOrgStr = null;
        try {
            String[] uselessArray = uselessStr.split("appcarrier");
            if(uselessArray.length<=1){
                afterOrgStr =  orgStr.replaceAll(uselessStr, "");
            }else{
                
                orgStr =  orgStr.replace(uselessArray[0], "");
                afterOrgStr =  orgStr.replaceAll(uselessArray[1], "");
            }
        
		    
        } catch (Exception e) {
        }
        return afterOrgStr;
	}

	/**
	 * Returns true exactly when this method has already answered the callback, with success or
	 * error. That covers every case where the server sent a non-empty array, except a failed
	 * season insert. It returns false when nothing came back or the season could not be inserted,
	 * leaving the reply to the caller.
	 */
	private boolean requestChaptersFromServer(String url, DbOption dbOption,CallbackContext callbackContext,String novelId){
		// 从服务器获取章节信息
		boolean result = false;
		JSONArray tempJson = Util.requestDataFromServer("http://spider.example/index.php/shuyouhui/searchmagazinecache",
                url);
		
		// 下载到信息 且信息不为空
		if(tempJson != null && tempJson.length() > 0 ){
			result =true;
			try {
				int contentCount = dbOption.searchContentCountByNovelId(novelId);
				if (contentCount < 0) {
					// 查询出错
					callbackContext.error(1);
					result = true;
					return result;
				}
			
				int lenght = tempJson.length();
				// Existing chapters and seasons are deleted first so that reloading the directory
				// replaces the list instead of duplicating it.
				if (contentCount > 0) {
					// 先删除章节
					boolean deleteChapterFlag = dbOption.deleteChapterData(novelId);
					if (!deleteChapterFlag) {
						callbackContext.error(1);
						result = true;
						return result;
					}
					boolean deleteSeasonFlag = dbOption.deleteSeasonData(novelId);
					if(! deleteSeasonFlag){
						callbackContext.error(1);
						result = true;
						return result;
					}
				}
				// Every page goes into one season with a fixed name, whose database id is set on
				// the bean before the chapters refer to it.
				String location = "序章";
                CartoonSeasonBean seasonBean = new CartoonSeasonBean();
                seasonBean.setSeasonName(location);
                
                BookBean temp = new BookBean();
                temp.setBookId(novelId);
               
                seasonBean.setBookBean(temp);
                int seasonId = dbOption.insertSeason(seasonBean);
                if(seasonId < 0){
                    result =false;
                    return result;
                }
                String seasonIdStr = String.valueOf(seasonId);
                seasonBean.setSeasonId(seasonIdStr);
                List<ChapterBean> chapters = new ArrayList<ChapterBean>();
				for(int i = 0; i < lenght; i++){
					JSONObject obj = tempJson.getJSONObject(i);
					// 名字
					ChapterBean chapterBean = new ChapterBean();
                    String chapterContentUrl = obj.getString("purl");
                    chapterBean.setUrl(chapterContentUrl);
	    			String pageNumber = obj.getString("pnum");
	    			// The name wraps the page number between the same two markers that
	    			// listTOJsonArray searches for when it reads the number back out.
	    			String name = "第"+pageNumber+"页";
					chapterBean.setName(name);
					chapterBean.setSeasonBean(seasonBean);
					chapters.add(chapterBean);
				}
				if (chapters.size()==0) {
					// 解析内容的数量出错
					callbackContext.error(1);
					return result;
				}
				boolean flag = dbOption.insertOneSeasonChapters(chapters,seasonBean,novelId);
				if(flag){
				    // 整个保存目录成功
				    callbackContext.success("2");
				}else{
				    callbackContext.error(1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				dbOption.clearNovelInfo(novelId);
				callbackContext.error(1);
			} catch (Exception e1){
				e1.printStackTrace();
				dbOption.clearNovelInfo(novelId);
				callbackContext.error(1);
			}
		}
		return result;
	}
	

	
	
	
	/**
	 * Sends the JSON text as a single form field named "data". Errors are logged and not reported
	 * to the caller.
	 */
	private void sendDataToServer(String url, JSONArray jsonArray) {
		BasicNameValuePair first = new BasicNameValuePair("data",
				jsonArray.toString());
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(first);
		try {
			Util.sendData(list, url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
     * list 转化为 jsonarray
     *
     * @param list
     * @return
     */
    private JSONArray listTOJsonArray(List<ChapterBean> list,String seasonUrl) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (ChapterBean item : list) {
                JSONObject tempObj = new JSONObject();
                tempObj.put("curl", seasonUrl);
                tempObj.put("purl", item.getUrl());
                String name = item.getName();
                int begin = name.indexOf("第");
                int end = name.indexOf("页");
                tempObj.put("pnum", name.substring(begin+1,end));
                jsonArray.put(tempObj);
            }
            return jsonArray;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * 
     * @param novelId
     * @param type
     * @param callbackContext
     * @param imageUrl
     */
    public void downloadMagazine(String novelId, int type,CallbackContext callbackContext,String imageUrl ){
		try {
	        BookBean tempBookBean = dbOption.searchBookBySpBookId(novelId);
	        if(tempBookBean != null){
	        	JSONObject obj = ServerInterface.putNovelData(tempBookBean);
	        	callbackContext.success(obj);
	        	return;
	        }
	        JSONObject tempData = ServerInterface.getBookDetail(novelId, type,3);
	        BookBean bookBean = ServerInterface.createBook(tempData,imageUrl);
	        int tempInt = dbOption.insertNovelInfo(bookBean);
	        if(tempInt > 0){
				bookBean.setBookId(String.valueOf(tempInt));
				JSONObject obj =  ServerInterface.putNovelData(bookBean);
	        	callbackContext.success(obj);
	        }else{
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
     * Only enterType 0 removes the book's stored data; other entry types keep it after a failure.
     */
    private void clearNovelInfo(DbOption currentDbOption,int enterType,String novelId){
        if(enterType == 0){
            currentDbOption.clearNovelInfo(novelId);
        }
    }
	
	
	/**
	 * One instance serves one WebView. Its timeout flag is written by the delayed check in
	 * postLoadDelay and read in onPageFinished, both on the UI thread.
	 */
	private class MagazineClient extends WebViewClient{
		private CallbackContext callbackContext;
		private boolean timeout;
		private int webviewType;
        public void setCallbackContext(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}
        public void setWebviewType(int webviewType) {
			this.webviewType = webviewType;
		}
        /**
         * Keeps redirects and links inside the same WebView. Each new load triggers onPageStarted
         * again, and so starts another 15-second timer.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	System.out.println("onPageStarted");
        	postLoadDelay(callbackContext, view, webviewType);
        	super.onPageStarted(view, url, favicon);
        }

        /**
         * Unless timed out, this calls the bridge method for the current mode through a
         * javascript: URL. The call passes the page's html innerHTML wrapped in head tags, plus
         * the timeout flag, which is "false" in this branch. A load that already timed out is
         * answered with the timeout error instead.
         */
        public void onPageFinished(WebView view, String url) {
        	System.out.println("onPageFinished");
        	if(!timeout){
        		if(webviewType == WEBVIEW_TYPE_GET_PAGEURL){
            		view.loadUrl("javascript:window.magazine_obj.parseAllPageUrl('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>',"
                    +timeout+");"); 
            	}else if(webviewType == WEBVIEW_TYPE_GET_IMAGEURL){
            		view.loadUrl("javascript:window.magazine_obj.parseImageUrl('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>',"
        				+timeout+");");
            	}else if(webviewType == WEBVIEW_TYPE_CHOOSE_PATTERN){
            		view.loadUrl("javascript:window.magazine_obj.parseChoosePattern('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>',"
			                +timeout+");");
            	}
        	}else{
        		callbackContext.error(MessageInfo.CALLBACK_TIMEOUT);
        	}

            super.onPageFinished(view, url);
        }
        /**
    	 * 页面开始加载十五秒后仍未加载完成则视为超时
    	 * 
    	 * @param callbackContext
    	 * @param view 
    	 * @param downloadType 
    	 */
        private void postLoadDelay(final CallbackContext callbackContext,
    			final WebView view, final int downloadType) {
    		new Thread() {
    			public void run() {
    				try {
    					Thread.sleep(15 * 1000);
    				} catch (InterruptedException e) {
    					e.printStackTrace();

    				}
    				// WebView与超时标志只在UI线程中使用
    				activity.runOnUiThread(new Runnable() {
    					public void run() {
    						int progress = view.getProgress();
    						if (progress < 100) {// 页面加载没有完成
    							timeout = true;
    							if(downloadType == WEBVIEW_TYPE_GET_PAGEURL){
    								view.stopLoading();
    								callbackContext.error(MessageInfo.CALLBACK_TIMEOUT);
    							}else if(downloadType == WEBVIEW_TYPE_GET_IMAGEURL){
    								view.stopLoading();
    							}else if(downloadType == WEBVIEW_TYPE_CHOOSE_PATTERN){
    								view.stopLoading();
    								callbackContext.error(MessageInfo.CALLBACK_TIMEOUT);
    							}
    						}
    					}
    				});
    			}
    		}.start();
    	}

    }
	
	/**
	 * Holds the state of one request, set before the page loads. Its annotated methods are the
	 * only ones the page's script can call through "magazine_obj".
	 */
	private class MagazineInterface{
		private CallbackContext callbackContext;
		private Map<String, String> configMap;
		private BookBean bookBean;
		private ChapterBean chapterBean;
		private String urlStr;
		public void setCallbackContext(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}
		public void setConfigMap(Map<String, String> configMap) {
			this.configMap = configMap;
		}
		public void setUrlStr(String urlStr) {
			this.urlStr = urlStr;
		}
	    public void setBookBean(BookBean bookBean) {
			this.bookBean = bookBean;
		}
	    public void setChapterBean(ChapterBean chapterBean) {
			this.chapterBean = chapterBean;
		}
		// 解析出所有页面网址并存入数据库，再加载第一页获取图片网址
		@JavascriptInterface
		public void parseAllPageUrl(String html,String timeout){
			Document pageDoc = Jsoup.parse(html);
			final CallbackContext tempCallback = callbackContext;
			final Map<String, String> tempConfigMap = configMap;
			String tempUrlStr = urlStr;
			String novelId = bookBean.getBookId();
			
			int tempPatternType = chooseImagePattern(tempConfigMap, pageDoc, tempCallback);
			
			try {
				if (!"true".equals(timeout)) {
					List<String> allPageList = getAllPageList(tempUrlStr,pageDoc, tempConfigMap, tempPatternType);
					if (allPageList == null || allPageList.size()==0) {
						tempCallback.error("解析html内容出错");
						return;
					}
		             boolean flag = dbOption.insertMagazinePages(allPageList, novelId);
		             if(!flag){
		            	 tempCallback.error("数据库操作出错");
		            	 return;
		             }
		             final String contentUrl = allPageList.get(0);
		             final ChapterBean chapterBean = dbOption.searchChapterByContent(contentUrl, novelId);
		             if (chapterBean == null) {
		            	 tempCallback.error("数据库操作出错");
		            	 return;
					}
		             // 本方法在JavaScript桥的线程中运行，WebView只能在UI线程中创建和加载
		             activity.runOnUiThread(new Runnable() {
		            	 public void run() {
		            		 getChapterUrlByWebView(contentUrl,tempConfigMap,
		            				 tempCallback,bookBean,chapterBean);
		            	 }
		             });
				}
			} catch (Exception e) {
				e.printStackTrace();
				tempCallback.error("解析html内容出错");
			}
		}
		
		@JavascriptInterface
		public void parseImageUrl(String html,String timeout){
			Map<String, String> tempConfigMap = configMap;
			String novelId = bookBean.getBookId();
			String tempUrlStr = urlStr;
			CallbackContext tempCallback = callbackContext;
			try {
				if ("true".equals(timeout)) {
					tempCallback.error(MessageInfo.CALLBACK_TIMEOUT);
				}else{
					Document chapterDoc = Jsoup.parse(html);
					int tempType =chooseImagePattern(tempConfigMap,chapterDoc,tempCallback);
					HashMap<String, String> chapter = parseToGetImages(tempUrlStr, tempConfigMap, tempType, chapterDoc);
					if (chapter==null) {
						tempCallback.error(1);
					}else{

						List<HashMap<String, String>> chapterList = new ArrayList<HashMap<String,String>>();
						chapterList.add(chapter);
						boolean flag= dbOption.updateMagazineChapterUrlByNovelIdAndContent(chapterList, novelId);
						if (flag) {
							ChapterBean chapterBean = null;
							if (this.chapterBean==null) {
								chapterBean = dbOption.searchChapterByContent(tempUrlStr, novelId);
							}else{
								chapterBean = this.chapterBean;
							}
							if (chapterBean == null) {
								tempCallback.error(1);
							}else{
								int total = dbOption.searchChapterCount(novelId);
								if (total<=0) {
									tempCallback.error(1);
								}else{
									// downloadImage reads the image list from the bean's url, so
									// the freshly parsed "chapterUrl" value is copied onto it
									// first.
									chapterBean.setUrl(chapterList.get(0).get("chapterUrl"));
									String md5 = downloadImage( novelId,  chapterBean,  total);
									if (!activity.isExit()) {
										tempCallback.success(md5);
									}
								}
							}
						}else{
							tempCallback.error(1);
						}
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				tempCallback.error(1);
			}
		}
	}
}
