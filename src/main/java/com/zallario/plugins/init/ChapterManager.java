/*
 * Serves the book directory request from the Cordova web layer. execute reads the book id and
 * entry type, then, on Cordova's thread pool, looks the book up through DbOption and passes it to
 * DownloadTool. The class also holds helpers that report a dead download link to a server. These
 * helpers are limited by a daily counter kept in SharedPreferences and rely on a calendar-day
 * comparison.
 */
package com.zallario.plugins.init;

import android.content.Context;
import android.content.SharedPreferences;

import com.zallario.ebook.YDSYH131.YDSYH131Activity;
import com.zallario.plugins.ad.util.HttpData;
import com.zallario.plugins.bean.BookBean;
import com.zallario.plugins.db.impl.DbOption;
import com.zallario.plugins.tool.DownloadTool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class ChapterManager extends CordovaPlugin {

	/**
	 * Keys under which sendHttpRequest stores the time of the last report and the report count in
	 * SharedPreferences.
	 */
	public static final String URL_USELESS_TIME = "time";
	public static final String URL_USELESS_COUNT = "count";
	public static final String USELESS_NOVELID = "novelId";
	public static final String USELESS_URL = "url";

	public static final String ACTION_GET_CHAPTER = "getChapter";

	private YDSYH131Activity activity;

	private DbOption dbOption;
	private DownloadTool downloadTool;

	private SimpleDateFormat sdf;

	private String serverUrl = "www.service.example/index.php/ebookAjax/invalidlink";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		boolean run = true;
		init();
		try {
			if (ACTION_GET_CHAPTER.equals(action)) {

				// The arguments are read before anything is queued, so a missing or malformed one
				// is caught below as error 9 instead of failing inside the runnable.
				final String novelId = args.getString(0);

				final int enterType = args.getInt(1);

				// Copied into a final local so the anonymous Runnable can use it.
				final CallbackContext tempCallbackContext = callbackContext;

				cordova.getThreadPool().execute(new Runnable() {
					public void run() {

						BookBean bookBean = dbOption.searchNovelById(novelId);
						if (bookBean == null) {
							tempCallbackContext.error(1);
						} else {

							downloadTool.downloadDirectory(bookBean,
									tempCallbackContext, enterType);
						}

					}
				});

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
	 * Takes the activity from the static YDSYH131Activity.xxteActivity rather than from cordova,
	 * and builds the DbOption and DownloadTool only once. DownloadTool needs the DbOption, so the
	 * DbOption must be built first.
	 */
	private void init() {
		if (activity == null) {
			activity = YDSYH131Activity.xxteActivity;
		}
		if (dbOption == null) {
			dbOption = new DbOption(activity);
		}
		if (downloadTool == null) {
			downloadTool = new DownloadTool(activity, dbOption);
		}
	}

	private void commonSendData(HttpData httpData, String serverUrl,
			String novelId, String uselessUrl) {
		List<NameValuePair> list = addValuePair(uselessUrl, novelId);
		httpData.reqData(list, serverUrl);
	}

	/**
	 * 发送http请求
	 */
	private void sendHttpRequest(String serverUrl, String novelId,
			String uselessUrl) {
		try {
			HttpData httpData = new HttpData();

			SharedPreferences sp = activity.getSharedPreferences(
					"downloadUrl_file", Context.MODE_WORLD_WRITEABLE);

			// 比较两个的时间
			long currentTime = System.currentTimeMillis();

			// A missing count reads as 0 and a missing time reads as now, so the first report
			// counts as same-day and is sent, leaving a count of 1.
			int unconnect_count = sp.getInt(URL_USELESS_COUNT, 0);

			long time = sp.getLong(URL_USELESS_TIME, currentTime);

			SharedPreferences.Editor editor = sp.edit();

			// Up to five reports a day are sent. Counts 0 to 4 send and increment, so the fifth
			// send leaves a count of 5. After that, same-day calls only increment the count, and
			// the first call on a later day sends again and resets the count to 1.
			if (unconnect_count < 5) {
				if (isCurrentDay(time, currentTime)) {
					commonSendData(httpData, serverUrl, novelId, uselessUrl);
					editor.putInt(URL_USELESS_COUNT, (unconnect_count + 1));
				} else {
					commonSendData(httpData, serverUrl, novelId, uselessUrl);
					editor.putInt(URL_USELESS_COUNT, 1);
				}
			} else {
				if (isCurrentDay(time, currentTime)) {
					editor.putInt(URL_USELESS_COUNT, (unconnect_count + 1));
				} else {
					commonSendData(httpData, serverUrl, novelId, uselessUrl);
					editor.putInt(URL_USELESS_COUNT, 1);
				}
			}

			// The stored time is updated on every call, whether or not a report was sent, so the
			// day check always compares against the most recent attempt.
			editor.putLong(URL_USELESS_TIME, currentTime);
			editor.commit();
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The url goes under the key "url" and the second argument under "novelId", in that order.
	 */
	public List<NameValuePair> addValuePair(String url, String encodeData) {
		// 所需变量
		List<NameValuePair> lvp = new ArrayList<NameValuePair>();
		BasicNameValuePair nvp0 = new BasicNameValuePair("url", url);
		BasicNameValuePair nvp1 = new BasicNameValuePair("novelId", encodeData);
		lvp.add(nvp0);
		lvp.add(nvp1);
		return lvp;
	}

	/**
	 * Returns true only when time1 and time2 fall on the same calendar day in the default time
	 * zone. Each time is formatted as yyyy/MM/dd and parsed back, which drops the time of day. A
	 * negative difference means time1 is on a later day and gives false. For example, 23:00
	 * yesterday and 01:00 today differ by 86,400,000 ms after truncation; dividing by one day
	 * gives 1, so the result is false.
	 */
	public boolean isCurrentDay(long time1, long time2) throws ParseException {
		long diff;
		// The formatter is created once and reused, and the pattern is applied again on every
		// call.
		if (sdf == null) {
			sdf = new SimpleDateFormat();
		}
		sdf.applyPattern("yyyy/MM/dd");
		String s = sdf.format(new Date(time2));
		Date today = sdf.parse(s);
		s = sdf.format(new Date(time1));
		Date date = sdf.parse(s);
		diff = today.getTime() - date.getTime();
		if (diff < 0) {
			return false;
		}
		if (diff / (1000 * 60 * 60 * 24) == 0) {
			return true;
		} else {
			return false;
		}
	}

}
