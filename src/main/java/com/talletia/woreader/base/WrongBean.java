/*
 * Holds the code, innercode and message of an interface reply and writes them back out as JSON.
 * There are no setters, so the fields are filled by reflection; JsonParser walks superclasses, so
 * it reaches them through each reply subclass.
 */
package com.talletia.woreader.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口的应答：code（0000为成功），innercode，message
 */
public class WrongBean {
	private String code;
	private String innercode;
	private String message;

	public String getInnercode() {
		return innercode;
	}

	public String getMessage() {
		return message;
	}

	/** 应答的各字段，JSON格式 */
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("code", code);
			json.put("innercode", innercode);
			json.put("message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
