/*
 * Asks the server whether a phone number has already ordered, using a GET whose URL carries all
 * the inputs. The constructor builds the URL from the parameter map and the SDKApi values. It then
 * starts an AsyncRequest that parses the reply as FeeisOrderedResponse and reports to the
 * delegate.
 */
package unnamed;

import com.talletia.woreader.SDKApi;
import com.talletia.woreader.constant.NetConfiguration;
import com.talletia.woreader.net.RequestDelegate;
import com.talletia.woreader.third.response.FeeisOrderedResponse;

import java.util.HashMap;

/**
 * 判断号码是否已经定购
 */
public class FeeIsOrderedRequest {
	private String source;

	// 参数
	private String timestamp = "";
	private String passcode = "";
	private String userCode;

	private RequestDelegate delegate;// 回调
	private String url; // 判断号码是否定购的URL
	private AsyncRequest request;

	private String token;
	private static String isOrderedPath = "openread/thirdfee/isorderbyPhone";

	private String pendingSource;
	private String pendingUserCode;

	public FeeIsOrderedRequest(HashMap<String, String> params,
			RequestDelegate delegate) {

		// 创建url
		url = buildUrl(params);
		request = new AsyncRequest(url, 1, "",
				FeeisOrderedResponse.class);

		request.setDelegate(delegate);
		request.execute();
	}

	/**
	 * Path segments are appended in this fixed order: source, usercode, timestamp, client id, key
	 * version, passcode. orderid and ordertype follow as query parameters.
	 */
	private String buildUrl(HashMap<String, String> params) {
		timestamp = params.get("timestamp");
		passcode = params.get("passcode");
		source = params.get("source");
		userCode = params.get("usercode");
		token = params.get("token");
		UrlBuilder builder = new UrlBuilder(NetConfiguration.getWoReaderUrl()
				+ isOrderedPath);
		builder.appendPath(source);
		builder.appendPath(userCode);
		builder.appendPath(timestamp);
		builder.appendPath(SDKApi.instance().getClientid());
		builder.appendPath(SDKApi.instance().getKeyVersion());
		builder.appendPath(passcode);
		builder.addParam("orderid", params.get("orderid"));
		builder.addParam("ordertype", params.get("ordertype"));
		return builder.toString();
	}

}
