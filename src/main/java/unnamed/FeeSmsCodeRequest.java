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

	private String buildUrl(HashMap<String, String> paramsString) {
		timestamp = (String) paramsString.get("timestamp");
		passcode = (String) paramsString.get("passcode");
		source = (String) paramsString.get("source");
		userId = (String) paramsString.get("userid");
		token = (String) paramsString.get("token");
		UrlBuilder builder = new UrlBuilder(NetConfiguration.getWoReaderUrl()
				+ sendSmsCodePath);
		builder.appendPath(source);
		builder.appendPath(timestamp);
		builder.appendPath(SDKApi.instance().getClientid());
		builder.appendPath(SDKApi.instance().getKeyVersion());
		builder.appendPath(passcode);
		
		builder.addParam("usercode", (String) paramsString.get("usercode"));
		builder.addParam("paycode", (String) paramsString.get("paycode"));
		builder.addParam("producttype", (String) paramsString.get("producttype"));
		builder.addParam("chargeunittype", (String) paramsString.get("chargeunittype"));
		builder.addParam("optype", (String) paramsString.get("optype"));

		return builder.toString();
	}
}
