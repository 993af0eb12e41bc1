/*
 * Performs blocking HTTP GET and POST calls that return the response body as a UTF-8 string,
 * opening connections either directly or through a configured proxy. getJson and postJson open a
 * connection with openConnection2, send, read the body in 1 KB chunks and always disconnect in
 * finally. The connection and readState fields belong to the instance. cancel disconnects the
 * current connection and sets readState to -1, which the read loops check after each chunk.
 */
package unnamed;

import android.util.Log;

import com.talletia.woreader.constant.NetConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtil {
	public final static int HTTP_OK = 200;

	public final static int HTTP_BAD_REQUEST = 400;
	public final static int HTTP_UNAUTHORIZED = 401;
	public final static int HTTP_FORBIDDEN = 403;
	public final static int HTTP_UNAVAILABLE = 503;
	public final static int HTTP_LOCKED = 423;
	public final static int HTTP_UNPROCESSABLE = 422;
	public final static int HTTP_SERVER_ERROR = 500;

	public final static int HTTP_ENTITY_TOO_LARGE = 413;
	public final static String ENCODING_UTF8 = "UTF-8";
	/**
	 * These codes go into lastResponseCode in place of an HTTP status when an IOException (901) or
	 * any other exception (999) ends a request.
	 */
	public final static int ERROR_IO = 901;
	public final static int ERROR_UNKNOWN = 999;
	public static String defaultUserLabel = "";
	public static String defaultUserIdType = "";
	public static String defaultSource = "";
	public static String defaultPasscode = "";
	public static String defaultTimestamp = "";
	public static String defaultToken = "";
	public static String defaultUserCode = "";
	public static String defaultImei = "";
	public static String defaultClientId = "";
	public static String defaultKeyVersion = "";
	public static String defaultOrderId = "";
	public static String defaultProductId = "";
	public static boolean useCache = true;
	public static boolean useCookies = true;
	public static boolean registering = false;
	public static String registerNickname= "";
	public static String extraInfo= "";
	public static String correspondTag = "Correspond";
	private static int maxRetries = 30;
	/**
	 * openConnection2 applies both timeouts to every connection. getJson and postJson then
	 * override only the connect timeout, with 20000 and 60000 ms.
	 */
	public static int readTimeout = 30000;
	public static int connectTimeout = 15000;
	private static int lastResponseCode = HTTP_OK;
	public static String userAgent = "";
	public static int requestMode = 1;
	
	/**
	 * Holds the connection in use so that cancel can reach it; every finally block resets it to
	 * null.
	 */
	private HttpURLConnection connection = null;

	/**
	 * Read progress: 0 means connecting, 1 reading, 2 finished and -1 cancelled. The loops stop
	 * once the value leaves 1, and -1 discards whatever was read.
	 */
	public int readState = 1;

	public void cancel() {
		if (connection != null) {
			connection.disconnect();
			readState = -1;
		}
	}

	/**
	 * Returns the body of a 200 response. It returns null for any other status, an empty body,
	 * cancellation or an exception, and records the reason in lastResponseCode.
	 */
	public synchronized String getJson(String url, String userId) {
		String json = null;
		this.readState = 0;
		lastResponseCode = HTTP_OK;

		try {
			connection = openConnection2(url, "GET", "application/json", "");
			connection.setRequestProperty("userid", userId);
			connection.setRequestProperty("User-Agent", userAgent);
			connection.setConnectTimeout(20000);
			connection.connect();

			int httpResponseCode = connection.getResponseCode();
			if (HTTP_OK == httpResponseCode) {
				this.readState = 1;
				InputStream is = connection.getInputStream();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int read = 0;
				// Checking readState after each read lets cancel stop the loop; the chunk read at
				// that moment is dropped.
				while (-1 != (read = is.read(buffer, 0, buffer.length))) {
					if (1 != this.readState) {
						break;
					}
					bos.write(buffer, 0, read);
				}
				if (-1 != this.readState) {
					byte[] data = bos.toByteArray();
					this.readState = 2;
					if (data.length > 0) {
						json = new String(data, ENCODING_UTF8);
					}
				}
				is.close();
				bos.close();
			} else {
				lastResponseCode = httpResponseCode;
			}
		} catch (IOException e) {
			lastResponseCode = ERROR_IO;
			e.printStackTrace();
		} catch (Exception e) {
			lastResponseCode = ERROR_UNKNOWN;
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
		return json;
	}

	/**
	 * Returns null when body is null or an exception occurs, an empty string for a non-200 status,
	 * and otherwise the text of the 200 reply.
	 */
	public synchronized String postJson(String url, String body, String userId) {
		String json = null;

		this.readState = 0;
		lastResponseCode = HTTP_OK;

		if (null != body) {
			DataOutputStream dos = null;
			try {
				// The body is encoded before the connection opens so that Content-Length counts
				// bytes, not characters. A body of two Chinese characters gives 6, not 2.
				byte[] entitydata = body.getBytes(ENCODING_UTF8);
				connection = openConnection2(url, "POST", "application/json", Integer.toString(entitydata.length));

				connection.setRequestProperty("userid", userId);
				connection.setRequestProperty("User-Agent", userAgent);
				Log.e("setRequestProperty",userAgent);
				connection.setConnectTimeout(60000);

				// The body must be written before getResponseCode, because asking for the status
				// sends the request, and output cannot be written after that.
				dos = new DataOutputStream(connection.getOutputStream());
				dos.write(entitydata);
				dos.flush();
				dos.close();
				int httpResponseCode = connection.getResponseCode();
				if (HTTP_OK == httpResponseCode) {
					// an empty or cancelled response gives ""
					String text = "";
					this.readState = 1;
					InputStream is = connection.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read = 0;
					while (-1 != (read = is.read(buffer, 0, buffer.length))) {
						if (1 != this.readState) {
							break;
						}
						bos.write(buffer, 0, read);
					}
					if (-1 != this.readState) {
						byte[] data = bos.toByteArray();
						this.readState = 2;
						if (data.length > 0) {
							text = new String(data, ENCODING_UTF8);
						}
					}
					is.close();
					bos.close();
					return text;
				} else {
					lastResponseCode = httpResponseCode;
					return "";
				}
			} catch (IOException e) {
				e.printStackTrace();
				lastResponseCode = ERROR_IO;
			} catch (Exception e) {
				e.printStackTrace();
				lastResponseCode = ERROR_UNKNOWN;
			} finally {
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
			}
		} else {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
		return json;
	}


	/**
	 * Returns null when the URL is malformed or opening fails, because both exceptions are
	 * swallowed here. The caller then throws on its next use of the connection, and its catch
	 * records ERROR_UNKNOWN.
	 */
	public HttpURLConnection openConnection2(String urlString, String requestMethod, String contentType, String contentLength) {
		HttpURLConnection connection = null;
		String proxyUrlString = null;

		try {
			// In proxy mode the request goes to the proxy host and port plus the original path,
			// and the original host is sent in an X-Online-Host header.
			if (NetConfiguration.isNeedProxy) {
				Log.e("getHttpURLConnection", "use proxy  " + requestMethod);
				proxyUrlString = NetConfiguration.DEFAULT_PROXY + ":";
				proxyUrlString += NetConfiguration.DEFAULT_PROXYPORT;
				String hostUrlString = null;

				proxyUrlString += urlString.substring(urlString.indexOf("/", urlString.indexOf("http://") + "http://".length() + 1), urlString.length());
				hostUrlString = urlString.substring(urlString.indexOf("http://") + "http://".length(), urlString.indexOf("/", urlString.indexOf("http://") + "http://".length()));

				connection = (HttpURLConnection) new URL(proxyUrlString).openConnection();

				connection.setDoInput(true);
				if (requestMethod.toLowerCase().equals("post")) {
					connection.setDoOutput(true);
				}

				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);

				connection.setRequestProperty("X-Online-Host", hostUrlString);
			} else {
				connection = (HttpURLConnection) new URL(urlString).openConnection();

				connection.setDoInput(true);
				if (requestMethod.toLowerCase().equals("post")) {
					connection.setDoOutput(true);
				}
				connection.setConnectTimeout(connectTimeout);
				connection.setReadTimeout(readTimeout);
			}

			connection.setRequestMethod(requestMethod);

			connection.setRequestProperty("Content-Type", contentType);
			// GET callers pass an empty length, so only POST sets Content-Length.
			if (contentLength.length() > 0) {
				connection.setRequestProperty("Content-Length", contentLength);
			}
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}

		return connection;
	}
}
