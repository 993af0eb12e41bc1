/*
 * Fetches a validation code: the constructor signs a request URL from the current time and
 * Security's credentials, and getVerlidateCode sends a JSON body with the userlabel there and
 * returns the raw reply.
 */
package com.zallario.plugins.liantong;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VerlidateCode {
	private String timestamp = null;
	private String passcode = null;
	private String url = null;

	public VerlidateCode() {
		timestamp = DateUtil.Date2StringyyyyMMddHHmmss(new Date());
		passcode = MD5.MD5(timestamp + Security.clientid + Security.keyversion + Security.key);
		// The URL is fixed at construction, so execute builds a new object per request.
		url = "http://iread.wo.com.cn/rest/openread/user/getcode/3/"
				+ timestamp + "/" + Security.clientid + "/" + Security.keyversion
				+ "/" + passcode;
	}

	public String getVerlidateCode(String userlabel) throws JSONException {
		HttpData hd = new HttpData();
		JSONObject jo = new JSONObject();
		jo.put("userlabel", userlabel); // 用户名,对于微信、易信平台，潜行时客户传递用户 ID,交互过程中沃阅读返回，手机号、邮箱潜行时用户传递手机号或者邮箱(不含国家码等信息)先取系统分配的 ID，系统未分配则走默认 ID
		jo.put("useridtype", "1"); // 1：手机 ,2 ：邮箱(默认为 1)
		return (hd.reqData(jo.toString(), url));
	}
}
