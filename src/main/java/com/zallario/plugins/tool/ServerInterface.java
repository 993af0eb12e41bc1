/*
 * Fetches a book's detail JSON from the remote service, URL-decodes its string fields, and can
 * turn it into a BookBean or build an upload JSON from a stored BookBean. The usual path is
 * getBookDetail, which calls Util.requestHttpRequest and then decode; createBook then takes that
 * decoded object. putNovelData works on its own from a bean. Every method is static and no mutable
 * state is shared, only the URL and type constants.
 */
package com.zallario.plugins.tool;

import com.zallario.plugins.bean.BookBean;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerInterface {
	/**
	 * Each query URL ends in "?", so parameters are added straight after it with no separator.
	 */
	public static final String SEARCH_URL = "http://www.books.example/index.php/shuyouhui/search?";
	public static final String DETAIL_URL = "http://www.books.example/index.php/shuyouhui/book?";
	public static final String RECOMMEND_URL = "http://www.books.example/index.php/shuyouhui/searchPeople?";
	public static final String RECOMMEND_DETAIL_URL = "http://www.books.example/index.php/shuyouhui/bookPeople?";
	public static final String SEND_MAGAZINE_URL = "http://www.books.example/index.php/shuyouhui/insertmagazinecache";
	public static final String SEND_CARTOON_URL = "http://www.books.example/index.php/shuyouhui/insertcommiccache";
	public static final String SEARCH_MAGAZINE_URL = "http://www.books.example/index.php/shuyouhui/searchmagazinecache";
	public static final String SEARCH_CARTOON_URL = "http://www.books.example/index.php/shuyouhui/searchcommiccache";
	// 书友会下载
	public static final int TYPE_DOWNLOAD = 1;
	/**
	 * getBookDetail treats any value other than TYPE_DOWNLOAD as this recommend case.
	 */
	public static final int TYPE_RECOMMEND = 2;
	/**
	 * The BOOKTYPE values are sent as they stand in the "type" query parameter.
	 */
	public static final int BOOKTYPE_COMMON = 0;
	public static final int BOOKTYPE_CHAOXING = 1;
	public static final int BOOKTYPE_CARTOON = 2;
	public static final int BOOKTYPE_MAGAZINE = 3;
	// 入口类型
	public static final int ENTERTYPE_FROM_SEARCH = 0;
	public static final int ENTERTYPE_FROM_BOOKCLUB = 1;

	public ServerInterface() {

	}

	/**
	 * 获取书籍详情信息
	 * 
	 * @param bookId
	 * @param type
	 * @param bookType
	 * @return
	 * @throws JSONException
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws UnsupportedEncodingException
	 */
	public static JSONObject getBookDetail(String bookId, int type, int bookType)
			throws JSONException, ClientProtocolException, IOException,
			UnsupportedEncodingException {
		JSONObject jsonObject = null;
		String jsonStr = "";

		// With bookId "42", TYPE_DOWNLOAD and bookType 3, the request is DETAIL_URL +
		// "id=42&type=3". The bookId is not URL-encoded before it is appended.
		if (type == TYPE_DOWNLOAD) {
			jsonStr = Util
					.requestHttpRequest(DETAIL_URL + "id=" + bookId + "&type="
							+ bookType);
			jsonObject = decode(jsonStr);
		} else {
			jsonStr = Util.requestHttpRequest(RECOMMEND_DETAIL_URL + "id="
					+ bookId + "&type=" + bookType);
			jsonObject = decode(jsonStr);
		}

		return jsonObject;
	}

	/**
	 * 编码处理
	 * 
	 * @param sJsonData
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws JSONException
	 */
	public static JSONObject decode(String sJsonData)
			throws UnsupportedEncodingException, JSONException {
		// A leading byte-order mark is removed before parsing. A null string skips this step and
		// goes to the parser unchanged.
		if (sJsonData != null && sJsonData.startsWith("\uFEFF")) {
			sJsonData = sJsonData.substring(1);
		}

		// All ten keys must be present. getString throws JSONException for a missing key, so one
		// absent field fails the whole decode. Each value is replaced in place by its UTF-8
		// URL-decoded form, which turns "+" into a space and %XX sequences into characters.
		JSONObject obj = new JSONObject(sJsonData);
		obj.put("id", URLDecoder.decode(obj.getString("id"), "utf-8"));
		obj.put("author", URLDecoder.decode(obj.getString("author"), "utf-8"));
		obj.put("novelTitle",
				URLDecoder.decode(obj.getString("novelTitle"), "utf-8"));
		obj.put("year", URLDecoder.decode(obj.getString("year"), "utf-8"));
		obj.put("uniqueId",
				URLDecoder.decode(obj.getString("uniqueId"), "utf-8"));
		obj.put("abstract",
				URLDecoder.decode(obj.getString("abstract"), "utf-8"));
		obj.put("url", URLDecoder.decode(obj.getString("url"), "utf-8"));
		obj.put("xml", URLDecoder.decode(obj.getString("xml"), "utf-8"));
		obj.put("cover", URLDecoder.decode(obj.getString("cover"), "utf-8"));
		obj.put("type", URLDecoder.decode(obj.getString("type"), "utf-8"));

		return obj;
	}

	/**
	 * 生成BookBean对象
	 * 
	 * @param obj
	 * @param cover
	 * @return
	 * @throws JSONException
	 */
	public static BookBean createBook(JSONObject obj, String cover)
			throws JSONException {
		// Expects an object that has already been through decode, since it reads the same keys
		// without decoding them.
		BookBean book = new BookBean();
		String bookId = obj.getString("id");
		book.setAuthor(obj.getString("author"));
		book.setSpBookId(bookId);
		book.setBookname(obj.getString("novelTitle"));
		book.setTime(obj.getString("year"));
		book.setUniqueCode(obj.getString("uniqueId"));
		String desc = obj.getString("abstract");
		desc = Util.removeLtAndGt(desc);
		book.setNovelAbstract(desc);
		book.setUrl(obj.getString("url"));
		book.setSerialize(1);
		book.setXmlContent(obj.getString("xml"));
		// When a cover is given, the stored value is the path that Util.downloadImage returns,
		// keyed by the book id, not the remote cover address.
		if (!Util.checkIsNull(cover)) {
			cover = Util.downloadImage(cover, bookId);
			book.setCover(cover);
		}
		// "type" must be a decimal integer string. Otherwise parseInt throws an unchecked
		// NumberFormatException, which this method does not declare.
		book.setType(Integer.parseInt(obj.getString("type")));

		return book;
	}

	/**
	 * 书籍存至后台参数写入
	 * 
	 * @param bookBean
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject putNovelData(BookBean bookBean)
			throws JSONException {
		JSONObject jsonObject = new JSONObject();

		// Uses getBookId, not the spBookId that createBook sets.
		jsonObject.put("id", bookBean.getBookId());
		jsonObject.put("title", bookBean.getBookname());
		jsonObject.put("author", bookBean.getAuthor());
		// A null cover stays empty in the output instead of being given the image-path prefix.
		if (bookBean.getCover() == null) {
			jsonObject.put("cover", null);
		} else {
			// For example, a cover "a.jpg" becomes Util.IMAGE_PATH + "/a.jpg".
			jsonObject.put("cover", Util.IMAGE_PATH + "/"
					+ bookBean.getCover());
		}
		jsonObject.put("intro", bookBean.getNovelAbstract());

		return jsonObject;
	}
}
