/*
 * Static helpers for fetching web content and images, detecting text encodings, hashing, and
 * checking network and external storage state. Image downloads name each file by the MD5 hex of
 * its URL, take a .jpg or .png suffix from the URL text, and pass the transfer to downloadFile,
 * which returns the saved path or null. getHtmlContent reads a whole response with readInputStream
 * and decodes it with the charset chosen by getEncoding, which tries isValidUtf8 before falling
 * back to gbk. requestDataFromServer parses the body returned by requestDataByPost as a JSON
 * array, and hasEnoughSDCardMemory compares file needs with getSDcardSize in megabytes.
 */
package com.zallario.plugins.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class Util {

	/**
	 * Evaluated once, when the class loads, from the external storage root at that moment;
	 * downloadImage writes its files under this folder.
	 */
	public static final String IMAGE_PATH = Environment
			.getExternalStorageDirectory() + "/appcarrier/image";

	/**
	 * 下载图片到IMAGE_PATH目录，返回保存的文件名，失败返回null
	 * 
	 * @param urlStr
	 *            ,图片的http地址
	 * @param novelId
	 * @return
	 */
	public static String downloadImage(String urlStr, String novelId) {
		// Stays null unless downloadFile returns a path, and only a non-null path leads to a
		// returned name.
		String dir = null;
		try {
			// The name is the 32-character lowercase MD5 hex of the URL's UTF-8 bytes, so the same
			// URL maps to the same file and a repeat download overwrites it.
			String fileName = getMD5(urlStr.getBytes("utf-8"));
			String suffix = ".jpg";
			// Matching uses the whole lowercased URL, so ".JPG" matches, a ".jpg" anywhere (even
			// in the query) wins over ".png", and a URL with neither keeps the .jpg default.
			String tempUrl = urlStr.toLowerCase();

			if (tempUrl.contains(".jpg")) {
				suffix = ".jpg";
			} else if (tempUrl.contains(".png")) {
				suffix = ".png";
			}

			dir = Util.downloadFile(urlStr, fileName + suffix, Util.IMAGE_PATH);
			if (dir != null) {
				return fileName + suffix;
			}
		} catch (UnsupportedEncodingException unsupportedException) {
			unsupportedException.printStackTrace();
		}

		return null;
	}

	/**
	 * 从输入流中读取数据
	 * 
	 * @param inStream
	 * @return
	 * @throws IOException
	 */
	public static byte[] readInputStream(InputStream inStream)
			throws IOException {
		// Reads in 32 KB chunks until read returns 0 or -1, keeping the whole stream in memory;
		// closing a ByteArrayOutputStream has no effect, so toByteArray afterwards still returns
		// the collected bytes.
		byte[] buffer = new byte[32 * 1024];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len = 0;
		while ((len = inStream.read(buffer)) > 0) {
			bos.write(buffer, 0, len);
		}
		bos.flush();
		bos.close();
		return bos.toByteArray();
	}

	/**
	 * 返回网页html源码时，编码方式
	 * 
	 * @param data
	 * @return
	 */
	public static String getEncoding(byte[] data) {
		String charset;
		// Byte-order marks are compared as signed bytes: -1,-2 is FF FE, -2,-1 is FE FF, and
		// -17,-69,-65 is EF BB BF. Without a mark the whole buffer is scanned, so one byte that
		// breaks UTF-8 form anywhere makes the result gbk.
		if (data.length >= 2 && data[0] == -1 && data[1] == -2) {
			charset = "utf-16";
		} else if (data.length >= 2 && data[0] == -2 && data[1] == -1) {
			charset = "Unicode";
		} else if (data.length >= 3 && data[0] == -17 && data[1] == -69
				&& data[2] == -65) {
			charset = "utf-8";
		} else {
			if (isValidUtf8(data)) {
				charset = "utf-8";
			} else {
				charset = "gbk";
			}
		}
		return charset;
	}

	/**
	 * Walks the bytes in groups of a lead byte plus its continuation bytes; non-negative bytes are
	 * single ASCII bytes, and an empty array passes.
	 */
	public static boolean isValidUtf8(byte[] utf8) {
		int length = utf8.length;
		for (int i = 0; i < length;) {
			byte lead = utf8[i++];
			if (lead < 0) {
				// Since bytes are signed, 0xC0 is -64 and 0xFD is -3; a continuation byte
				// 0x80..0xBF seen as a lead is -128..-65, falls below -64, and fails.
				if (lead < (byte) 0xc0 || lead > (byte) 0xfd) {
					return false;
				}
				// number of continuation bytes expected after the lead byte
				int n;
				// In signed form, 0xFC-0xFD expect 5 following bytes, 0xF8-0xFB 4, 0xF0-0xF7 3,
				// 0xE0-0xEF 2, and 0xC0-0xDF 1; e.g. lead 0xE4 is -28, below -16 but at least -32,
				// so n is 2.
				if (lead >= -4) {
					n = 5;
				} else if (lead >= -8) {
					n = 4;
				} else if (lead >= -16) {
					n = 3;
				} else if (lead >= -32) {
					n = 2;
				} else {
					n = 1;
				}
				// A group cut off by the end of the buffer fails, so data truncated in the middle
				// of a character is not taken as UTF-8.
				if (i + n > length) {
					return false;
				}
				for (int x = 0; x < n; x++, i++) {
					// Continuation bytes 0x80..0xBF are -128..-65 and pass; ASCII bytes and lead
					// bytes are all at least -64 and fail here.
					if (utf8[i] >= (byte) 0xc0) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * 得到配置文件的值
	 * 
	 * @param packagename
	 *            包名＋类名
	 * @return
	 */
	public static Map<String, String> getConfig(String packagename) {
		// Each public field of the named class, including inherited ones, is stored under its
		// name. For a static field the object passed to get is ignored; an instance field makes
		// get throw IllegalArgumentException, so the whole call returns null.
		try {
			Class tempClass = Class.forName(packagename);
			Map<String, String> tempMap = new HashMap<String, String>();
			Field[] fields = tempClass.getFields();
			for (Field field : fields) {
				String fieldName = field.getName();
				String value = (String) field.get(fieldName);
				tempMap.put(fieldName, value);
			}
			return tempMap;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each of the 16 digest bytes becomes two hex characters, high nibble first, and the & 0xf
	 * after the shift drops the sign bits; e.g. byte 0xA5 (-91) gives "a" then "5". Returns null
	 * if MD5 is unavailable.
	 */
	public static String getMD5(byte[] source) {
		String s = null;
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest md = MessageDigest
					.getInstance("MD5");
			md.update(source);
			byte tmp[] = md.digest();
			char str[] = new char[16 * 2];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte byte0 = tmp[i];
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			s = new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * 请求网上的数据
	 * 
	 * @param url
	 * @return
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static String requestHttpRequest(String url)
			throws ClientProtocolException, IOException {
		// A non-200 status yields an empty string, while null comes only from a 200 with no
		// entity. The body is always decoded as UTF-8, and both timeouts are 5000 ms, set through
		// the client params.
		StringBuffer sb = new StringBuffer();
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpClient.getParams().setParameter("http.connection.timeout", 5000);
		httpClient.getParams().setParameter("http.socket.timeout", 5000);

		HttpResponse response = httpClient.execute(httpGet);

		if (200 == response.getStatusLine().getStatusCode()) {
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return null;
			}
			char[] buffer = new char[32 * 1024];
			InputStreamReader inputReader = new InputStreamReader(
					entity.getContent(), "UTF-8");
			int intLine = 0;
			while (true) {
				// The reader is closed only on reaching end of stream; a read error propagates to
				// the caller.
				intLine = inputReader.read(buffer);
				if (intLine == -1) {
					inputReader.close();
					break;
				}
				sb.append(buffer, 0, intLine);
			}
		}

		return sb.toString();
	}

	public static String downloadFile(String urlStr, String fileName,
			String filePath) {

		String dir = null;

		// If the folder cannot be created, opening the output file throws an IOException and the
		// method returns null.
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The returned path joins the folder's absolute path, "/" and the name, e.g. "/sdcard/x"
		// and "ab.jpg" give "/sdcard/x/ab.jpg".
		dir = file.getAbsolutePath() + "/" + fileName;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			URL url = new URL(urlStr);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(5 * 1000);
			connection.setReadTimeout(5 * 1000);
			inputStream = connection.getInputStream();
			byte[] data = new byte[16 * 1024];
			int len = -1;
			// The file is opened only after the connection yields a stream, so a failed connect
			// creates no file; a failure mid-transfer leaves a partial file on disk while the
			// method returns null.
			outputStream = new FileOutputStream(dir);

			while ((len = inputStream.read(data)) != -1) {
				outputStream.write(data, 0, len);
			}

			outputStream.flush();
		} catch (MalformedURLException e) {
			dir = null;
			e.printStackTrace();
		} catch (IOException e) {
			dir = null;
			e.printStackTrace();
		} catch (Exception e) {
			dir = null;
			e.printStackTrace();
		} finally {

			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return dir;
	}

	/**
	 * Returns null when the file cannot be opened or read.
	 */
	public static byte[] getBytesFromFile(String fileName) {
		byte[] ret = null;
		try {
			FileInputStream in = new FileInputStream(fileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				out.write(b, 0, n);
			}
			in.close();
			out.close();
			ret = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 检测字符串是否为空
	 * 
	 * @param str
	 * @return true为空
	 */
	public static boolean checkIsNull(String str) {
		boolean isnull = true;
		// The regex trims leading and trailing runs of ASCII spaces, full-width spaces and the "|"
		// character (the bar inside the brackets is literal), so "  " or "|" counts as empty. The
		// "null" test uses the untrimmed string, so " null" and tab-only strings count as not
		// empty.
		if (str == null || "".equals(str.replaceAll("(^[ |　]*|[ |　]*$)", "")) || "null".equals(str)) {
			isnull = true;
		} else {
			isnull = false;
		}
		return isnull;
	}

	public static String removeLtAndGt(String str) {
		// Only angle brackets are escaped and "&" is left alone, so "<b>" becomes "&lt;b&gt;"; a
		// null argument throws NullPointerException.
		str = str.replaceAll("<", "&lt;");
		str = str.replaceAll(">", "&gt;");
		return str;
	}

	public static String getAbsoluteUrl(String rootUrl, String srcUrl) {
		URL resultURL = null;
		String resultUrlStr = null;
		if (srcUrl == null) {
			return null;
		}
		if (!srcUrl.startsWith("http") && !srcUrl.startsWith("www")) {
			// The non-short-circuit | evaluates both tests but gives the same result as ||.
			if ("".equals(srcUrl.trim()) | "#".equals(srcUrl)) {
				return null;
			}
			try {
				URL myURL = new URL(rootUrl);
				resultURL = new URL(myURL, srcUrl);
				resultUrlStr = resultURL.toString();
			} catch (MalformedURLException e) {

				e.printStackTrace();
			}
		} else {

			resultUrlStr = srcUrl;
		}

		return resultUrlStr;
	}

	/**
	 * 得到返回html源码时编码方式，并获得网页源码
	 * 
	 * @param url
	 *            网页地址
	 * @return
	 */
	public static String getHtmlContent(String url) {
		// The whole body is read before the charset is chosen, so detection sees every byte; any
		// IOException, including an unsupported charset name, returns null.
		String htmlcontent = null;
		try {
			URL connect_url = new URL(url);
			HttpURLConnection mHttpURLConnection = (HttpURLConnection) connect_url
					.openConnection();
			mHttpURLConnection.setConnectTimeout(5 * 1000);
			mHttpURLConnection.setReadTimeout(5 * 1000);
			InputStream loInputStream = mHttpURLConnection.getInputStream();
			byte[] data = readInputStream(loInputStream);
			String charset = getEncoding(data);
			htmlcontent = new String(data, charset);
			mHttpURLConnection.disconnect();
			loInputStream.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return htmlcontent;
	}

	/**
	 * 请求网上的数据
	 * 
	 * @param url
	 *            服务器 地址
	 * @param param
	 *            参数
	 * @return
	 */
	public static String requestDataByPost(String url,
			List<NameValuePair> param) {
		// Returns null on a non-200 status or any exception. Parameters are form-encoded as UTF-8,
		// and the body is decoded as UTF-8.
		String returnStr = null;
		try {
			HttpEntity httpEntity = new UrlEncodedFormEntity(param, "utf-8");
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(httpEntity);

			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.connection.timeout", 5000);
			httpClient.getParams().setParameter("http.socket.timeout", 5000);

			HttpResponse httpResponse = httpClient.execute(httppost);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				returnStr = EntityUtils.toString(httpResponse.getEntity(),
						"utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnStr;
	}

	/**
	 * 以POST方式发送数据
	 * 
	 * @param param
	 * @param httpUrl
	 * @throws Exception
	 */
	public static void sendData(List<NameValuePair> param, String httpUrl)
			throws Exception {
		// The response is neither read nor checked; any exception is printed and then rethrown to
		// the caller.
		try {
			HttpEntity httpentity = new UrlEncodedFormEntity(param, "utf-8");
			HttpPost httprequest = new HttpPost(httpUrl);
			httprequest.setEntity(httpentity);

			HttpClient httpclient = new DefaultHttpClient();
			httpclient.execute(httprequest);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	public static String downloadContentImage(String urlStr, String dir) {

		String imageName = null;

		try {
			String suffix = ".jpg";
			// The suffix uses the same URL-text rules as downloadImage.
			String tempUrl = urlStr.toLowerCase();

			if (tempUrl.contains(".jpg")) {
				suffix = ".jpg";
			} else if (tempUrl.contains(".png")) {
				suffix = ".png";
			}

			String fileName = getMD5(urlStr.getBytes("utf-8"));
			if (fileName == null) {
				return null;
			}
			// Files are spread into subfolders named by the first two hex characters of the hash,
			// e.g. a hash starting "a3" goes under dir + "/a3", using the path
			// FileTool.createNovelDir returns.
			dir = FileTool.createNovelDir(dir + "/"
					+ fileName.substring(0, 2));
			imageName = Util.downloadFile(urlStr, fileName + suffix, dir);
			if (imageName != null) {
				// Only the file name with its suffix is returned, not the full path.
				imageName = fileName + suffix;
			}
		} catch (UnsupportedEncodingException unsupportedException) {
			unsupportedException.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}

		return imageName;
	}

	/**
	 * 从服务器端拿数据
	 * 
	 * @param serverUrl
	 *            服务器地址
	 * @param seasonUrl
	 * @return
	 */
	public static JSONArray requestDataFromServer(String serverUrl,
			String seasonUrl) {

		// Sends the second argument as the single form field "curl"; if the POST gives null or
		// text that is not a JSON array, the method returns null.
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("curl", seasonUrl));
		String str = Util.requestDataByPost(serverUrl, param);
		JSONArray result = null;
		try {

			result = new JSONArray(str);
		} catch (Exception e) {

			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 判断设备是否连接到网络
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkConnected(Context context) {
		// A null context returns false; any network in CONNECTED state, of any type, counts, and a
		// null array from getAllNetworkInfo counts as no connection.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] mNetworkInfo = mConnectivityManager
					.getAllNetworkInfo();
			if (mNetworkInfo != null) {
				for (NetworkInfo networkInfo : mNetworkInfo) {
					if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Free space in whole megabytes, truncated, or 0 when storage is not mounted. The long
	 * blockSize widens the multiply, so 4096-byte blocks times 1,000,000 free blocks give
	 * 4,096,000,000 bytes, or 3906 MB, with no int overflow.
	 */
	public static long getSDcardSize() {
		long availableSize = 0l;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String sdcard = Environment.getExternalStorageDirectory().getPath();
			StatFs statfs = new StatFs(sdcard);
			long blockSize = statfs.getBlockSize();
			availableSize = blockSize * statfs.getAvailableBlocks() / 1048576;

		}

		return availableSize;
	}

	/**
	 * 判断存储空间是否足够
	 * 
	 * @return
	 */
	public static boolean hasEnoughSDCardMemory(long everyFileSize, int fileLength) {
		boolean flag = false;

		long sdCardMemory = getSDcardSize();
		// Dividing by 1024 to compare with megabytes means everyFileSize is read as kilobytes per
		// file: 400 files of 512 KB give 204800 / 1024 = 200 MB. The division truncates, so a
		// total under 1 MB counts as 0.
		long fileNeedMemory = (everyFileSize * fileLength) / 1024;
		// Passes when 50 MB stay free after the files, e.g. 260 free > 200 + 50.
		if (sdCardMemory > fileNeedMemory + 50) {
			flag = true;
		}
		return flag;
	}
}
