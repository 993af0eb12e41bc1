/*
 * Two stateless helpers. reqData posts URL-encoded form pairs and returns the UTF-8 body of a 200
 * reply. xmlToUpgradeInfo has load parse an XML string into a DOM root and copies the text of the
 * first version, type and url elements into a map. The two share nothing, so one instance can
 * serve both.
 */
package com.zallario.plugins.ad.util;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpData {

	// 通过Stream作为源
	private Element load(String content) {
		// Stays null if any step below throws, and the caller has to cope with that.
		Element root = null;
		try {
			// 工厂实例化
			DocumentBuilderFactory objFactory = DocumentBuilderFactory
					.newInstance();
			// 禁止DOCTYPE及外部实体，解析器不支持该特性时忽略
			try {
				objFactory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException e) {
			}
			// Entity references stay as nodes instead of being replaced by their text.
			objFactory.setExpandEntityReferences(false);
			// 创建工程类的一个实例
			DocumentBuilder objBuild = objFactory.newDocumentBuilder();
			// parse方法的参数为流
			Document objDoc = objBuild.parse(new ByteArrayInputStream(content
					.getBytes("utf-8")));

			// Any encoding or parse failure goes to the catch, so null is returned.
			root = objDoc.getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}

	/**
	 * 功能：将xml转成Map
	 */
	public Map<String, String> xmlToUpgradeInfo(String content) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			Element root = load(content);
			// All three lookups run before any put. A missing tag makes item(0) null, and
			// getFirstChild then throws, so the map stays empty. A null root from load fails the
			// same way.
			Node versionNode = root.getElementsByTagName("version").item(0)
					.getFirstChild();
			Node typeNode = root.getElementsByTagName("type").item(0)
					.getFirstChild();
			Node urlNode = root.getElementsByTagName("url").item(0)
					.getFirstChild();
			// An element with no text has no first child. Example: <type/> leaves the type key
			// out, while version and url are still stored.
			if (versionNode != null) {
				map.put("version", versionNode.getNodeValue());
			}
			if (typeNode != null) {
				map.put("type", typeNode.getNodeValue());
			}
			if (urlNode != null) {
				map.put("url", urlNode.getNodeValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Never null; on any failure it is empty or holds only the keys that were found.
		return map;
	}

	/**
	 * 功能：以POST方式请求远程服务器并返回响应内容，失败时返回null
	 */
	public String reqData(List<NameValuePair> param, String url) {
		// 服务器响应内容
		String aa = null;
		try {

			// 请求HttpRequest
			HttpEntity reqEntity = new UrlEncodedFormEntity(param, "utf-8");

			// 发送请求
			HttpPost httpRequst = new HttpPost(url);
			// The pairs travel as an application/x-www-form-urlencoded body in UTF-8.
			httpRequst.setEntity(reqEntity);
			// A new client is made on every call; nothing is reused between requests.
			HttpClient httpClient = new DefaultHttpClient();
			// 取得HttpResponse
			HttpResponse httpResponse = httpClient.execute(httpRequst);

			// 200表示连接成功
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				// Any other status, such as 404 or 500, leaves aa null, the same result as an
				// exception.
				HttpEntity resEntity = httpResponse.getEntity();
				aa = EntityUtils.toString(resEntity, "utf-8");
			}

		} catch (Exception e) {
		}
		// Null covers every failure, and the exception is dropped, so a caller cannot tell a
		// network error from a non-200 status.
		return aa;
	}
}
