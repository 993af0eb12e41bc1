package com.zallario.plugins.liantong;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats in the device's default time zone, with a new SimpleDateFormat on every call, so no
 * instance is shared between threads.
 */
public class DateUtil {
	/** 时间戳，例如：20120507113200 */
	public static String Date2StringyyyyMMddHHmmss(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}
}
