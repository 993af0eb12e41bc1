/*
 * Either retrieves or changes a user's password, chosen by the opertype parameter, using a POST
 * with a JSON body. The body carries the user label and, for a change, the old, new and repeated
 * passwords. Both branches build their URL from the same segments, and the reply is parsed as
 * GetPassRes in either case.
 */
package unnamed;

import com.talletia.woreader.SDKApi;
import com.talletia.woreader.constant.NetConfiguration;
import com.talletia.woreader.net.RequestDelegate;
import com.talletia.woreader.net.response.GetPassRes;

import java.util.HashMap;

import org.json.JSONObject;

public class PasswordRequest {
	
	/**
	 * Stays empty here, so the request goes out with an empty userid header.
	 */
	private String userId = "";
	private static String getPassPath="openread/user/getpass/";
	private static String modifyPassPath="openread/user/modifypass/";
	private AsyncRequest request;
	private String operType = "";

	public PasswordRequest(HashMap<String, String> params, RequestDelegate delegate){
		
		String url = "";
		JSONObject jsonObject = new JSONObject();
		
		operType = params.get("opertype");
		// opertype is required: a missing value throws NullPointerException in the constructor
		// before any request starts. Any value other than "1" selects a password change.
		if(operType.equals("1")){//获取密码
			url = buildGetPassUrl(params);
			try{
				jsonObject.put("userlabel", params.get("userlabel"));
				jsonObject.put("useridtype", params.get("useridtype"));
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{//修改密码
			url = buildModifyPassUrl(params);
			try{
				jsonObject.put("userlabel", params.get("userlabel"));
				jsonObject.put("useridtype", params.get("useridtype"));
				jsonObject.put("newpassword", params.get("newpassword"));
				jsonObject.put("repeatpassword", params.get("repeatpassword"));
				jsonObject.put("oldpassword", params.get("oldpassword"));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		request = new AsyncRequest(url,2,userId,GetPassRes.class);
		request.setBody(jsonObject);
		request.setDelegate(delegate);
		request.execute();
	}
	/**
	 * The two URL builders differ only in their path. Both use the segments source, timestamp,
	 * client id, key version and passcode.
	 */
	private String buildGetPassUrl(HashMap<String, String> params) {
		UrlBuilder builder = new UrlBuilder(NetConfiguration.getWoReaderUrl()+getPassPath);
		builder.appendPath(params.get("source"));
		builder.appendPath(params.get("timestamp"));
		builder.appendPath(SDKApi.instance().getClientid());
		builder.appendPath(SDKApi.instance().getKeyVersion());
		builder.appendPath(params.get("passcode"));
		return builder.toString();
	}
	private String buildModifyPassUrl(HashMap<String, String> params) {
		UrlBuilder builder = new UrlBuilder(NetConfiguration.getWoReaderUrl()+modifyPassPath);
		builder.appendPath(params.get("source"));
		builder.appendPath(params.get("timestamp"));
		builder.appendPath(SDKApi.instance().getClientid());
		builder.appendPath(SDKApi.instance().getKeyVersion());
		builder.appendPath(params.get("passcode"));
		return builder.toString();
	}

}
