/*
 * Tests the web overlay that the engine opens over a running GameActivity, which GameHost starts
 * before each test and finishes after it. Each test calls WebViewHelper.show or hide from a
 * separate thread and then drains the main looper, because that is where the overlay is built and
 * removed. The tests reach the overlay through the static CrossPromoHelper.mWebView and inspect it
 * through Robolectric shadows. That static is shared by all tests, so it is cleared both before
 * and after each one.
 */
package com.pellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The web overlay the engine opens over the game with WebViewHelper.show(url), its link routing and
 * the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewHelperTest {
	private static final String PAGE = "http://127.0.0.1/promo.html";

	private ActivityController<GameActivity> game;

	@Before
	public void setUp() {
		// Cleared before the game starts so that a view left over from another test cannot satisfy
		// the non-null check in show().
		CrossPromoHelper.mWebView = null;
		game = GameHost.startGame(GameActivity.class);
	}

	@After
	public void tearDown() {
		GameHost.finish(game);
		CrossPromoHelper.mWebView = null;
	}

	@Test
	public void theOverlayShowsThePageOverTheGameAndTheBackKeyGoesBackThenClosesIt() throws Exception {
		WebView web = show();
		// The web view sits in a container whose parent is the activity's content frame, so the
		// container is two parents up; the closing checks below expect that container to be
		// detached while the web view stays inside it.
		assertSame(game.get().findViewById(android.R.id.content), web.getParent().getParent());
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		// True means the client handled the link itself, and the last loaded URL shows that it
		// loaded the link in the same view.
		assertTrue(client(web).shouldOverrideUrlLoading(web, "http://127.0.0.1/promo2.html"));
		assertEquals("http://127.0.0.1/promo2.html", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).setCanGoBack(true);
		// With history available, back only navigates the page and leaves the overlay open.
		game.get().onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertSame(web, CrossPromoHelper.mWebView);

		shadowOf(web).setCanGoBack(false);
		// With no history left, back closes the overlay; after that,
		// CrossPromoHelper.onBackPressed answers 0.
		game.get().onBackPressed();
		assertNull(CrossPromoHelper.mWebView);
		assertNull(web.getParent().getParent());
		assertEquals(0, CrossPromoHelper.onBackPressed());
	}

	@Test
	public void storeLinksGoToTheStoreAndAppGwLinksCloseTheOverlay() throws Exception {
		WebView web = show();
		// Discards activities started earlier, so that getNextStartedActivity returns the intents
		// fired by the store links.
		shadowOf(game.get()).clearNextStartedActivities();
		for (String store : new String[] { "market://details?id=com.example.game",
				"https://play.google.com/store/apps/details?id=com.example.game" }) {
			assertTrue(client(web).shouldOverrideUrlLoading(web, store));
			Intent intent = shadowOf(game.get()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(store, intent.getDataString());
		}
		// Store links open the store through ACTION_VIEW and leave the page in the overlay
		// unchanged.
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

		client(web).shouldOverrideUrlLoading(web, "app-gw://close");
		assertNull(CrossPromoHelper.mWebView);
		assertNull(web.getParent().getParent());
	}

	@Test
	public void hideTakesTheOverlayAwayAndDoesNothingWithNoneShown() throws Exception {
		WebView web = show();
		engine(WebViewHelper::hide);
		assertNull(CrossPromoHelper.mWebView);
		assertNull(web.getParent().getParent());
		// A second hide with no overlay shown must not throw.
		engine(WebViewHelper::hide);
	}

	private static WebView show() throws InterruptedException {
		engine(() -> WebViewHelper.show(PAGE));
		assertNotNull(CrossPromoHelper.mWebView);
		return CrossPromoHelper.mWebView;
	}

	/** The engine calls show and hide from its own thread. */
	private static void engine(Runnable call) throws InterruptedException {
		// Runs the call off the main thread, as the engine does, and waits at most 10000 ms for
		// it. Idling the main looper afterwards runs whatever show or hide posted there, so the
		// assertions see the result.
		Thread engine = new Thread(call);
		engine.start();
		engine.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WebViewClient client(WebView web) {
		return shadowOf(web).getWebViewClient();
	}
}
