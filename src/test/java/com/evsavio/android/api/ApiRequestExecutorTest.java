/*
 * Sends POST API requests synchronously through SyncApiRequestExecutor to a local test server and
 * checks which callbacks run. Error statuses must reach the exception handler with the server's
 * message, an unparsable body must reach the JSON handler as null, and the completion runnable
 * must run after every request. The server's forced error and raw reply outlive each test and are
 * reset in setUp. submit clears the per-request fields, so each assertion sees only its own
 * request. One further test checks UriUtils.encode with a null and a number value in a bundle.
 */
package com.evsavio.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.evsavio.android.net.UriUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.server.EvsaVioServer;
import stubs.server.LoopbackServer;

/** The API client's error paths, against the loopback API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestExecutorTest {
	/**
	 * A single server serves the whole class: it starts before the first test and stops after the
	 * last.
	 */
	private static LoopbackServer loopback;
	private static EvsaVioServer server;
	private IOException failure;
	private boolean handled;
	private JSONObject json;
	/**
	 * completed is never reset inside a test, so it counts every request the test sends; JUnit
	 * makes a new instance per test, so each test starts it at 0.
	 */
	private int completed;

	@BeforeClass
	public static void startServer() throws Exception {
		loopback = new LoopbackServer();
		server = new EvsaVioServer(loopback);
	}

	@AfterClass
	public static void stopServer() {
		loopback.stop();
	}

	@Before
	public void setUp() {
		server.setError(0, null);
		server.setRawReply(null);
	}

	private void submit(final String appId, final String url, final boolean withParams) {
		failure = null;
		handled = false;
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		// With params, addParams fills in the anonymous set; without them only the SDK version is
		// sent, so the device parameter is missing and the server answers 400.
		if (withParams)
			ApiRequestExecutor.addParams(RuntimeEnvironment.getApplication(), params, ApiRequestExecutor.ANONYMOUS_PARAMS, null, false);
		else
			params.add(new BasicNameValuePair("sdk_version", "6.0.6"));
		// The fields are read right after submit returns, so every callback must have run by then.
		new SyncApiRequestExecutor(true).submitAPIRequest(new ApiRequestExecutor.RequestBuilder() {
			public org.apache.http.client.methods.HttpUriRequest buildRequest() {
				return ApiRequestExecutor.constructAPIRequest(ApiRequestExecutor.RequestMethod.POST, appId, url, params);
			}
		}, new JsonResponseHandler() {
			public void handleResponse(JSONObject response) {
				handled = true;
				json = response;
			}
		}, new ExceptionHandler() {
			public void handleException(IOException e) {
				failure = e;
			}
		}, new Runnable() {
			public void run() {
				completed++;
			}
		});
	}

	@Test
	public void errorStatusesReachTheExceptionHandlerWithTheServerMessage() {
		String launch = server.baseUrl() + "/launch";
		// A null app id makes the server answer 401.
		submit(null, launch, true);
		assertTrue(failure.getMessage(), failure.getMessage().endsWith("FAILED WITH STATUS: 401 (MISSING APP ID). SERVER MESSAGE: missing app id"));
		submit("APP123", launch, false);
		assertTrue(failure.getMessage(), failure.getMessage().endsWith("FAILED WITH STATUS: 400 (MISSING REQUIRED PARAM). SERVER MESSAGE: missing required param: device"));
		server.setError(500, "boom");
		submit("APP123", launch, true);
		assertTrue(failure.getMessage(), failure.getMessage().endsWith("FAILED WITH STATUS: 500. SERVER MESSAGE: boom"));
		assertFalse(handled);
		// The completion runnable ran once for each of the three failed requests.
		assertEquals(3, completed);
	}

	@Test
	public void invalidJsonIsHandledAsNoBody() {
		server.setRawReply("{\"balance\": ");
		// json starts out non-null, so the assertNull below proves the handler really received
		// null.
		json = new JSONObject();
		submit("APP123", server.baseUrl() + "/rewards", true);
		assertNull(failure);
		assertTrue(handled);
		assertNull(json);
	}

	// the query helper: a null or non-text value in a bundle is encoded too
	@Test
	public void aBundleWithANullOrNumberValueIsEncoded() {
		Bundle bundle = new Bundle();
		bundle.putString("a", null);
		bundle.putInt("b", 2);
		String query = UriUtils.encode(bundle);
		// A bundle's key order is not fixed, so both orders are accepted.
		assertTrue(query, query.equals("a=&b=2") || query.equals("b=2&a="));
	}
}
