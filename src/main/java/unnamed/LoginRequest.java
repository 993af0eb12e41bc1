/*
 * Logs a user in with a single GET whose path carries the credentials and the signature fields.
 * The parsed LoginResponse is reported through the delegate.
 */
package unnamed;

import com.talletia.woreader.SDKApi;
import com.talletia.woreader.constant.NetConfiguration;
import com.talletia.woreader.net.RequestDelegate;
import com.talletia.woreader.net.response.LoginResponse;

import java.util.HashMap;

public class LoginRequest {
	
	private String userId = "";
	private static String loginPath="openread/user/login/";
	private AsyncRequest request;

	public LoginRequest(HashMap<String, String> params, RequestDelegate delegate){
		String url= "";

		// The URL must be built first, because buildLoginUrl also sets userId, which AsyncRequest
		// then sends in the userid header. Without a userid parameter that header is empty.
		url = buildLoginUrl(params);
		
		request = new AsyncRequest(url,1,userId,LoginResponse.class);
		request.setDelegate(delegate);
		request.execute();
	}
	
	
	private String buildLoginUrl(HashMap<String, String> params) {
		userId = params.get("userid") == null ? "" : params.get("userid");
		UrlBuilder builder = new UrlBuilder(NetConfiguration.getWoReaderUrl()+loginPath);
		builder.appendPath(params.get("source"));
		builder.appendPath(params.get("userlabel"));
		builder.appendPath(params.get("useridtype"));
		builder.appendPath(params.get("logintype"));
		builder.appendPath(params.get("pass"));
		builder.appendPath(params.get("timestamp"));
		builder.appendPath(SDKApi.instance().getClientid());
		builder.appendPath(SDKApi.instance().getKeyVersion());
		builder.appendPath(params.get("passcode"));
		// ua, networktype and imei are always sent as the literal 1; only channelid comes from the
		// caller.
		builder.addParam("ua", "1");
		builder.addParam("networktype", "1");
		builder.addParam("channelid", params.get("channelid"));
		builder.addParam("imei", "1");
		return builder.toString();
	}

}
