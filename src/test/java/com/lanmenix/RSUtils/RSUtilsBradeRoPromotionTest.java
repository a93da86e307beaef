/*
 * Tests RSUtilsBradeRoPromotion with the cross-promotion SDK against a local ad server. The
 * service is registered with RSUtils from a separate thread, and each reported event is counted as
 * an exact RSUtilsBradeRoPromotion.nativeCallback line in the engine log. loadNextAd waits for a
 * new view from Global.getCurrentAdView() and finishes its WebView load by hand. Tests move time
 * forward by idling the main looper, which lets them observe the SDK's retry delay and its pause
 * while the app is in the background. setUp destroys any earlier SDK instance before starting the
 * server and the game.
 */
package com.lanmenix.RSUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bradero.crosspromotion.CrossPromotion;
import com.bradero.crosspromotion.Global;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialActivity;
import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialAdView;
import com.bradero.crosspromotion.implementation.gpn.HtmlAdView;
import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

import stubs.engine.EngineLog;
import stubs.server.CrossPromotionServer;
import stubs.server.LoopbackServer;

/**
 * The interstitial cross-promotion from the game activity, with RSUtilsBradeRoPromotion registered
 * and called as the engine does; each event is checked where the engine receives it.
 */
@RunWith(RobolectricTestRunner.class)
public class RSUtilsBradeRoPromotionTest {
	/**
	 * The key under which the service is registered, and removed again in tearDown.
	 */
	private static final String NAME = "BradeRoPromotion";

	private LoopbackServer loopback;
	private CrossPromotionServer server;
	private ActivityController<GameActivity> game;
	private RSUtilsBradeRoPromotion service;
	/**
	 * Remembers the previous ad view so that loadNextAd waits for a different one.
	 */
	private HtmlAdView lastAd;

	@Before
	public void setUp() throws Exception {
		CrossPromotion.destroy();
		loopback = new LoopbackServer();
		server = new CrossPromotionServer(loopback);
		// Points the SDK at this server through the system property that tearDown clears.
		server.useAsSetting();
		game = GameHost.startGame(GameActivity.class);
		service = new RSUtilsBradeRoPromotion("test-app");
		register(service);
		// Clearing the log after registration makes every event count start at zero.
		EngineLog.clear();
	}

	@After
	public void tearDown() throws Exception {
		GameHost.finish(game);
		GameHost.removeManagedService(NAME);
		CrossPromotion.destroy();
		System.clearProperty(CrossPromotionServer.URL_PROPERTY);
		loopback.stop();
	}

	@Test
	public void cacheFetchesTheAdPageLoadsItAndReportsItReceived() {
		service.Cache();
		InterstitialAdView ad = loadNextAd(1);

		assertEquals(1, count("cache"));
		assertEquals(Collections.singletonList("GET /interstitial?app_id=test-app"), server.requests());
		assertEquals(CrossPromotionServer.page(), shadowOf(ad.getWebView()).getLastLoadDataWithBaseURL().data);
		String state = shadowOf(ad.getWebView()).getLastEvaluatedJavascript();
		// After loading, the page is told that it is hidden and is given the screen size.
		assertTrue(state, state.contains("\"state\":\"hidden\"") && state.contains("\"screenSize\":{"));
	}

	@Test
	public void aFailedRequestIsReportedAndRequestedAgainOnlyAfterTheRetryDelay() {
		server.setFill(false);
		service.Cache();
		awaitCount("fail", 1);
		// RSUtils caches again at once; the SDK keeps its retry delay.
		awaitCount("cache", 2);
		settle();
		// Half a second after RSUtils caches again, the SDK has still sent only one request; the
		// second request must come within 31 simulated seconds.
		assertEquals(1, server.requests().size());
		assertNull(Global.getCurrentAdView());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(GameHost.idleUntil(() -> server.requests().size() == 2, 15000));
	}

	@Test
	public void presentShowsTheAdInTheInterstitialActivityAndTellsThePage() {
		service.Cache();
		InterstitialAdView ad = loadNextAd(1);
		ActivityController<InterstitialActivity> shown = present();

		assertEquals(1, count("present"));
		awaitCount("open", 1);
		ViewGroup content = shown.get().findViewById(android.R.id.content);
		// The interstitial activity shows the same ad view as the first child of its content.
		assertSame(ad, content.getChildAt(0));
		assertTrue(shadowOf(ad.getWebView()).getLastEvaluatedJavascript().contains("\"state\":\"presented\""));
		shown.pause().stop().destroy();
	}

