/*
 * Posts a JSON string as an application/json body in UTF-8 and returns the reply text only for
 * status 200. Any other status, or an exception that is then printed, gives null. A new client is
 * made on every call.
 */
package com.zallario.plugins.liantong;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpData {

	/**
	 * 功能：以POST方式发送JSON并返回响应内容，失败时返回null
	 */
	public String reqData(String json, String url) {
		try {
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(json, "utf-8");
			entity.setContentType("application/json");
			post.setEntity(entity);
			HttpResponse response = new DefaultHttpClient().execute(post);
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(response.getEntity(), "utf-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
