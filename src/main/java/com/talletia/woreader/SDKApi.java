/*
 * Stores the client id and key version, and routes a named action with its string parameters to
 * the matching request class. That class's constructor builds the URL and starts the network call
 * at once. Call initRspSDK before doAction, because every request reads both values from this
 * single instance while building its URL.
 */
package com.talletia.woreader;

import com.talletia.woreader.net.RequestDelegate;

import java.util.HashMap;

import unnamed.FeeIsOrderedRequest;
import unnamed.FeeOrderDispatcher;
import unnamed.FeeSmsCodeRequest;
import unnamed.LoginRequest;
import unnamed.PasswordRequest;
import unnamed.RegisterRequest;

public class SDKApi{
	private static SDKApi sdkAPI;
	private String clientid = "";
	private String keyVersion = "";
	private String key;
	
	private SDKApi(){
		
	}
	
	public static SDKApi instance(){
		if(null == sdkAPI){
			sdkAPI = new SDKApi();
		}
		return sdkAPI;
	}
	
	public void initRspSDK(String clientid, String keyversion){
		
		this.clientid = clientid;
		this.keyVersion = keyversion;
	}
	
	/**
	 * action must not be null, because the first three checks call equals on it. An unknown action
	 * matches no branch, so nothing is sent and the delegate is never called.
	 */
	public synchronized void doAction(String action, HashMap<String, String> params, RequestDelegate delegate) {
		if(action.equals("register")) {
			new RegisterRequest(params, delegate);
		} else if(action.equals("login")) {
			new LoginRequest(params, delegate);
		} else if (action.equals("password")) {
			new PasswordRequest(params, delegate);
		} else if ("feeisorder".equals(action)) {
			new FeeIsOrderedRequest(params, delegate);
		} else if ("feeorder".equals(action) || "feequitorder".equals(action)) {
			new FeeOrderDispatcher(action, params, delegate);
		} else if ("smscode".equals(action)) {
			new FeeSmsCodeRequest(params, delegate);
		}
	}
	public String getClientid() {
		return clientid;
	}
	public String getKeyVersion() {
		return keyVersion;
	}

}
