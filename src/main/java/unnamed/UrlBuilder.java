/*
 * Collects the path and the query separately and joins them in toString, so segments and
 * parameters can be added in any order. Every segment, name and value is URL-encoded, and null
 * becomes empty.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 拼接请求地址：路径段和URL编码的参数
 */
public class UrlBuilder {
	private StringBuilder path;
	private StringBuilder query = new StringBuilder();

	public UrlBuilder(String url) {
		path = new StringBuilder(url);
	}

	public void appendPath(String segment) {
		// Adds a slash only when one is missing: a base "x/rest/" plus the segment "a b" gives
		// "x/rest/a+b".
		if (path.charAt(path.length() - 1) != '/') {
			path.append('/');
		}
		path.append(encode(segment));
	}

	public void addParam(String name, String value) {
		// The first parameter starts with ?, and later ones with &.
		query.append(query.length() == 0 ? '?' : '&').append(encode(name)).append('=').append(encode(value));
	}

	private static String encode(String text) {
		try {
			return text == null ? "" : URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public String toString() {
		return path.toString() + query;
	}
}
