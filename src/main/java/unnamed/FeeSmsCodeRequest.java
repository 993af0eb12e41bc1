/*
 * Requests that an SMS verification code be sent, using a GET whose URL holds every input. It
 * starts an AsyncRequest that parses the reply as FeeSMSCodeResponse and reports to the delegate.
 */
package unnamed;

import com.talletia.woreader.SDKApi;
import com.talletia.woreader.constant.NetConfiguration;
import com.talletia.woreader.net.RequestDelegate;
import com.talletia.woreader.third.response.FeeSMSCodeResponse;

import java.util.HashMap;

public class FeeSmsCodeRequest {
	private String source;

	//参数
	private String timestamp = "";
	private String passcode = "";
	private String userId;
	
	private RequestDelegate delegate;// 回调
	private String url; // 发送短信验证码的URL
	private AsyncRequest request;

	private String token;
	private static String sendSmsCodePath = "openread/thirdfee/sendsmscode"; //通过三方发送短信验证码

	public FeeSmsCodeRequest(HashMap<String, String> paramsString,
			RequestDelegate delegate) {
		// 创建url
		url = buildUrl(paramsString);
		request = new AsyncRequest(url, 1, "",
				FeeSMSCodeResponse.class);

		request.setDelegate(delegate);
		request.execute();
	}

	/**
	 * Unlike the other fee requests, usercode is not a path segment. It goes into the query string
	 * with paycode, producttype, chargeunittype and optype. These follow the five path segments:
	 * source, timestamp, client id, key version and passcode.
	 */
	private String buildUrl(HashMap<String, String> paramsString) {
		timestamp = paramsString.get("timestamp");
		passcode = paramsString.get("passcode");
		source = paramsString.get("source");
		userId = paramsString.get("userid");
		token = paramsString.get("token");
		UrlBuilder builder = new UrlBuilder(NetConfiguration.getWoReaderUrl()
				+ sendSmsCodePath);
		builder.appendPath(source);
		builder.appendPath(timestamp);
		builder.appendPath(SDKApi.instance().getClientid());
		builder.appendPath(SDKApi.instance().getKeyVersion());
		builder.appendPath(passcode);
		
		builder.addParam("usercode", paramsString.get("usercode"));
		builder.addParam("paycode", paramsString.get("paycode"));
		builder.addParam("producttype", paramsString.get("producttype"));
		builder.addParam("chargeunittype", paramsString.get("chargeunittype"));
		builder.addParam("optype", paramsString.get("optype"));

		return builder.toString();
	}
}
