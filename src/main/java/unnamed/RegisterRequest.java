/*
 * Registers a user by POSTing profile and credential fields as JSON to the register path. The URL
 * holds the open type, timestamp, client id, key version and passcode. The reply is parsed as
 * RegisterRes and passed to the delegate.
 */
package unnamed;

import com.talletia.woreader.SDKApi;
import com.talletia.woreader.constant.NetConfiguration;
import com.talletia.woreader.net.RequestDelegate;
import com.talletia.woreader.net.response.RegisterRes;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterRequest {
	
	private static String registerPath="openread/user/register/";
	private AsyncRequest request;
	private String userId = "";

	public RegisterRequest(HashMap<String, String> params, RequestDelegate delegate){

		// opentype is required, because buildRegisterUrl calls equals on it. A missing value
		// throws before any thread starts.
		String url = buildRegisterUrl(params);
		
		request = new AsyncRequest(url,2,userId,RegisterRes.class);
		JSONObject jsonObject = new JSONObject();
		
		try{
			jsonObject.put("userlabel", params.get("userlabel"));
			jsonObject.put("useridtype", params.get("useridtype"));
			// ua and isiphone are always sent as the literal string 1, whatever the input.
			jsonObject.put("ua", "1");
			jsonObject.put("nickname", params.get("nickname"));
			jsonObject.put("channelid", params.get("channelid"));
			jsonObject.put("serviceid", params.get("serviceid"));
			jsonObject.put("pass", params.get("pass"));
			jsonObject.put("isiphone", "1");
			jsonObject.put("validatecode", params.get("validatecode"));
		}catch(Exception e){
			e.printStackTrace();
		}
		
		request.setBody(jsonObject);
		request.setDelegate(delegate);
		request.execute();
	}
	
	
	private String buildRegisterUrl(HashMap<String, String> params) {
		// An opentype of 2 also sets static fields on HttpUtil, shared by all requests. They are
		// set before the request runs, and nothing here clears them.
		if(params.get("opentype").equals("2")){
			HttpUtil.registering = true;
			HttpUtil.registerNickname = params.get("nickname");
		}
		UrlBuilder builder = new UrlBuilder(NetConfiguration.getWoReaderUrl()+registerPath);
		builder.appendPath(params.get("source"));
		builder.appendPath(params.get("opentype"));
		builder.appendPath(params.get("timestamp"));
		builder.appendPath(SDKApi.instance().getClientid());
		builder.appendPath(SDKApi.instance().getKeyVersion());
		builder.appendPath(params.get("passcode"));
		return builder.toString();
	}

}
