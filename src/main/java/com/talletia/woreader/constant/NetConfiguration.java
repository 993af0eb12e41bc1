/*
 * Mutable static settings for reaching the reader service. getWoReaderUrl reads HOST_PORT on every
 * call, so changing HOST_PORT redirects every path built afterwards.
 */
package com.talletia.woreader.constant;

/**
 * 沃阅读接口的网络设置
 */
public class NetConfiguration {
	/** 服务器地址，如 http://iread.wo.com.cn */
	public static String HOST_PORT = "http://iread.wo.com.cn";
	/** 是否经代理访问（WAP接入） */
	public static boolean isNeedProxy = false;
	public static String DEFAULT_PROXY = "http://localhost";
	public static int DEFAULT_PROXYPORT = 80;

	/** 所有接口路径的前缀 */
	public static String getWoReaderUrl() {
		return HOST_PORT + "/rest/";
	}
}
