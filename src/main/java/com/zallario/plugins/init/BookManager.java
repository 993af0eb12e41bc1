/*
 * Cordova plugin that lets the web layer search a remote book server, save a chosen book's details
 * into the local database, and share a stored book as an EPUB. execute() first calls init() to
 * build the shared activity, database, EPUB and WeChat helpers, then dispatches on the action.
 * Searches and downloads run on Cordova's thread pool and answer through the callback later.
 * Sharing runs on the calling thread and builds the EPUB from stored chapters when the file is
 * missing. Failures reach the web layer as small integer error codes.
 */
package com.zallario.plugins.init;

import android.content.Intent;
import android.net.Uri;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.bean.BookBean;
import com.zallario.plugins.bean.ChapterBean;
import com.zallario.plugins.bean.MessageInfo;
import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.tool.EpubTool;
import com.zallario.plugins.tool.FileTool;
import com.zallario.plugins.tool.ParseHtmlTool;
import com.zallario.plugins.tool.ParseXmlTool;
import com.zallario.plugins.tool.ServerInterface;
import com.zallario.plugins.tool.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookManager extends CordovaPlugin {

	/**
	 * Reset from the Cordova activity on every init() call; the cast requires the host activity to
	 * be a YDSYH131Activity.
	 */
	private YDSYH131Activity activity;
	private ParseXmlTool xmlTool;
	private EpubTool epubTool;
	private DbOption dbOption;
	private ParseHtmlTool htmlTool;
	private IWXAPI api;

	/**
	 * Action names sent from JavaScript; execute() compares them exactly, so the download action's
	 * spelling must match what the caller sends.
	 */
	public static final String ACTION_ADD_RECOMMEND = "addRecommend";
	public static final String ACTION_RECOMMEND = "recommend";
	public static final String ACTION_SHARE = "share";
	public static final String ACTION_SEARCH_DATA = "searchData";
	public static final String ACTION_SEARCH_BOOK = "searchBook";
	public static final String ACTION_DOWNLOAD_BOOK = "downlowndBook";

	/**
	 * Integer codes passed to callbackContext.error(); 1 is used inline as the generic failure, 3
	 * for network or missing database data, 4 for EPUB creation failure.
	 */
	private static final int EPUB_ERROR = 4;
	private static final int JSON_ERROR = 5;
	private static final int DBDATA_ERROR = 3;

	public static final String SEARCH_URL = "http://www.bookserver.example/index.php/shuyouhui/search?";

	public static final String DETAIL_URL = "http://www.bookserver.example/index.php/shuyouhui/book?";
	public static final String CLASSIFY_URL = "http://joy.bookserver.example/index.php/etunes/guess";

	public static final String RECOMMEND_URL = "http://www.bookserver.example/index.php/shuyouhui/searchPeople?";
	public static final String RECOMMEND_DETAIL_URL = "http://www.bookserver.example/index.php/shuyouhui/bookPeople?";
	/**
	 * Values of the third share argument, selecting the channel in share().
	 */
	private static final int FLAG_SHARE_BY_EMAIL = 1;
	private static final int FLAG_SHARE_BY_WEIXIN = 2;
	private static final int FLAG_SHARE_BY_MSG = 3;
	private static final int FLAG_SHARE_BY_FILE = 4;
	private static final String WEIXIN_PACKAGE = "com.tencent.mm";
	/**
	 * Error code sent when the WeChat package is not installed.
	 */
	private static final int WEIXIN_UNINSTALLED = 2;
	private static final String APP_ID = "YOUR_WEIXIN_APP_ID";
	private static final String SHARE_SUCCESS = "1";

	/**
	 * Called at the start of every execute(). The null checks create each helper once per plugin
	 * instance, so the database handle and the registered WeChat API are reused across calls.
	 * epubTool is built after dbOption because it receives it.
	 */
	private void init() {
		activity = (YDSYH131Activity) this.cordova.getActivity();
		if (dbOption == null) {
			dbOption = new DbOption(activity);
		}
		if (xmlTool == null) {
			xmlTool = new ParseXmlTool();
		}
		if (htmlTool == null) {
			htmlTool = new ParseHtmlTool();
		}
		if (epubTool == null) {
			epubTool = new EpubTool(activity, dbOption);
		}
		if (api == null) {
			// 微信
			api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
			api.registerApp(APP_ID);
		}
	}

	@Override
	public boolean execute(final String action, final JSONArray args,
			final CallbackContext callbackContext) {
		init();
		try {
			// The three search-style actions all call mSearchData(), which fetches the URL given
			// as the first argument, so they behave identically here.
			if (ACTION_SEARCH_BOOK.equals(action)) {
				mSearchData(args, callbackContext);
				return true;
			} else if (ACTION_DOWNLOAD_BOOK.equals(action)) {
				System.out.println("download");
				// TYPE_DOWNLOAD (1) makes getBookDetail() use the detail endpoint, while
				// TYPE_RECOMMEND (2) in the addRecommend branch uses the recommendation endpoint.
				mDownload(args, callbackContext, TYPE_DOWNLOAD);
				// Returns true at once; the result arrives later from the worker thread.
				return true;
			} else if (ACTION_RECOMMEND.equals(action)) {
				mSearchData(args, callbackContext);
				return true;
			} else if (ACTION_ADD_RECOMMEND.equals(action)) {
				mDownload(args, callbackContext, TYPE_RECOMMEND);
				return true;
			} else if (ACTION_SHARE.equals(action)) {
				// Share arguments: book id, file name without extension, and a FLAG_SHARE_BY_*
				// channel.
				String bookId = args.getString(0);
				if (Util.checkIsNull(bookId)) {
					callbackContext.error(DBDATA_ERROR);
					return true;
				}
				String filename = args.getString(1);
				int flag = args.getInt(2);

				String epubRoot = epubTool.createEpubDir();
				
				// For example, root R, id 7 and name Tale give R/7/Tale.epub. An existing file is
				// reused. Otherwise makeEpub() builds it, and share() is skipped if that fails,
				// because makeEpub() has already sent the error.
				String epubPath = epubRoot + "/" + bookId + "/" + filename
						+ ".epub";
				File fBook = new File(epubPath);
				String mimeType = "application/epub+zip";
				if (!fBook.exists()) {
					boolean status = makeEpub(bookId, callbackContext);
					if (status) {
						share(epubPath, filename, flag, mimeType, callbackContext);
					}
				} else {
					share(epubPath, filename, flag, mimeType, callbackContext);
				}
				return true;
			} else if (ACTION_SEARCH_DATA.equals(action)) {
				mSearchData(args, callbackContext);
				return true;
			}
		} catch (JSONException e) {
			callbackContext.error(1);
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error(1);
			e.printStackTrace();
		}
		// Unknown actions send no callback.
		return false;
	}

	/**
	 * Builds url + q=…&p=…&psize=…&type=…, inserting the values verbatim, so the url must already
	 * end with ? as the *_URL constants do. Runs on the calling thread. A blank body gives error 1
	 * and an IOException gives error 3.
	 */
	public void search(String url, String searchKey, String page,
			String pageCount, CallbackContext callbackContext, int bookType) {
		StringBuffer searchStr = new StringBuffer();
		searchStr.append(url);
		searchStr.append("q=" + searchKey);
		searchStr.append("&p=" + page);
		searchStr.append("&psize=" + pageCount);
		searchStr.append("&type=" + bookType);
		try {
			String str = Util.requestHttpRequest(searchStr.toString());
			if (str == null || "".equals(str.trim())) {
				callbackContext.error(1);
			} else {
				callbackContext.success(str);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			callbackContext.error(1);
		} catch (IOException e) {
			e.printStackTrace();
			callbackContext.error(DBDATA_ERROR);
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(1);
		}
	}

	/**
	 * 
	 * 下载操作
	 * 
	 * @param bookId
	 * @param flag
	 * @param callbackContext
	 * @param bookType
	 * @param imageUrl
	 */
	public void download(String bookId, int flag,
			CallbackContext callbackContext, int bookType, String imageUrl) {
		try {
			// flag picks the endpoint as in getBookDetail(). The book is inserted only when no row
			// with the same server id exists; otherwise the stored row is returned, so repeated
			// downloads do not duplicate books.
			JSONObject data = getBookDetail(bookId, flag, bookType);
			BookBean novelInfo = ServerInterface.createBook(data, imageUrl);
			BookBean novelBean = dbOption
					.searchBookBySpBookId(novelInfo.getSpBookId());
			if (novelBean != null) {
				data = ServerInterface.putNovelData(novelBean);
				callbackContext.success(data);
			} else {
				// A result above zero is taken as the new row id and becomes the book id sent
				// back.
				int flag2 = dbOption.insertNovelInfo(novelInfo);
				if (flag2 > 0) {
					novelInfo.setBookId(String.valueOf(flag2));
					data = ServerInterface.putNovelData(novelInfo);
					callbackContext.success(data);
				} else {
					callbackContext.error(1);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callbackContext.error(1);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			callbackContext.error(1);
		} catch (IOException e) {
			e.printStackTrace();
			callbackContext.error(DBDATA_ERROR);
		} catch (Exception e) {
			e.printStackTrace();
			callbackContext.error(1);
		}
	}

	public String downloadImage(String imageUrl, String novelId) {
		return Util.downloadImage(imageUrl, novelId);
	}

	/**
	 * flag 1 requests DETAIL_URL; any other value, such as TYPE_RECOMMEND, requests
	 * RECOMMEND_DETAIL_URL. Both add id and type to the query.
	 */
	public JSONObject getBookDetail(String bookId, int flag, int bookType)
			throws JSONException, ClientProtocolException, IOException,
			UnsupportedEncodingException {
		JSONObject data;
		if (flag == 1) {
			data = decode(Util.requestHttpRequest(DETAIL_URL + "id=" + bookId
					+ "&type=" + bookType));
		} else {
			data = decode(Util.requestHttpRequest(RECOMMEND_DETAIL_URL + "id="
					+ bookId + "&type=" + bookType));
		}
		return data;
	}

	private JSONObject decode(String str) throws UnsupportedEncodingException,
			JSONException {
		// Drops a leading byte-order mark, which the JSON parser would otherwise reject.
		if (str != null && str.startsWith("\ufeff")) {
			str = str.substring(1);
		}
		JSONObject data = new JSONObject(str);
		// Each of these ten fields is URL-decoded in place as UTF-8, so a%20b becomes a b. A
		// missing field makes getString() throw JSONException, which fails the whole request.
		data.put("id", URLDecoder.decode(data.getString("id"), "utf-8"));
		data.put("author",
				URLDecoder.decode(data.getString("author"), "utf-8"));
		data.put("novelTitle",
				URLDecoder.decode(data.getString("novelTitle"), "utf-8"));
		data.put("year", URLDecoder.decode(data.getString("year"), "utf-8"));
		data.put("uniqueId",
				URLDecoder.decode(data.getString("uniqueId"), "utf-8"));
		data.put("abstract",
				URLDecoder.decode(data.getString("abstract"), "utf-8"));
		data.put("url", URLDecoder.decode(data.getString("url"), "utf-8"));
		data.put("xml", URLDecoder.decode(data.getString("xml"), "utf-8"));
		data.put("cover", URLDecoder.decode(data.getString("cover"), "utf-8"));
		data.put("type", URLDecoder.decode(data.getString("type"), "utf-8"));
		return data;
	}

	/**
	 * Returns true only when the book row exists, has at least one chapter, and
	 * epubTool.makeEpub() did not throw. Every false path has already sent an error (3 for missing
	 * data, 4 for an EPUB failure), so callers must not send another.
	 */
	public boolean makeEpub(String bookId, CallbackContext callbackContext) {
		boolean status = false;
		try {
			BookBean bean = dbOption.searchNovelById(bookId);
			if (bean == null)
				callbackContext.error(DBDATA_ERROR);
			else {
				List<ChapterBean> chapterBeans = dbOption
						.searchAllChapters(bookId);
				if (chapterBeans == null || chapterBeans.size() == 0) {
					callbackContext.error(DBDATA_ERROR);
				} else {
					epubTool.makeEpub(bookId, bean, chapterBeans);
					status = true;
				}
			}
		} catch (IOException e) {
			callbackContext.error(EPUB_ERROR);
			e.printStackTrace();
		} catch (Exception e) {
			callbackContext.error(EPUB_ERROR);
			e.printStackTrace();
		}
		return status;
	}

	private void share(final String filePath, final String filename,
			final int flag, final String mimeType,
			CallbackContext callbackContext) {
		// Each branch sends exactly one callback; a flag outside 1–4 sends none.
		String title = "推荐一本好书[" + filename + "]";
		switch (flag) {
		case FLAG_SHARE_BY_EMAIL:
			// No recipients are passed. The subject is the title and the body comes from
			// appendContent().
			sharedByEmail(null, title, appendContent(title), filePath, mimeType);
			callbackContext.success(SHARE_SUCCESS);
			break;
		case FLAG_SHARE_BY_WEIXIN:
			// The WeChat share needs the client installed; otherwise error 2 is sent and nothing
			// is launched.
			if (!FileTool.checkIsInstalled(activity.getPackageManager(),
					WEIXIN_PACKAGE)) {
				callbackContext.error(WEIXIN_UNINSTALLED);
				break;
			}
			sharedByWeixin(filePath, filename);
			callbackContext.success(SHARE_SUCCESS);
			break;
		case FLAG_SHARE_BY_MSG:
			// The SMS branch sends only text, not the file, and needs a SIM card; without one it
			// sends error MSG_SIM_NOTEXIST (1).
			if (!FileTool.checkSimCard()) {
				callbackContext.error(MSG_SIM_NOTEXIST);
				break;
			}
			String msg = "推荐一本好书[" + filename + "]。您可以在移动设备上，下载“移动书友会”应用，搜索并阅读这本图书。";
			sharedByMobileMsg(msg);
			callbackContext.success(SHARE_SUCCESS);
			break;
		case FLAG_SHARE_BY_FILE:
			// Returns the file path itself so the web layer can handle the file.
			callbackContext.success(filePath);
			break;
		}
	}

	public void sharedByEmail(String[] emailReceiver, String subject,
			String content, String filepath, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_EMAIL, emailReceiver);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Attaches the EPUB as a file URI stream; the body text is added only when content is
		// non-null.
		Uri uri = Uri.fromFile(new File(filepath));
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		if (content != null) {
			intent.putExtra(Intent.EXTRA_TEXT, content);
		}
		// Wrapped in a chooser so the user picks the sending app.
		activity.startActivity(Intent.createChooser(intent, "发送"));
	}

	/**
	 * 微信分享
	 */
	public void sharedByWeixin(String filePath, String filename) {
		WXFileObject fileObj = new WXFileObject();
		fileObj.setFilePath(filePath);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = fileObj;
		msg.description = "推荐一本好书[" + filename + "]";

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		msg.title = filename;
		req.message = msg;
		req.scene = 0;
		api.sendReq(req);
	}

	public void sharedByMobileMsg(String content) {
		// The smsto: URI carries no recipient; only the message body is preset.
		Uri uri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("sms_body", content);
		activity.startActivity(intent);
	}

	/**
	 * 将要分享的电子书名，附带简短语，发送邮件
	 * 
	 * @param title
	 * @return
	 */
	private String appendContent(String title) {
		// Email body: the title, a blank line, a note on how the book was made, then reading
		// instructions for mobile and desktop readers.
		StringBuffer sbContent = new StringBuffer();
		sbContent.append(title + "\n");
		sbContent.append("\n");
		sbContent.append("(图书采用“移动书友会”制作)\n");
		sbContent.append("\n");
		sbContent.append("阅读说明：\n");
		sbContent
				.append("　　图书的格式采用国际标准的epub格式，epub比纯文本图书最大的好处是支持格式，阅读体验更好。\n");
		sbContent
				.append("　　移动设备请使用iBooks、移动书友会等支持格式的移动应用进行观看。\n");
		sbContent.append("　　桌面电脑上请使用Adobe digital editions观看。\n");
		return sbContent.toString();
	}

	/**
	 * MSG_SIM_NOTEXIST is the code for a missing SIM card. The TYPE_* values become the flag
	 * passed to getBookDetail().
	 */
	private static final int MSG_SIM_NOTEXIST = 0x01;
	private static final int TYPE_DOWNLOAD = 1;
	private static final int TYPE_RECOMMEND = 2;

	/**
	 * 获取图书详情并保存到数据库
	 * 
	 * @param args
	 * @param callbackContext
	 * @param downloadType
	 */
	private void mDownload(final JSONArray args,
			final CallbackContext callbackContext, final int downloadType) {
		// Runs off the calling thread because it uses the network and the database. The parameters
		// are final so the Runnable can capture them.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (!Util.isNetworkConnected(activity)) {
						callbackContext.error(MessageInfo.CALLBACK_NO_NETWORK);
					} else {
						// Arguments: the server book id, the book type for the type query
						// parameter, and the cover image URL passed to createBook().
						String searchKey = args.getString(0);
						int bookType = args.getInt(1);
						String imgUrl = args.getString(2);
						// Checks the database first, so a book that is already saved is returned
						// without any network request.
						BookBean novelBean = dbOption.searchBookBySpBookId(searchKey);
						if (novelBean != null) {
							JSONObject data = ServerInterface
									.putNovelData(novelBean);
							callbackContext.success(data);
						} else {
							JSONObject json = getBookDetail(searchKey,
									downloadType, bookType);
							BookBean novelInfo = ServerInterface.createBook(
									json, imgUrl);
							int flag = dbOption.insertNovelInfo(novelInfo);
							if (flag > 0) {
								novelInfo.setBookId(String.valueOf(flag));
								JSONObject data = ServerInterface
										.putNovelData(novelInfo);
								callbackContext.success(data);
							} else {
								callbackContext.error(1);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(1);
				} catch (ClientProtocolException e) {
					// Protocol and I/O failures map to error 3; parse and other failures map to 1.
					e.printStackTrace();
					callbackContext.error(DBDATA_ERROR);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					callbackContext.error(1);
				} catch (IOException e) {
					e.printStackTrace();
					callbackContext.error(DBDATA_ERROR);
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(1);
				}
			}
		});
	}

	/**
	 * 搜索
	 * 
	 * @param args
	 * @param callbackContext
	 */
	private void mSearchData(final JSONArray args,
			final CallbackContext callbackContext) {
		// Runs on the thread pool; the first argument is the complete request URL.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (!Util.isNetworkConnected(activity)) {
						callbackContext.error(MessageInfo.CALLBACK_NO_NETWORK);
					} else {
						String url = args.getString(0);
						System.out.println("url-->" + url);
						String str = Util.requestHttpRequest(url);
						// Blank, [] or {} bodies count as server data errors, so an empty result
						// set reaches the web layer as an error, not an empty list.
						if (Util.checkIsNull(str) || "[]".equals(str)
								|| "{}".equals(str)) {
							callbackContext.error(MessageInfo.CALLBACK_SERVER_DATAERROR);
						} else {
							callbackContext.success(str);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					callbackContext.error(1);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					callbackContext.error(DBDATA_ERROR);
				} catch (IOException e) {
					e.printStackTrace();
					callbackContext.error(DBDATA_ERROR);
				} catch (Exception e) {
					e.printStackTrace();
					callbackContext.error(1);
				}
			}
		});
	}

}
