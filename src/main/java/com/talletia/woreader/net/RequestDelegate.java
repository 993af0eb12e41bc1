/*
 * The result arrives as Object, so an implementer casts it to the reply type it expects.
 */
package com.talletia.woreader.net;

/**
 * 异步请求的回调：成功时收到解析后的响应对象，失败时收到错误信息
 */
public interface RequestDelegate {
	public void requestFinished(Object result);

	public void requestFailed(String message);
}
