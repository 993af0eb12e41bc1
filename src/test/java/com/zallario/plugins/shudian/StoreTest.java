/*
 * Tests the store plugins end to end: before each test the app is launched on the sample data, and
 * each call goes through Launcher.exec as the page would make it. Each call returns a list of
 * strings, each a status word followed by a payload, such as OK or ERROR. answer keeps only OK
 * results and unwraps the payload into the JSON object the store sent back.
 */
package com.zallario.plugins.shudian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Launcher;
import start.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so state from one test, such as a registered number or a paid
		// order, does not carry into the next.
		Launcher.launchOnSampleData();
	}

	/** The store's answer that the plugin hands to the page. */
	private static JSONObject answer(String action, String args) throws Exception {
		String result = Launcher.exec("OrderPlugin", action, args).get(0);
		assertTrue(result, result.startsWith("OK "));
		// The payload after "OK " is a JSON string literal that wraps the store's JSON text.
		// Putting it in brackets lets JSONArray decode it, and getString(0) gives the inner text
		// to parse as an object. For example, OK "{\"paid\":false}" yields {"paid":false}.
		return new JSONObject(new JSONArray("[" + result.substring(3) + "]").getString(0));
	}

	@Test
	public void aRegisteredNumberIsFoundWithNoPaidOrder() throws Exception {
		JSONObject registered = answer("register", "[\"13800000000\",\"esb&1\"]");
		assertEquals("13800000000", registered.getString("mobileNo"));
		assertEquals("esb&1", registered.getString("esb"));
		JSONObject found = answer("search", "[\"13800000000\",\"esb&1\",\"1001\"]");
		assertTrue(found.getBoolean("registered"));
		assertEquals(0, found.getJSONArray("orders").length());
	}

	@Test
	public void anOrderIsUnpaidUntilTheStoreSaysItIsPaid() throws Exception {
		JSONObject order = answer("book", "[\"13800000000\",\"esb\",\"NO1\",\"1001\"]");
		assertEquals("1001", order.getString("bookId"));
		assertFalse(order.getBoolean("paid"));
		// The order NO2 is marked paid on the stub server before it is booked, so the second
		// booking reports paid true while NO1 stays unpaid.
		StubServer.markPaid("NO2");
		assertTrue(answer("book", "[\"13800000000\",\"esb\",\"NO2\",\"1001\"]").getBoolean("paid"));
		// A book call with only the number gives a result whose first word is JSON_EXCEPTION, not
		// OK.
		assertEquals("JSON_EXCEPTION", Launcher.exec("OrderPlugin", "book", "[\"13800000000\"]").get(0).split(" ")[0]);
	}

	@Test
	public void anEncryptedRequestThatReachesNoServerAnswersAnError() {
		assertEquals("[ERROR \"error\"]", Launcher.exec("EncryptPlugin", "request", "[\"a\",\"b\"]").toString());
	}
}
