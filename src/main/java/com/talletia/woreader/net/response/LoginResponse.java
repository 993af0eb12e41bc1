/*
 * Mirrors the nested login JSON, with message containing accountinfo and token, so a reflective
 * filler can build each level from the field's declared type. The nested classes are static, so
 * each one can be created without an outer instance.
 */
package com.talletia.woreader.net.response;

/**
 * 登录应答：message中有账户信息和token
 */
public class LoginResponse {
	private Message message;

	public Message getMessage() {
		return message;
	}

	public static class Message {
		private Accountinfo accountinfo;
		private String token;

		public Accountinfo getAccountinfo() {
			return accountinfo;
		}

		public String getToken() {
			return token;
		}
	}

	public static class Accountinfo {
		private String userid;

		public String getUserid() {
			return userid;
		}
	}
}
