package com.zallario.plugins.shudian.plugin;

import com.zallario.plugins.tool.Encrypt;
import com.zallario.plugins.tool.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class EncryptPlugin extends CordovaPlugin {

	private static final String ACTION_SEND = "send";
	private static final String ACTION_REQUEST = "request";
	private static final String url = "";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		System.out.println(action);
		if (action.equals(ACTION_SEND)) {
			String data1 = args.getString(0);
			String data2 = args.getString(1);
			try {
				List<NameValuePair> list = encryptParam(data1, data2);
				Util.sendData(list, url);
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("error");
			}
		} else if (action.equals(ACTION_REQUEST)) {
			String data1 = args.getString(0);
			String data2 = args.getString(1);
			try {
				List<NameValuePair> params = encryptParam(data1, data2);
				String result = Util.requestDataByPost(url, params);
				if (null != result) {
					callbackContext.success(result);
				} else {
					callbackContext.error("error");
				}
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("error");
			}

		}

		return true;
	}

	public List<NameValuePair> encryptParam(String data1, String data2)
			throws Exception {
		try {
			System.out.println("加密前数据:" + data1 + ":" + data2);
			Encrypt encrypt = new Encrypt();
			data1 = encrypt.bytesToHex(encrypt.encrypt(URLEncoder.encode(data1,
					"utf-8")));
			data2 = encrypt.bytesToHex(encrypt.encrypt(URLEncoder.encode(data2,
					"utf-8")));
			System.out.println("加密后数据:" + data1 + ":" + data2);
			BasicNameValuePair param1 = new BasicNameValuePair("userCode",
					data1);
			BasicNameValuePair param2 = new BasicNameValuePair("wordId", data2);
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(param1);
			list.add(param2);
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
}
