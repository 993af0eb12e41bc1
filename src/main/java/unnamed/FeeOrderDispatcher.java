/*
 * Guards the order and cancel-order actions: it fails through the delegate, without any network
 * call, unless a smscode parameter is present. Otherwise it hands the parameters to
 * FeeQuitOrderRequest or FeeOrderRequest according to the action name.
 */
package unnamed;

import com.talletia.woreader.net.RequestDelegate;

import java.util.HashMap;

public class FeeOrderDispatcher {
	public FeeOrderDispatcher(String action, HashMap<String, String> params,
			RequestDelegate delegate) {
		dispatch(action, params, delegate);
	}
	
	
	private boolean hasSmsCode(HashMap<String, String> params) {
		// Only a missing key or a null value fails this check; an empty smscode passes.
		return null != params.get("smscode"); 
	}
	
	private void dispatch(String action,
			HashMap<String, String> params, RequestDelegate delegate) {
		if(!hasSmsCode(params)){
			delegate.requestFailed("缺失短信验证码");
			return;
		}
		if ("feequitorder".equals(action)) {
			new FeeQuitOrderRequest(params, delegate);
		}else if("feeorder".equals(action)){
			new FeeOrderRequest(params, delegate);
		}
	}
	
}
