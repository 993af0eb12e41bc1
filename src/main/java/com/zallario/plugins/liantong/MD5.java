/*
 * Hashes the UTF-8 bytes through Util.getMD5. Every Java platform supports UTF-8, so the checked
 * exception cannot occur and is only rethrown unchecked.
 */
package com.zallario.plugins.liantong;

import com.zallario.plugins.tool.Util;

import java.io.UnsupportedEncodingException;

/**
 * MD5摘要，小写十六进制
 */
public class MD5 {
	public static String MD5(String text) {
		try {
			return Util.getMD5(text.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
