/*
 * Places a fee order by POSTing a JSON body of order details and the SMS code to the ordersms
 * path. The constructor builds the path-style URL first, then the body. It hands both to an
 * AsyncRequest that parses the reply as FeeOrderSMSResponse and reports to the delegate.
 */
package unnamed;

import com.talletia.woreader.SDKApi;
import com.talletia.woreader.constant.NetConfiguration;
import com.talletia.woreader.net.RequestDelegate;
import com.talletia.woreader.third.response.FeeOrderSMSResponse;

import java.util.HashMap;

import org.json.JSONObject;

public class FeeOrderRequest {
	private String userId;
	private String source;
	private String token;
	private RequestDelegate delegate;// 回调
	private static String orderSmsPath = "openread/thirdfee/ordersms"; // 三方计费定购
	private String url; // 定购的URL
	private AsyncRequest request;
	private String passcode = "";
	private String timestamp = "";

	private String pendingSource;
	private String pendingUserCode;
	

	public FeeOrderRequest(HashMap<String, String> params,
			RequestDelegate delegate) {

		// 创建url
		url = buildUrl(params);
		request = new AsyncRequest(url, 2, "",
				FeeOrderSMSResponse.class);

		//创建body
		JSONObject jsonBody = buildBody(params);
		
		request.setBody(jsonBody);

		request.setDelegate(delegate);
		request.execute();
	}
	
	/**
	 * Every value is trimmed, so a missing key throws NullPointerException. The catch swallows it,
	 * leaving only the fields put before that key, and the request is still sent with that partial
	 * body.
	 */
	private JSONObject buildBody(HashMap<String, String> params) {
		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject.put("usercode", params.get("usercode").trim());
			jsonObject.put("orderid", params.get("orderid").trim());
			jsonObject.put("ordertype", params.get("ordertype").trim());
			jsonObject.put("paytype", params.get("paytype").trim());
			jsonObject.put("paycode", params.get("paycode").trim());
			jsonObject.put("username", params.get("username").trim());
			jsonObject.put("productdesc", params.get("productdesc").trim());
			jsonObject.put("productid", params.get("productid").trim());
			jsonObject.put("smscode", params.get("smscode").trim());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}

	/**
	 * Segments are source, usercode, timestamp, client id, key version and passcode, with no query
	 * parameters. The finished string is trimmed of leading and trailing whitespace.
	 */
	private String buildUrl(HashMap<String, String> params) {
		timestamp = params.get("timestamp");
		passcode = params.get("passcode");
		source = params.get("source");
		userId = params.get("userid");
		token = params.get("token");
		UrlBuilder builder = new UrlBuilder(NetConfiguration.getWoReaderUrl()
				+ orderSmsPath);
		builder.appendPath(source);
		builder.appendPath(params.get("usercode"));
		builder.appendPath(timestamp);
		builder.appendPath(SDKApi.instance().getClientid());
		builder.appendPath(SDKApi.instance().getKeyVersion());
		builder.appendPath(passcode);

		return builder.toString().trim();
	}
}
