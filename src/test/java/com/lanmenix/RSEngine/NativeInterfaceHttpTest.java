/*
 * Sends the engine's data and file HTTP requests through NativeInterface to a LoopbackServer
 * started for each test, and checks the nativeHttpRequestHandler line each request produces. The
 * root handler records every request as its method, path, X-A and X-B header lists and body. It
 * answers 500 for /missing, 404 for DELETE and 200 otherwise, always with an X-Reply header.
 * Handler lines read as (success, id, status, file path, body, headers), and in these tests
 * success is true only with status 200.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.*;

import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.LoopbackServer;

/** The engine's HTTP requests against a loopback server, answered with nativeHttpRequestHandler. */
@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceHttpTest {
	private ActivityController<GameActivity> controller;
	private LoopbackServer server;
	/**
	 * Requests are recorded on the server's threads, so additions synchronize on the list.
	 */
	private final List<String> received = new ArrayList<String>();

	@Before
	public void start() throws IOException {
		controller = EngineCalls.startGame();
		server = new LoopbackServer();
		server.handle("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String method = exchange.getRequestMethod();
				String path = exchange.getRequestURI().getPath();
				synchronized (received) {
					// An absent header gives a null list, which is why a request without headers
					// is recorded as nullnull.
					received.add(method + " " + path + " " + exchange.getRequestHeaders().get("X-A") + exchange.getRequestHeaders().get("X-B")
							+ " " + new String(LoopbackServer.body(exchange), StandardCharsets.UTF_8));
				}
				exchange.getResponseHeaders().set("X-Reply", "yes");
				int status = path.equals("/missing") ? 500 : method.equals("DELETE") ? 404 : 200;
				LoopbackServer.reply(exchange, status, null, (status == 200 ? "got " + method : "gone").getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	@After
	public void end() {
		server.stop();
		GameHost.finish(controller);
	}

	@Test
	public void postWithHeadersAndBodyAndDeleteAreAnswered() {
		// Headers go as one CRLF-separated string. The space after a colon is dropped, so the
		// server sees [1] and [two].
		NativeInterface.performHttpDataRequest("POST", server.url() + "/items", "X-A: 1\r\nX-B:two", "ping".getBytes(), "r1");
		String post = EngineCalls.line("nativeHttpRequestHandler(true, \"r1\", 200, null, \"got POST\", ");
		// The reply header is matched as X-reply, the form in which its name reaches the engine.
		assertTrue(post, post.contains("X-reply:yes"));
		NativeInterface.performHttpDataRequest("DELETE", server.url() + "/items/7", null, null, "r2");
		// A 404 still carries its body "gone", but success is false.
		String delete = EngineCalls.line("nativeHttpRequestHandler(false, \"r2\", 404, null, \"gone\", ");
		assertTrue(delete, delete.contains("X-reply:yes"));
		assertEquals("[POST /items [1][two] ping, DELETE /items/7 nullnull ]", received.toString());
	}

	@Test
	public void aFileRequestStoresTheBodyInTheTempPathOrReportsTheStatus() throws IOException {
		NativeInterface.performHttpFileRequest("GET", server.url() + "/level.dat", "f1");
		String line = EngineCalls.line("nativeHttpRequestHandler(true, \"f1\", 200, \"");
		// The stored file's path is the fourth argument. Body and headers are null for file
		// requests.
		Matcher path = Pattern.compile("\"f1\", 200, \"([^\"]+)\", null, null\\)").matcher(line);
		assertTrue(line, path.find());
		File file = new File(path.group(1));
		assertEquals(NativeInterface.GetTempPath(), file.getParent());
		assertEquals("got GET", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		NativeInterface.performHttpFileRequest("GET", server.url() + "/missing", "f2");
		// A failed file request reports only its status, with no path.
		assertEquals("nativeHttpRequestHandler(false, \"f2\", 500, null, null, null)", EngineCalls.line("nativeHttpRequestHandler(false, \"f2\""));
	}

	@Test
	public void aRequestToAServerThatIsDownFailsWithCodeZero() throws IOException {
		// Binding port 0 picks a free loopback port. Closing the socket leaves nothing listening
		// there, so the request cannot connect.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		int port = socket.getLocalPort();
		socket.close();
		NativeInterface.performHttpDataRequest("GET", "http://127.0.0.1:" + port + "/", null, null, "r3");
		assertEquals("nativeHttpRequestHandler(false, \"r3\", 0, null, null, null)", EngineCalls.line("nativeHttpRequestHandler(false, \"r3\""));
	}

	@Test
	public void aReplyWithoutBodyIsReportedWithItsStatus() {
		// The 204 has an empty body. Success stays false because the status is not 200, and the
		// file request reports no path.
		server.handle("/empty", exchange -> LoopbackServer.reply(exchange, 204, null, new byte[0]));
		NativeInterface.performHttpDataRequest("DELETE", server.url() + "/empty", null, null, "r4");
		assertNotNull(EngineCalls.line("nativeHttpRequestHandler(false, \"r4\", 204, null, "));
		NativeInterface.performHttpFileRequest("DELETE", server.url() + "/empty", "f3");
		assertEquals("nativeHttpRequestHandler(false, \"f3\", 204, null, null, null)", EngineCalls.line("nativeHttpRequestHandler(false, \"f3\""));
	}

	@Test
	public void aHeaderValueKeepsItsColons() {
		// The value contains colons, and only the first colon on the line separates the name from
		// the value.
		NativeInterface.performHttpDataRequest("GET", server.url() + "/h", "X-A: http://a:1/", null, "r5");
		assertNotNull(EngineCalls.line("nativeHttpRequestHandler(true, \"r5\""));
		assertEquals("[GET /h [http://a:1/]null ]", received.toString());
	}

	@Test
	public void aBodyCutShortAfter200FailsWithCodeZero() {
		server.handle("/cut", exchange -> {
			// The reply announces 100 bytes but sends 4 and closes. The failed read replaces the
			// 200 with code 0.
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write("part".getBytes());
			exchange.close();
		});
		NativeInterface.performHttpDataRequest("GET", server.url() + "/cut", null, null, "r6");
		assertEquals("nativeHttpRequestHandler(false, \"r6\", 0, null, null, null)", EngineCalls.line("nativeHttpRequestHandler("));
	}
}
