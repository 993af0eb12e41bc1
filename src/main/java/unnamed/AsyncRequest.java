/*
 * Runs one HTTP exchange on its own thread and reports the outcome to a RequestDelegate. Callers
 * construct it with a URL, a method and a response class, set the JSON body and the delegate, then
 * call execute. run sends the request through the shared HttpUtil and classifies the reply with
 * parseCode. It then either parses the reply into responseType and calls requestFinished, or calls
 * requestFailed with a message.
 */
package unnamed;

import com.talletia.woreader.base.WrongBean;
import com.talletia.woreader.net.RequestDelegate;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AsyncRequest implements Runnable {
	/**
	 * Shared by every request. Its getJson and postJson are synchronized, so exchanges that go
	 * through this one instance run one at a time.
	 */
	public static final HttpUtil http = new HttpUtil();

	private JSONObject body;
	private int method;
	private String userId;
	private String url;
	private Class responseType;
	private RequestDelegate delegate = null;
	private Object result = null;
	public String errorMessage;

	public Object getResult() {
		return result;
	}

	public AsyncRequest(String url, int method, String userid, Class responseType) {
		this.url = buildUrl(url);
		this.method = method;
		this.userId = userid;
		this.responseType = responseType;
	}
	private String buildUrl(String url) {
		UrlBuilder rst = new UrlBuilder(url);
		return rst.toString();
	}

	public AsyncRequest setDelegate(RequestDelegate delegate) {
		this.delegate = delegate;
		return this;
	}

	protected void notifySuccess() {
		if (delegate != null) {
			delegate.requestFinished(result);
		}
	}

	protected void notifyFailure(String message) {
		if (delegate != null) {
			delegate.requestFailed(message);
			this.errorMessage = message;
		}
	}
	public JSONObject getBody() {
		return body;
	}

	public void setBody(JSONObject body) {
		this.body = body;
	}
	
	@Override
	public void run() {
		try {
			String rel;
			// 1: GET, otherwise POST with the JSON body
			if (method == 1) {
				rel = http.getJson(url, userId);
			} else {
				// Any method value other than 1 posts, so the body must be set first or toString
				// throws. The catch below then reports the network error message.
				rel = http.postJson(url, body.toString(), userId);
			}
			// postJson returns an empty string for a non-200 status, and both helpers return null
			// after an exception, so both cases land in the network-failure branch.
			if (rel != null && !rel.equals("")) {
				int code = parseCode(rel);
				if (code == 0) {
					result = JsonParser.getInstance().parse(rel, responseType);
					notifySuccess();
				} else {
					// Every non-zero code, including 2, 3 and 4, takes this path. The reply is
					// parsed as WrongBean to get the server's message.
					notifyFailure(JsonParser.getInstance().parse(rel, WrongBean.class).getMessage());
				}
				if (result != null) {
				}
			}else{
				notifyFailure("网络异常");
			}
		} catch (Exception e) {
			e.printStackTrace();
			notifyFailure("网络异常");

		}
	}

	/**
	 * Each call starts a new thread, so the delegate callbacks run on that background thread, not
	 * on the caller's.
	 */
	public void execute() {
		new Thread(this).start();
	}

	
	// 0: success, 1: error, 2: inner code 6001, 3: code fields missing, 4: inner code 9014
	private static int parseCode(String response) {
		if (response == null) {
			return 1;
		}
		try {
			JSONTokener jsonParser = new JSONTokener(response);
			JSONObject temJs = new JSONObject(jsonParser);

			String code = "", innercode = "";
			try {
				code = temJs.get("code").toString();
				innercode = temJs.get("innercode").toString();
			} catch (Exception e) {
				return 3;
			}
			if (code.equals("0000")) {
				return 0;
			} else if (code.equals("9999") && innercode.equals("9999")) {
				return 1;
			} else if (code.equals("9999") && innercode.equals("6001")) {
				return 2;
			} else if (code.equals("9999") && innercode.equals("9014")) {
				return 4;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return 1;
	}

	
	public void setResult(Object result) {
		this.result = result;
	}
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
