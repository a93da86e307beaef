/*
 * Tests Twitter sharing as the engine starts it through NativeInterface's static calls, against a
 * local social server, and reads each outcome back from the engine log. Every test starts the game
 * activity, empties the "twitterPrefs" store and initializes Twitter with share id "tw-1" before
 * it shares. When no token is stored, sign-in runs in a ShareTwitterDialog. The test finds that
 * dialog's WebView, lets the server grant or refuse the request token, and passes the resulting
 * callback URL to the page's WebViewClient. result() then cuts the engine's
 * nativeGameOnShareDoneResult line down to its "success, cancelled, text" arguments.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.engine.EngineLog;
import stubs.server.SocialServer;

/** Twitter sharing as the engine calls it through NativeInterface: real twitter4j, Twitter on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ShareTwitterTest {
	/**
	 * The prefix of the engine's completion line for share id "tw-1". result() strips this prefix
	 * and the closing parenthesis to leave the three remaining arguments.
	 */
	private static final String RESULT = "nativeGameOnShareDoneResult(\"twitter\", \"tw-1\", ";

	private SocialServer server;
	private ActivityController<GameActivity> controller;
	private SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		// Obtains the loopback social server through ShareFacebookTest's helper, so both test
		// classes use the same kind of server.
		server = ShareFacebookTest.social();
		controller = GameHost.startGame(GameActivity.class);
		prefs = controller.get().getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE);
		// Emptying the token store makes every share begin signed out, unless a test writes a
		// token itself.
		prefs.edit().clear().commit();
		// The id passed here is the one RESULT matches, so results of any other share id are never
		// picked up.
		NativeInterface.twitterInit("consumer-key", "consumer-secret", "tw-1");
	}

	@After
	public void end() {
		GameHost.finish(controller);
	}

	/** What the engine got for the share: "success, cancelled, text". */
	private static String result() {
		final String[] line = new String[1];
		// The one-element array lets the lambda hand the matched line out. idleUntil keeps running
		// the looper until EngineLog.await finds the line or 20 seconds pass.
		assertTrue("no result", GameHost.idleUntil(() -> (line[0] = EngineLog.await(RESULT, 0)) != null, 20000));
		// Clearing the log stops a later call from matching this share's line a second time.
		EngineLog.clear();
		// For a line ending in "tw-1", true, false, null) this returns "true, false, null".
		return line[0].substring(RESULT.length(), line[0].length() - 1);
	}

	/** The sign-in dialog, once shown, and its page. */
	private static WebView signInPage() {
		// Checking only the latest dialog means an earlier, already closed dialog cannot satisfy
		// the wait.
		assertTrue("no sign-in dialog", GameHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareTwitterDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 20000));
		return webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/**
	 * Searches depth-first from the given view and returns the first WebView it finds, or null if
	 * the subtree has none. A view that is not a ViewGroup fails the loop condition at once.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** The user answers on Twitter's page; the page then sends the browser to the app's callback. */
	private void decide(WebView page, boolean allow) {
		// The page must have loaded the server's authenticate address. Its oauth_token is then
		// handed to the server, which records the decision and returns the app's callback URL.
		String authenticate = shadowOf(page).getLastLoadedUrl();
		assertTrue(authenticate, authenticate.startsWith(server.twitterUrl() + "/oauth/authenticate?oauth_token="));
		String callback = server.authorizeTwitter(Uri.parse(authenticate).getQueryParameter("oauth_token"), allow);
		// A true return shows that the client intercepts its own callback instead of loading it in
		// the page.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback));
	}

	private static String last(List<String> list) {
		return list.get(list.size() - 1);
	}

	@Test
	public void shareSignsInShortensTheLinkAndPostsThenReusesTheStoredToken() {
		NativeInterface.twitterShareURL("Level 1 done!", "http://example.com/level/1");
		decide(signInPage(), true);
		assertEquals("true, false, null", result());
		// The expected short link is built from the link's position in the server's list plus one.
		// For example, index 0 gives s/1, which replaces create?url= in the shortener address.
		int shortened = server.shortened().indexOf("http://example.com/level/1") + 1;
		assertEquals("Level 1 done! " + server.shortenerUrl().replace("create?url=", "s/" + shortened), last(server.tweets()));
		// A granted sign-in must persist both parts of the access token.
		assertTrue(prefs.contains("accessToken") && prefs.contains("accessTokenSecret"));

		// The dialog from the first share is kept so the test can show that the second share opens
		// no new sign-in.
		Dialog signIn = ShadowDialog.getLatestDialog();
		NativeInterface.twitterShareURL("Level 2 done!", "http://example.com/level/2");
		assertEquals("true, false, null", result());
		// Only the prefix is checked, because the short link's number depends on the server's
		// list.
		assertTrue(last(server.tweets()).startsWith("Level 2 done! " + server.shortenerUrl().replace("create?url=", "s/")));
		assertSame(signIn, ShadowDialog.getLatestDialog());
	}

	@Test
	public void logoutForgetsTheTokenAndARefusedSignInIsReportedCancelled() {
		// A token is seeded first so the test can show that logout removes both keys.
		prefs.edit().putString("accessToken", "0-at1").putString("accessTokenSecret", "0-at1secret").commit();
		NativeInterface.twitterLogout();
		assertFalse(prefs.contains("accessToken") || prefs.contains("accessTokenSecret"));

		// The tweet count is taken beforehand to prove that a refused sign-in posts nothing.
		int tweets = server.tweets().size();
		NativeInterface.twitterShareURL("Not posted", "http://example.com/no");
		decide(signInPage(), false);
		assertEquals("false, true, null", result());
		assertEquals(tweets, server.tweets().size());
	}

	@Test
	public void aRefusedPostIsReportedAndForgetsTheToken() {
		// With a token stored, the share posts at once without a dialog. The test expects a 401
		// answer, after which the token must be forgotten and no dialog must have appeared.
		prefs.edit().putString("accessToken", "0-expired").putString("accessTokenSecret", "0-expiredsecret").commit();
		NativeInterface.twitterShareURL("Refused", "http://example.com/refused");
		String result = result();
		assertTrue(result, result.startsWith("false, false, \"Failed to updateStatus: 401:"));
		assertFalse(prefs.contains("accessToken"));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aShareWithoutALinkIsPosted() {
		// With a null link the tweet is the message alone, with no trailing space or short link.
		NativeInterface.twitterShareURL("No link", null);
		decide(signInPage(), true);
		assertEquals("true, false, null", result());
		assertEquals("No link", last(server.tweets()));
	}

	@Test
	public void shorteningTheLinkLeavesTheUiThreadFree() {
		NativeInterface.twitterShareURL("First", "http://example.com/first");
		decide(signInPage(), true);
		assertEquals("true, false, null", result());
		// The share call must return in under 5 seconds while the server cannot reply, so the
		// shortening request has to run off this thread. Once the lock is released, the post
		// completes and is reported.
		long start = System.currentTimeMillis();
		synchronized (server) { // the stand-in answers nothing while this is held
			NativeInterface.twitterShareURL("Second", "http://example.com/second");
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		assertEquals("true, false, null", result());
	}
}
