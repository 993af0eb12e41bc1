/*
 * Cancels a fee order by POSTing the usercode, the order and payment fields and the SMS code as
 * JSON to the quitordersms path. The constructor builds the URL, builds the body, attaches the
 * delegate and starts an AsyncRequest. That request parses the reply as FeeQuitOrderSMSResponse.
 */
package unnamed;

import com.talletia.woreader.SDKApi;
import com.talletia.woreader.constant.NetConfiguration;
import com.talletia.woreader.net.RequestDelegate;
import com.talletia.woreader.third.response.FeeQuitOrderSMSResponse;

import java.util.HashMap;

import org.json.JSONObject;

public class FeeQuitOrderRequest {
	private String userId;
	private String source;
	private String token;
	private RequestDelegate delegate;// 回调
	private static String quitOrderSmsPath = "openread/thirdfee/quitordersms"; // 三方计费取消定购
	private String url; // 取消订购的URL
	private AsyncRequest request;
	private String passcode = "";
	private String timestamp = "";

	private String pendingSource;
	private String pendingUserCode;
	

	public FeeQuitOrderRequest(HashMap<String, String> params,
			RequestDelegate delegate) {

		// 创建url
		url = buildUrl(params);
		request = new AsyncRequest(url, 2, "",
				FeeQuitOrderSMSResponse.class);

		//创建body
		JSONObject jsonBody = buildBody(params);
		
		request.setBody(jsonBody);

		request.setDelegate(delegate);
		request.execute();
	}
	
	/**
	 * Values are put untrimmed. A missing key yields null, which org.json's put treats as removing
	 * the mapping rather than throwing, so absent fields are simply left out of the body.
	 */
	private JSONObject buildBody(HashMap<String, String> params) {
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("usercode", params.get("usercode"));
			jsonObject.put("orderid", params.get("orderid"));
			jsonObject.put("ordertype", params.get("ordertype"));
			jsonObject.put("paytype", params.get("paytype"));
			jsonObject.put("paycode", params.get("paycode"));
			jsonObject.put("smscode", params.get("smscode"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}

	/**
	 * Segments are source, usercode, timestamp, client id, key version and passcode. Unlike the
	 * order request, the result is not trimmed.
	 */
	private String buildUrl(HashMap<String, String> params) {
		timestamp = params.get("timestamp");
		passcode = params.get("passcode");
		source = params.get("source");
		userId = params.get("userid");
		token = params.get("token");
		UrlBuilder builder = new UrlBuilder(NetConfiguration.getWoReaderUrl()
				+ quitOrderSmsPath);
		builder.appendPath(source);
		builder.appendPath(params.get("usercode"));
		builder.appendPath(timestamp);
		builder.appendPath(SDKApi.instance().getClientid());
		builder.appendPath(SDKApi.instance().getKeyVersion());
		builder.appendPath(passcode);

		return builder.toString();
	}
}
