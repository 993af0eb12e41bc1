/*
 * Cordova plugin that sends a user code and word id to a server in encrypted form. Both actions
 * run the two arguments through encryptParam and post the resulting form pairs to url. send
 * ignores any reply and only reports errors, while request passes a non-null response back as
 * success and a null one as error. execute returns true for every action, known or not.
 */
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
			String userCode = args.getString(0);
			String wordId = args.getString(1);
			try {
				List<NameValuePair> list = encryptParam(userCode, wordId);
				Util.sendData(list, url);
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("error");
			}
		} else if (action.equals(ACTION_REQUEST)) {
			String userCode = args.getString(0);
			String wordId = args.getString(1);
			try {
				List<NameValuePair> params = encryptParam(userCode, wordId);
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

	public List<NameValuePair> encryptParam(String userCode, String wordId)
			throws Exception {
		try {
			System.out.println("加密前数据:" + userCode + ":" + wordId);
			Encrypt encrypt = new Encrypt();
			// Each value is URL-encoded as UTF-8 first, so "a b" becomes "a+b", then encrypted and
			// turned to hex by Encrypt; the hex strings become the userCode and wordId form
			// fields.
			userCode = encrypt.bytesToHex(encrypt.encrypt(URLEncoder.encode(userCode,
					"utf-8")));
			wordId = encrypt.bytesToHex(encrypt.encrypt(URLEncoder.encode(wordId,
					"utf-8")));
			System.out.println("加密后数据:" + userCode + ":" + wordId);
			BasicNameValuePair param1 = new BasicNameValuePair("userCode",
					userCode);
			BasicNameValuePair param2 = new BasicNameValuePair("wordId", wordId);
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