	@Test
	public void closeFromThePageOrTheBackKeyEndsTheActivityReportsCloseAndRequestsTheNextAd() {
		service.Cache();
		InterstitialAdView ad = loadNextAd(1);
		ActivityController<InterstitialActivity> shown = present();
		((HtmlAdView.Bridge) shadowOf(ad.getWebView()).getJavascriptInterface("CrossPromoBridge"))
				.execute("close", "7", "{}");
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(shown.get().isFinishing());
		awaitCount("close", 1);
		assertEquals("window.crosspromo.onCommandResult(\"7\",\"finish\")",
				shadowOf(ad.getWebView()).getLastEvaluatedJavascript());
		shown.pause().stop().destroy();

		// After a close, the SDK requests and loads the next ad on its own.
		loadNextAd(2);
		assertEquals(2, server.requests().size());
		shown = present();
		// The back key ends the activity in the same way as a close from the page.
		shown.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(shown.get().isFinishing());
		awaitCount("close", 2);
		shown.pause().stop().destroy();
		assertTrue(GameHost.idleUntil(() -> server.requests().size() == 3, 15000));
	}

	@Test
	public void requestsWaitWhileTheAppIsInTheBackgroundAndGoOnWhenItReturns() {
		server.setFill(false);
		service.Cache();
		awaitCount("fail", 1);
		// Each change of importance is given 1.1 seconds of looper time before the longer wait. In
		// the background, 61 simulated seconds bring no new request, but after the return to the
		// foreground 31 seconds are enough.
		setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		settle();
		assertEquals(1, server.requests().size());

		setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(GameHost.idleUntil(() -> server.requests().size() == 2, 15000));
	}

	@Test
	public void presentWithoutAReceivedAdOpensNothing() {
		// Present is reported even with no ad received, but nothing opens and no
		// InterstitialActivity is started.
		service.Present();
		awaitCount("present", 1);
		settle();
		assertEquals(0, count("open"));
		Intent next = shadowOf(game.get()).getNextStartedActivity();
		assertTrue(next == null || !InterstitialActivity.class.getName().equals(next.getComponent().getClassName()));
	}

	/** The engine registers the service from its own thread while the game activity runs. */
	private static void register(final IRSUtilsManagedService service) throws InterruptedException {
		// The thread calls addManagedService. The main looper is idled only while that thread
		// waits, and the thread gets 20 seconds to finish.
		Thread engine = new Thread(() -> RSUtils.instance().addManagedService(NAME, service));
		engine.start();
		long end = System.currentTimeMillis() + 20000;
		while (engine.isAlive() && System.currentTimeMillis() < end) {
			// addManagedService posts the start to the UI thread and then waits for it
			if (engine.getState() == Thread.State.WAITING)
				shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse("addManagedService did not return", engine.isAlive());
	}

	/** Waits for the next ad view and lets its WebView finish loading the page, as the WebView would. */
	private InterstitialAdView loadNextAd(int receives) {
		assertTrue(GameHost.idleUntil(() -> Global.getCurrentAdView() != null && Global.getCurrentAdView() != lastAd, 15000));
		InterstitialAdView ad = Global.getCurrentAdView();
		lastAd = ad;
		WebView web = ad.getWebView();
		// The base URL from the last loadDataWithBaseURL call is passed as the URL that finished
		// loading.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		awaitCount("receive", receives);
		return ad;
	}

	private ActivityController<InterstitialActivity> present() {
		// Clearing earlier starts ensures that the intent read below comes from this Present call.
		shadowOf(game.get()).clearNextStartedActivities();
		service.Present();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(game.get()).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
	}

	private static void setImportance(int importance) {
		Application app = RuntimeEnvironment.getApplication();
		// The process record carries this app's package and pid, so the given importance applies
		// to the running app.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), android.os.Process.myPid(), null);
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
	}

	/**
	 * For example, line("close") gives RSUtilsBradeRoPromotion.nativeCallback("close").
	 */
	private static String line(String event) {
		return "RSUtilsBradeRoPromotion.nativeCallback(\"" + event + "\")";
	}

	private static int count(String event) {
		// Counts exact matching lines, so each repeat of an event is counted.
		return Collections.frequency(EngineLog.lines(), line(event));
	}

	private static void awaitCount(final String event, final int n) {
		assertTrue("no " + n + "x " + event + " in " + EngineLog.lines(),
				GameHost.idleUntil(() -> count(event) >= n, 15000));
	}

	/** Gives worker threads (event threads, HTTP) time to show anything they were not meant to do. */
	private static void settle() {
		// Waits 500 ms of wall time while idling the looper, and ignores idleUntil's result.
		long end = System.currentTimeMillis() + 500;
		GameHost.idleUntil(() -> System.currentTimeMillis() > end, 2000);
	}
}
