/*
 * Drives the LianTongFee plugin against StubServer to check carrier account and order flows, plus
 * the Processors plugin. Each call goes through Launcher.exec; answer turns a quoted JSON reply
 * into an object. Order state lives in StubServer, so markPaid before a query changes the result
 * for that order only.
 */
package com.zallario.plugins.liantong;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;
import start.StubServer;

import com.talletia.woreader.SDKApi;
import com.talletia.woreader.net.RequestDelegate;

@RunWith(RobolectricTestRunner.class)
public class CarrierTest {

	@Before
	public void setUp() throws Exception {
		Launcher.launchOnSampleData();
	}

	/** The JSON text that the plugin hands to the page. */
	private static JSONObject answer(String action, String args) throws Exception {
		String result = Launcher.exec("LianTongFee", action, args).toString();
		// Drops the status word and the closing bracket, decodes the quoted JSON string, then
		// parses it: "[OK \"{\\\"code\\\":\\\"0000\\\"}\"]" yields {"code":"0000"}.
		return new JSONObject(new JSONArray("[" + result.substring(result.indexOf(' ') + 1, result.length() - 1) + "]").getString(0));
	}

	@Test
	public void aUserGetsACodeRegistersAndSignsIn() throws Exception {
		assertEquals("[OK \"0000\"]", Launcher.exec("LianTongFee", "valCode", "[\"13800000000\"]").toString());
		JSONObject registered = answer("register", "[\"13800000000\",\"pw\",\"1234\"]");
		assertEquals("0000", registered.getString("code"));
		assertEquals("注册成功：13800000000", registered.getString("message"));
		JSONObject login = answer("login", "[\"13800000000\",\"pw\"]");
		// User id and token are built from the phone number.
		assertEquals("user-13800000000", login.getString("userid"));
		assertEquals("token-13800000000", login.getString("userid_token"));
		assertEquals("[OK \"0000\"]", Launcher.exec("LianTongFee", "findPass", "[\"13800000000\"]").toString());
		assertEquals("[OK \"0000\"]", Launcher.exec("LianTongFee", "modifyPass", "[\"13800000000\",\"new\",\"pw\"]").toString());
	}

	@Test
	public void anOrderIsUnpaidUntilTheCarrierSaysItIsPaid() throws Exception {
		assertEquals("短信验证码已发送", answer("smsCode", "[\"13800000000\"]").getString("message"));
		assertEquals("unpaid", answer("userOrder", "[\"u\",\"t\",\"13800000000\",\"567\",\"O1\"]").getString("message"));
		// The paid mark is keyed on Security.clientid followed by the order id, so O1 stays unpaid
		// and only O2 is paid.
		StubServer.markPaid(Security.clientid + "O2");
		assertEquals("paid", answer("userOrder", "[\"u\",\"t\",\"13800000000\",\"567\",\"O2\"]").getString("message"));

		final String[] failure = new String[1];
		// Calling feeorder with no parameters must fail through requestFailed with the missing
		// code message, and the assert reads it right after doAction returns.
		SDKApi.instance().doAction("feeorder", new HashMap<String, String>(), new RequestDelegate() {
			public void requestFinished(Object result) {
			}

			public void requestFailed(String message) {
				failure[0] = message;
			}
		});
		assertEquals("缺失短信验证码", failure[0]);
	}

	@Test
	public void processorsAreCounted() {
		// The answer must equal the JVM's own processor count.
		assertEquals("[OK " + Runtime.getRuntime().availableProcessors() + "]", Launcher.exec("Processors", "any", "[]").toString());
	}
}
