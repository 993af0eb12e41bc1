/*
 * Bridges JavaScript calls to the account and billing SDK. execute turns each action into a
 * parameter map, stores the caller's CallbackContext, and hands the map to SDKApi.doAction with
 * this object as RequestDelegate. Replies arrive later: requestFinished picks the stored context
 * by response type, and requestFailed errors whichever context was stored last. valCode is the
 * exception and completes synchronously through VerlidateCode. The map and the last-context field
 * are static, so all plugin instances share them and each new request of a kind replaces the
 * earlier one.
 */
package com.zallario.plugins.liantong;

import com.talletia.woreader.SDKApi;
import com.talletia.woreader.constant.NetConfiguration;
import com.talletia.woreader.net.RequestDelegate;
import com.talletia.woreader.net.response.GetPassRes;
import com.talletia.woreader.net.response.LoginResponse;
import com.talletia.woreader.net.response.RegisterRes;
import com.talletia.woreader.third.response.FeeOrderSMSResponse;
import com.talletia.woreader.third.response.FeeSMSCodeResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LianTongFee extends CordovaPlugin implements RequestDelegate {
	/**
	 * Pending callbacks keyed by action name, except that modifyPass and findPass share the key
	 * "pass" because both are answered by GetPassRes; a newer request under a key replaces the
	 * older one before it is answered.
	 */
	private static Map<String, CallbackContext> ccMap = new HashMap<String, CallbackContext>();
	/**
	 * Context of the most recent asynchronous request of any kind; only requestFailed reads it, so
	 * a failure goes to the latest caller whichever request failed.
	 */
	private static CallbackContext currentCallbackContext = null;

	private final static String REG_ACTION = "register";
	private final static String LOGIN_ACTION = "login";

	private final static String MODIFYPASS_ACTION = "modifyPass";
	private final static String FINDPASS_ACTION = "findPass";

	private final static String USERORDER_ACTION = "userOrder";
	private final static String SMSCODE_ACTION = "smsCode";

	private final static String VALCODE_ACTION = "valCode";

	@Override
	public boolean execute(String action, JSONArray data,
			CallbackContext callbackContext) throws JSONException {
		// Runs on every call, so the SDK host and RSP initialisation are in place before any
		// branch builds a request.
		initNet();
		// clientid：客户在沃阅读通信支付管理系统开通业务后分配给该客户的唯一标识；Key：客户 ID 对应的密钥；Keyversion：密钥版本值，便于密钥的分开管理，0~9
		SDKApi.instance().initRspSDK(Security.instance().getClientid(),
				Security.instance().getKeyversion());
		// Any exception in the branches, including a JSONException when data has fewer entries
		// than a branch reads, is reported through callbackContext.error as "exception" plus the
		// exception text.
		try {
			if (VALCODE_ACTION.equals(action)) {
				String userlabel = data.getString(0);
				VerlidateCode vc = new VerlidateCode();
				// Blocks the calling thread on a network request; the reply must be JSON with a
				// "code" member, otherwise the JSONException goes to the catch block.
				String validatecode = vc.getVerlidateCode(userlabel);
				JSONObject jo = new JSONObject(validatecode);
				String code = jo.getString("code");
				PluginResult result = new PluginResult(PluginResult.Status.OK,
						code);
				callbackContext.sendPluginResult(result);
				callbackContext.success();
				return true;
			} else if (REG_ACTION.equals(action)) {
				// The context is stored before doAction so that requestFinished or requestFailed
				// can find it when the reply arrives.
				currentCallbackContext = callbackContext;
				ccMap.put(REG_ACTION, callbackContext);
				String tel = data.getString(0);
				String pass = data.getString(1);
				// Expects data as [phone, password, validation code]; the phone fills both
				// nickname and userlabel.
				String validatecode = data.getString(2);
				HashMap<String, String> hashmap = new HashMap<String, String>();
				hashmap.put("timestamp", Security.instance().getTimestamp()); // 时间戳，例如：20120507113200
				hashmap.put("passcode", Security.instance().getPasscode()); // 特征码
				// passcode = MD5(timestamp+clientid+keyversion+key)
				hashmap.put("source", "3"); // 由沃阅读通信支付平台为其客户分配的 ID,共 2 位,沃阅读通信支付平台解决方案一般为 11,当客户只有一个 source 类型时以客户约定为准 ,1 微信公众号 2 易信公众号 3 短信访问 4 WAP 访问 5 APP 接口
				hashmap.put("opentype", "2"); // /1：做为微信、易信用户默认值为1,2：做为短信或者 WAP 用户，默认为2，客户端可以不传,3：做为微信、易信以外的第三方的默认值为3
				hashmap.put("nickname", tel); // 第三方则可以表示用户定义的昵称，传递说明： 必填 字符长度最大 20 个字符
				hashmap.put("pass", pass); // 用户设置的密码,传递说明： 可空 ,字符长度 1~100 ,需要加密，加密算法：MD5 Hex(小写)编码
				hashmap.put("useridtype", "1"); // 1：手机 ,2 ：邮箱(默认为 1)
				hashmap.put("serviceid", "1"); // 灌包的权益包 ID,由沃阅读分配 ，传递说明： 必填 数字类型,默认为1
				hashmap.put("channelid", "28000000"); // 传递说明： 必填 ,字符长度最大 20 个字符
				hashmap.put("userlabel", tel); // 用户名,对于微信、易信平台，潜行时客户传递用户 ID,交互过程中沃阅读返回，手机号、邮箱潜行时用户传递手机号或者邮箱(不含国家码等信息)先取系统分配的 ID，系统未分配则走默认 ID
				hashmap.put("validatecode", validatecode); // 随机数，验证码，用户在公众号界面随机产生,传递说明： 字符长度最大 20 个字符
				// Returns true at once; the caller is answered later from requestFinished with
				// JSON holding code and message.
				SDKApi.instance().doAction(REG_ACTION, hashmap, this);
				return true;

			} else if (LOGIN_ACTION.equals(action)) {
				currentCallbackContext = callbackContext;
				ccMap.put(LOGIN_ACTION, callbackContext);
				String tel = data.getString(0);
				// Expects data as [phone, password].
				String pass = data.getString(1);

				HashMap<String, String> hashmap = new HashMap<String, String>();
				hashmap.put("timestamp", Security.instance().getTimestamp());
				hashmap.put("passcode", Security.instance().getPasscode()); // passcode = MD5(timestamp+clientid+keyversion+key)
				hashmap.put("source", "3");
				hashmap.put("opentype", "2");
				// 1：按照用户名登陆，微信和易信查询此值，opentype=1，logintype=1 后，直接取 userid 登陆，2：传递手机号或者邮箱登陆，opentype=2，logintype=2，使用手机号 ，手机号+密码 或邮箱+密码登陆 
				hashmap.put("logintype", "2");
				hashmap.put("nickname", tel); // 用户昵称，传递说明： 必填 字符长度最大 20 个字符
				hashmap.put("pass", pass); // 登录密码, 需要加密，加密算法：MD5 Hex(小写)编码
				hashmap.put("useridtype", "1"); // 1：手机 ,2 ：邮箱(默认为 1)
				hashmap.put("userlabel", tel); // 用户标识，与 useridtype 对应，合起来决定用户身份，第三方登录或邮箱登录，则传递登录用户（邮箱）名
				hashmap.put("serviceid", "1"); // 客户订阅的权益包 ID，用于券争端的 URL 组装，由沃阅读分配，传递说明： 必填 数字类型
				hashmap.put("channelid", "28000000"); // 传递说明： 必填 字符长度最大 20 个字符
				// The LoginResponse reply is turned into JSON with userid and userid_token by
				// requestFinished.
				SDKApi.instance().doAction(LOGIN_ACTION, hashmap, this);
				return true;

			} else if (MODIFYPASS_ACTION.equals(action)) {
				currentCallbackContext = callbackContext;
				// Shares the "pass" key with findPass, so only the later of two pending requests
				// gets the GetPassRes reply.
				ccMap.put("pass", callbackContext);
				String tel = data.getString(0);
				String newpass = data.getString(1);
				// Expects [phone, new password, old password]; the new password is sent twice, as
				// newpassword and repeatpassword.
				String oldpass = data.getString(2);
				HashMap<String, String> hashmap = new HashMap<String, String>();
				hashmap.put("timestamp", Security.instance().getTimestamp()); // 时间戳，例如：20120507113200
				hashmap.put("passcode", Security.instance().getPasscode()); // 特征码
				// passcode = MD5(timestamp+clientid+keyversion+key)
				hashmap.put("source", "3"); // 由沃阅读通信支付平台为其客户分配的 ID,共 2 位,沃阅读通信支付平台解决方案一般为 11,当客户只有一个 source 类型时以客户约定为准 ,1 微信公众号 2 易信公众号 3 短信访问 4 WAP 访问 5 APP 接口
				hashmap.put("opertype", "2"); // 1 找回密码 2 修改密码 传递说明： ,必填 字符长度最大 1 个字符
				hashmap.put("useridtype", "1"); // 1 ：手机 2 ：邮箱 用户身份类型
				hashmap.put("userlabel", tel); // 手机号或者邮箱（不含国家码等信息） 对应 useridtype 的值,传递说明： 必填 字符长度最大 20 个字符
				hashmap.put("newpassword", newpass); // 新密码
				hashmap.put("repeatpassword", newpass); // 重复密码
				hashmap.put("oldpassword", oldpass); // 旧密码
				// Uses SDK action "password" with opertype 2; findPass uses the same action with
				// opertype 1.
				SDKApi.instance().doAction("password", hashmap, this);
				return true;

			} else if (FINDPASS_ACTION.equals(action)) {
				currentCallbackContext = callbackContext;
				ccMap.put("pass", callbackContext);
				// Only the phone is read; no passwords are sent when opertype is 1.
				String tel = data.getString(0);
				HashMap<String, String> hashmap = new HashMap<String, String>();
				hashmap.put("timestamp", Security.instance().getTimestamp()); // 时间戳，例如：20120507113200
				hashmap.put("passcode", Security.instance().getPasscode()); // 特征码
				// passcode = MD5(timestamp+clientid+keyversion+key)
				hashmap.put("source", "3"); // 由沃阅读通信支付平台为其客户分配的 ID,共 2 位,沃阅读通信支付平台解决方案一般为 11,当客户只有一个 source 类型时以客户约定为准 ,1 微信公众号 2 易信公众号 3 短信访问 4 WAP 访问 5 APP 接口
				hashmap.put("opertype", "1"); // 1 找回密码 2 修改密码 传递说明： ,必填 字符长度最大 1 个字符
				hashmap.put("useridtype", "1"); // 1 ：手机 2 ：邮箱 用户身份类型
				hashmap.put("userlabel", tel); // 手机号或者邮箱（不含国家码等信息） 对应 useridtype 的值,传递说明： 必填 字符长度最大 20 个字符
				SDKApi.instance().doAction("password", hashmap, this);
				return true;

			} else if (USERORDER_ACTION.equals(action)) {
				currentCallbackContext = callbackContext;
				ccMap.put(USERORDER_ACTION, callbackContext);
				String userid = data.getString(0);
				String token = data.getString(1);
				String usercode = data.getString(2);
				String smscode = data.getString(3);
				// Expects [userid, token, usercode, smscode, orderid]; userid and token come from
				// the login reply and smscode from the smsCode action.
				String orderid = data.getString(4);
				HashMap<String, String> params = new HashMap<String, String>();

				params.put("timestamp", Security.instance().getTimestamp());
				params.put("passcode", Security.instance().getPasscode()); // 特征码
				params.put("source", "11"); // 由沃阅读通信支付平台为其客户分配的 ID,共 2 位,沃阅读通信支付平台解决方案一般为 11
				params.put("userid", userid);
				params.put("token", token);
				params.put("usercode", usercode); // 用户计费号码,手机号或宽带号
				params.put("ordertype", "1"); // 1 按次包月，2 按次购买 ，订购类型,包月类请固定填写为 1
				params.put("paytype", "1"); // 1 用户支付 ,2 公益赠送 支付类型
				// Example: if getClientid() returned "C1" and the caller passed "42", orderid
				// would be "C142".
				params.put("orderid", new StringBuilder(String.valueOf(Security.instance().getClientid())).append(orderid).toString()); // 第三方订单号：clientid + 调用方传入的订单号
				params.put("paycode", "6600040800"); // 第三方支付代码，计费类型代码
				params.put("username", usercode); // 用户名,取手机号
				params.put("productdesc", ""); // 产品描述
				params.put("productid", "10309905");
				params.put("smscode", smscode);
				// Answered in requestFinished by a FeeOrderSMSResponse, whose toString is returned
				// unchanged.
				SDKApi.instance().doAction("feeorder", params, this);
				return true;

			} else if (SMSCODE_ACTION.equals(action)) {
				currentCallbackContext = callbackContext;
				ccMap.put(SMSCODE_ACTION, callbackContext);
				// Expects [usercode]; the paycode matches the one userOrder sends.
				String usercode = data.getString(0);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("timestamp", Security.instance().getTimestamp()); // 时间戳，例如：20120507113200
				params.put("passcode", Security.instance().getPasscode()); // 特征码
				params.put("source", "11");
				params.put("paycode", "6600040800");
				params.put("usercode", usercode);
				params.put("producttype", "2");
				params.put("chargeunittype", "1");
				params.put("optype", "order");
				// Answered in requestFinished by a FeeSMSCodeResponse.
				SDKApi.instance().doAction("smscode", params, this);
				return true;

			} else {
				// Unknown actions get INVALID_ACTION and an error, then still fall through to the
				// base class execute below.
				PluginResult result = new PluginResult(
						PluginResult.Status.INVALID_ACTION);
				callbackContext.sendPluginResult(result);
				callbackContext.error("invalid");
			}
		} catch (Exception e) {
			callbackContext.error("exception" + e);
		}
		// Reached only for unknown actions or after an exception, since every handled branch
		// returns true.
		return super.execute(action, data, callbackContext);
	}

	/***
	 * 初始化网络参数
	 */
	private void initNet() {
		// Writes a static SDK field, so the host changes for every SDK user in the process.
		NetConfiguration.HOST_PORT = "http://iread.wo.com.cn";
	}

	@Override
	public void requestFailed(String arg0) {
		// Nothing is reported if no asynchronous request has been made yet; the field is never
		// cleared, so later failures go to the same caller until another request replaces it.
		if (currentCallbackContext != null) {
			currentCallbackContext.error(arg0);
		}
	}

	@Override
	public void requestFinished(Object arg0) {
		// Each check below is independent; one reply type maps to one ccMap key, and the context
		// stays in the map after use.
		if (arg0 instanceof LoginResponse) {
			String userid = ((LoginResponse) arg0).getMessage().getAccountinfo()
					.getUserid();
			String userid_token = ((LoginResponse) arg0).getMessage().getToken();

			JSONObject jo = new JSONObject();
			try {
				jo.put("userid", userid);
				jo.put("userid_token", userid_token);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			CallbackContext logincc = ccMap.get(LOGIN_ACTION);
			PluginResult result = new PluginResult(PluginResult.Status.OK,
					jo.toString());
			logincc.sendPluginResult(result);
			logincc.success();
		}

		if (arg0 instanceof RegisterRes) {
			String code = ((RegisterRes) arg0).getInnercode();
			// message is the toString of whatever getMessage returns.
			String message = ((RegisterRes) arg0).getMessage().toString();

			JSONObject jo = new JSONObject();
			try {
				jo.put("code", code);
				jo.put("message", message);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			CallbackContext regcc = ccMap.get(REG_ACTION);

			PluginResult result = new PluginResult(PluginResult.Status.OK,
					jo.toString());
			regcc.sendPluginResult(result);
			regcc.success();
		}

		if (arg0 instanceof GetPassRes) {
			String code = ((GetPassRes) arg0).getInnercode();
			// Serves both modifyPass and findPass; only the inner code string is returned.
			CallbackContext passcc = ccMap.get("pass");
			PluginResult result = new PluginResult(PluginResult.Status.OK,
					code);
			passcc.sendPluginResult(result);
			passcc.success();
		}

		if (arg0 instanceof FeeOrderSMSResponse) {
			String code = ((FeeOrderSMSResponse) arg0).toString();
			CallbackContext passcc = ccMap.get(USERORDER_ACTION);
			PluginResult result = new PluginResult(PluginResult.Status.OK,
					code);
			passcc.sendPluginResult(result);
			passcc.success();
		}
		if (arg0 instanceof FeeSMSCodeResponse) {
			String code = ((FeeSMSCodeResponse) arg0).toString();
			CallbackContext passcc = ccMap.get(SMSCODE_ACTION);
			PluginResult result = new PluginResult(PluginResult.Status.OK,
					code);
			passcc.sendPluginResult(result);
			passcc.success();
		}
	}
}
