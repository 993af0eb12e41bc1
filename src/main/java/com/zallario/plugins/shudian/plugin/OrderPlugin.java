/*
 * Bridges three web-view actions (register, book and search) to HTTP POST calls on a remote store.
 * execute reads positional string arguments from the JSON array and hands them to the matching
 * encryptParam method. That method turns each value into an encrypted hex form field, and execute
 * posts the list through Util.requestDataByPost. The response text, or "error", goes back through
 * the callback. The three branches share no state: each call builds its own Encrypt instance and
 * parameter list.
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

public class OrderPlugin extends CordovaPlugin{

	
	/**
	 * Action names the JavaScript side passes to execute; matching is exact and case-sensitive
	 * through String.equals.
	 */
	private static final String ACTION_REGISTER = "register";
	private static final String ACTION_BOOK = "book";
	private static final String ACTION_SEARCH = "search";
	
	/**
	 * Each action posts to its own endpoint: register, book and search map to these three in that
	 * order.
	 */
	private static final String url_register = "http://store.example/index.php/etunes/register";
	private static final String url_submitorders = "http://store.example/index.php/trade/submitorders";
	private static final String url_searchorders = "http://store.example/index.php/trade/searchorders";
	
	/**
	 * Always returns true, so the Cordova bridge treats every action as handled; outcomes reach
	 * JavaScript only through callbackContext.
	 */
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
			throws JSONException {
		
		System.out.println(action);
		if(action.equals(ACTION_REGISTER)){
			
			// Arguments are positional: index 0 is the mobile number and 1 is esb. A missing index
			// makes getString throw JSONException, which leaves execute directly instead of
			// reaching the catch below.
			String mobileNo = data.getString(0);
			String esb = data.getString(1);
			try {
				List<NameValuePair> param = encryptParamRegist(mobileNo,esb);
				String result =Util.requestDataByPost(url_register, param);
				// Only a null response from requestDataByPost counts as failure; any non-null body
				// is passed to success as-is.
				if(null!=result){
					callbackContext.success(result);
				}else{
					callbackContext.error("error");
				}
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("error");
			}
			
		}else if(action.equals(ACTION_BOOK)){
			
			// Book expects four arguments in this order: mobile number, esb, order number, book
			// id.
			String mobileNo = data.getString(0);
			String esb = data.getString(1);
			String orderNum = data.getString(2);
			String bookId = data.getString(3);
			try {
				List<NameValuePair> param = encryptParamBook(mobileNo,esb,orderNum,bookId);
				String result =Util.requestDataByPost(url_submitorders, param);
				if(null!=result){
					callbackContext.success(result);
				}else{
					callbackContext.error("error");
				}
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("error");
			}
			
		}else if(action.equals(ACTION_SEARCH)){
			
			// Search takes three arguments, mobile number, esb and book id, with no order number.
			String mobileNo = data.getString(0);
			String esb = data.getString(1);
			String bookId = data.getString(2);
			try {
				List<NameValuePair> param = encryptParamSearch(mobileNo,esb,bookId);
				String result =Util.requestDataByPost(url_searchorders, param);
				if(null!=result){
					callbackContext.success(result);
				}else{
					callbackContext.error("error");
				}
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("error");
			}
			
		}
		return true;
	}
	
	/**
	 * 加密参数：注册
	 */
	public List<NameValuePair> encryptParamRegist(String mobileNo,String esb) throws Exception{
		
		List<NameValuePair> param = null;		
		try{
			
			Encrypt encrypt = new Encrypt();
			
			// Each value gets a trailing ';', is URL-encoded as UTF-8, then encrypted and
			// hex-encoded. For example "12345" becomes "12345%3B" before encryption, so the
			// separator always reaches Encrypt in escaped form.
			String encryMobileNo =encrypt.bytesToHex(encrypt.encrypt(URLEncoder.encode(mobileNo+";","utf-8")));
			String encryesb =encrypt.bytesToHex(encrypt.encrypt(URLEncoder.encode(esb+";","utf-8")));
			
			System.out.println("加密后数据:"+encryMobileNo+" : "+encryesb);
			// These field names are what the endpoint receives; the list order is the order the
			// fields are posted.
			BasicNameValuePair name1 = new BasicNameValuePair("mobileNo",encryMobileNo);
			BasicNameValuePair name2 = new BasicNameValuePair("esb",encryesb);
			
			param = new ArrayList<NameValuePair>();
			param.add(name1);
			param.add(name2);		
		}catch(Exception e){
			e.printStackTrace();
			// Rethrown so execute's catch reports "error" to the caller; a half-built list is
			// never returned.
			throw e;
		}		
		return param;
	}
	
	/**
	 * 加密参数：订购
	 */
	public List<NameValuePair> encryptParamBook(String mobileNo,String esb,String orderNum,String bookId) throws Exception{
		
		List<NameValuePair> param = null;		
		try{
			
			Encrypt encrypt = new Encrypt();
			
			String encryMobileNo =encrypt.bytesToHex(encrypt.encrypt(URLEncoder.encode(mobileNo+";","utf-8")));
			String encryesb =encrypt.bytesToHex(encrypt.encrypt(URLEncoder.encode(esb+";","utf-8")));
			// orderNum and bookId go through the same append-';', encode, encrypt and hex chain as
			// the first two values.
			String encryorderNum =encrypt.bytesToHex(encrypt.encrypt(URLEncoder.encode(orderNum+";","utf-8")));
			String encrybookId =encrypt.bytesToHex(encrypt.encrypt(URLEncoder.encode(bookId+";","utf-8")));
			
			System.out.println("加密后数据:"+encryMobileNo+" : "+encryesb+" : "+encryorderNum+" : "+encrybookId);
			
			BasicNameValuePair name1 = new BasicNameValuePair("mobileNo",encryMobileNo);
			BasicNameValuePair name2 = new BasicNameValuePair("esb",encryesb);
			BasicNameValuePair name3 = new BasicNameValuePair("orderNum",encryorderNum);
			BasicNameValuePair name4 = new BasicNameValuePair("bookId",encrybookId);
			
			// The list order is mobileNo, esb, orderNum, bookId, matching the order of the
			// arguments.
			param = new ArrayList<NameValuePair>();
			param.add(name1);
			param.add(name2);
			param.add(name3);
			param.add(name4);
			
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}		
		return param;
	}
	
	/**
	 * 加密参数：订购查询
	 */
	public List<NameValuePair> encryptParamSearch(String mobileNo,String esb,String bookId) throws Exception{
		
		List<NameValuePair> param = null;
		try{
			
			Encrypt encrypt = new Encrypt();
			
			String encryMobileNo =encrypt.bytesToHex(encrypt.encrypt(URLEncoder.encode(mobileNo+";","utf-8")));
			String encryesb =encrypt.bytesToHex(encrypt.encrypt(URLEncoder.encode(esb+";","utf-8")));
			// bookId takes the place orderNum has in the book request; the encoding chain is the
			// same.
			String encrybookId =encrypt.bytesToHex(encrypt.encrypt(URLEncoder.encode(bookId+";","utf-8")));
			
			System.out.println("加密后数据:"+encryMobileNo+" : "+encryesb+" : "+encrybookId);
			
			BasicNameValuePair name1 = new BasicNameValuePair("mobileNo",encryMobileNo);
			BasicNameValuePair name2 = new BasicNameValuePair("esb",encryesb);
			BasicNameValuePair name3 = new BasicNameValuePair("bookId",encrybookId);
			
			param = new ArrayList<NameValuePair>();
			param.add(name1);
			param.add(name2);
			param.add(name3);
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		
		return param;
	}
}
