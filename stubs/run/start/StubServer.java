/*
 * Stand-in for every remote server that the app names: one HTTP server on 127.0.0.1:80 (the hosts
 * file stubs/hosts points the names here). It serves the files of a data folder by host and path,
 * with Content-Length and Range, and the endpoints that the servers compute.
 */
package start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubServer implements HttpHandler {
	private static HttpServer server;
	private static StubServer instance;
	/** The store's key, the placeholder that Encrypt holds. */
	private static final String STORE_KEY = "REPLACE_STORE_KY";
	private static final String STORE_IV = "REPLACE_STORE_IV";
	private static final Set<String> registered = new HashSet<String>();
	private static final Set<String> paidOrders = new HashSet<String>();
	private final File data;

	private StubServer(File data) {
		this.data = data;
	}

	/** Starts the server on the data folder, or points the running one at it. */
	public static synchronized void start(File data) throws IOException {
		instance = new StubServer(data);
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					instance.handle(exchange);
				}
			});
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "localhost" : host.replaceAll(":\\d+$", "");
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			File file = new File(new File(data, host), path);
			if (path.endsWith("/shuyouhui/book") || path.endsWith("/shuyouhui/bookPeople")) {
				File book = new File(data, "books/" + query.get("id") + ".json");
				if (book.isFile()) {
					send(exchange, 200, encodedBook(book).toString());
				} else {
					send(exchange, 404, "no such book");
				}
			} else if (path.endsWith("/shuyouhui/search") || path.endsWith("/shuyouhui/searchPeople")) {
				JSONArray found = new JSONArray();
				File[] books = new File(data, "books").listFiles();
				for (int i = 0; books != null && i < books.length; i++) {
					JSONObject book = new JSONObject(read(books[i]));
					String q = query.get("q");
					if ((q == null || book.getString("novelTitle").contains(q))
							&& (query.get("type") == null || query.get("type").equals(book.getString("type")))) {
						found.put(book);
					}
				}
				send(exchange, 200, found.toString());
			} else if (path.endsWith("/searchcommiccache") || path.endsWith("/searchmagazinecache")) {
				String curl = query(read(exchange.getRequestBody())).get("curl");
				File cache = new File(data, "cache.json");
				JSONObject pages = new JSONObject(cache.isFile() ? read(cache) : "{}");
				send(exchange, 200, pages.has(curl) ? pages.getJSONArray(curl).toString() : "[]");
			} else if (path.endsWith("/upgrade/getsetting")) {
				send(exchange, 200, new JSONObject(read(new File(data, "update.json"))).getString(query.get("itemName")));
			} else if (path.startsWith("/up30/")) {
				send(exchange, 403, "refused");
			} else if (path.startsWith("/rest/openread/")) {
				send(exchange, 200, carrier(path, read(exchange.getRequestBody())).toString());
			} else if (host.equals("store.example")) {
				store(exchange, path, query(read(exchange.getRequestBody())));
			} else if (file.isFile() && file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
				sendFile(exchange, file);
			} else {
				send(exchange, 404, "not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, e.toString());
		} finally {
			exchange.close();
		}
	}

	/**
	 * The store: its fields come AES-encrypted in hex, each the URL-encoded value and ";". A
	 * registration is kept; an order is unpaid unless a test marked it paid; a look-up finds no
	 * paid order.
	 */
	private static void store(HttpExchange exchange, String path, Map<String, String> form) throws Exception {
		JSONObject answer = new JSONObject();
		for (Map.Entry<String, String> field : form.entrySet()) {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(STORE_KEY.getBytes(), "AES"), new IvParameterSpec(STORE_IV.getBytes()));
			String value = URLDecoder.decode(new String(cipher.doFinal(hex(field.getValue())), "utf-8"), "utf-8");
			answer.put(field.getKey(), value.substring(0, value.length() - 1));
		}
		if (path.endsWith("/etunes/register")) {
			registered.add(answer.getString("mobileNo"));
			answer.put("result", "registered");
		} else if (path.endsWith("/trade/submitorders")) {
			answer.put("paid", paidOrders.contains(answer.getString("orderNum")));
		} else if (path.endsWith("/trade/searchorders")) {
			answer.put("registered", registered.contains(answer.getString("mobileNo")));
			answer.put("orders", new JSONArray());
		} else {
			send(exchange, 404, "not found");
			return;
		}
		send(exchange, 200, answer.toString());
	}

	/**
	 * The carrier's account and billing server: it signs in anyone, sends SMS codes, answers an
	 * order unpaid unless a test marked its order id paid, and finds no order by phone.
	 */
	private static JSONObject carrier(String path, String body) throws Exception {
		JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
		JSONObject answer = new JSONObject().put("code", "0000").put("innercode", "0000");
		if (path.contains("/user/getcode/")) {
			answer.put("message", "验证码已发送");
		} else if (path.contains("/user/register/")) {
			answer.put("message", "注册成功：" + request.getString("userlabel"));
		} else if (path.contains("/user/login/")) {
			String userlabel = path.split("/")[6];
			answer.put("message", new JSONObject().put("token", "token-" + userlabel)
					.put("accountinfo", new JSONObject().put("userid", "user-" + userlabel)));
		} else if (path.contains("/user/getpass/") || path.contains("/user/modifypass/")) {
			answer.put("message", "密码已处理：" + request.getString("userlabel"));
		} else if (path.contains("/thirdfee/sendsmscode/")) {
			answer.put("message", "短信验证码已发送");
		} else if (path.contains("/thirdfee/ordersms/")) {
			answer.put("message", paidOrders.contains(request.getString("orderid")) ? "paid" : "unpaid");
		} else if (path.contains("/thirdfee/isorderbyPhone/")) {
			answer.put("message", "not ordered");
		} else {
			answer.put("code", "9999").put("innercode", "9999").put("message", "unknown request");
		}
		return answer;
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** For a test's own call only: the store or the carrier answers this order as paid. */
	public static void markPaid(String orderNum) {
		paidOrders.add(orderNum);
	}

	/** A book of the data folder as the book server sends it: every field URL-encoded. */
	private static JSONObject encodedBook(File file) throws Exception {
		JSONObject book = new JSONObject(read(file));
		JSONObject encoded = new JSONObject();
		for (Iterator<String> keys = book.keys(); keys.hasNext();) {
			String key = keys.next();
			encoded.put(key, URLEncoder.encode(book.getString(key), "utf-8"));
		}
		return encoded;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], "utf-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "utf-8") : "");
			}
		}
		return query;
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		long length = file.length();
		long start = 0;
		long end = length - 1;
		int status = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] bounds = range.substring(6).split("-", -1);
			start = Long.parseLong(bounds[0]);
			if (bounds.length > 1 && bounds[1].length() > 0) {
				end = Math.min(end, Long.parseLong(bounds[1]));
			}
			status = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
		}
		long count = Math.max(0, end - start + 1);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", "" + count);
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
		RandomAccessFile in = new RandomAccessFile(file, "r");
		OutputStream out = exchange.getResponseBody();
		try {
			in.seek(start);
			byte[] buffer = new byte[8192];
			while (count > 0) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
				out.write(buffer, 0, n);
				count -= n;
			}
		} finally {
			in.close();
		}
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
