/*
 * Holds the client credentials and derives a timestamp and matching passcode from them; every
 * instance() call builds a new object, so each request gets a fresh pair.
 */
package com.zallario.plugins.liantong;

import java.util.Date;

public class Security {
	public final static String clientid = "YOUR_CLIENT_ID";
	public final static String key = "YOUR_CLIENT_KEY";
	public final static String keyversion = "1";
	private String timestamp = null;
	private String passcode = null;

	private static Security security = null;

	private Security() {
		timestamp = DateUtil.Date2StringyyyyMMddHHmmss(new Date());
		passcode = MD5.MD5(timestamp + clientid + keyversion + key);
	}

	/**
	 * Not cached: the static field is overwritten on each call, so the timestamp reflects the call
	 * time and setter changes are lost.
	 */
	public static Security instance() {
		security = new Security();
		return security;
	}
	
	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public String getClientid() {
		return clientid;
	}

	public String getKey() {
		return key;
	}

	public String getKeyversion() {
		return keyversion;
	}
}
