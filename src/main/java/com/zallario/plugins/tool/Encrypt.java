/*
 * Encrypts UTF-8 text with the cipher that XxtebookInit.getCypher builds from the skey and ivx
 * bytes in encrypt mode. bytesToHex then renders the result as two lowercase hex digits per byte.
 */
package com.zallario.plugins.tool;

import com.zallario.plugins.init.XxtebookInit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 书店接口参数加密：AES/CBC/PKCS5Padding，结果以十六进制传给服务器
 */
public class Encrypt {
	private String skey = "REPLACE_STORE_KY";
	private String ivx = "REPLACE_STORE_IV";

	public byte[] encrypt(String text) throws Exception {
		Cipher cipher = XxtebookInit.getCypher(new SecretKeySpec(skey.getBytes(), "AES"),
				new IvParameterSpec(ivx.getBytes()), Cipher.ENCRYPT_MODE);
		return cipher.doFinal(text.getBytes("utf-8"));
	}

	public String bytesToHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xff maps negative bytes to 0-255: bytes 0x0A and -1 give "0aff".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
