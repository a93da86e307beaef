/*
 * Calls OfferwallManager's static native* entry points as the engine does. It checks the requests
 * a FyberServer on a LoopbackServer receives, the ad activities started for result, and the
 * OfferwallManager lines in EngineLog. Requests run on threads named fyber-request and post their
 * results to the main looper, so every step that sends requests is followed by awaitRequests.
 * setUp points the manager at the server through a system property before the game starts, then
 * clears launch-time starts and log lines. tearDown cancels the poll timer and drains requests
 * before the game and the server go.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fyber.ads.AdActivity;
import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.engine.EngineLog;
import stubs.server.FyberServer;
import stubs.server.LoopbackServer;

/** The offerwall and rewarded video, called as the engine calls OfferwallManager's native* entry points. */
@RunWith(RobolectricTestRunner.class)
public class OfferwallManagerTest {
	private LoopbackServer loopback;
	private FyberServer fyber;
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void setUp() throws Exception {
		loopback = new LoopbackServer();
		fyber = new FyberServer(loopback);
		System.setProperty(FyberServer.URL_PROPERTY, fyber.url());
		controller = GameHost.startGame(GameActivity.class);
		activity = controller.get();
		// Drains the activities started during launch, so later checks see only the test's own.
		startedForResult();
		EngineLog.clear();
	}

	@After
	public void tearDown() throws Exception {
		// The timer is cancelled first so no poll starts while requests drain and the game
		// finishes.
		activity.getOfferwallManager().mTimer.cancel();
		awaitRequests();
		GameHost.finish(controller);
		System.clearProperty(FyberServer.URL_PROPERTY);
		loopback.stop();
	}

	/** nativeInit as the engine calls it; its 5 s / 60 s poll (a real-time Timer) is cancelled so that it can't run amid a test. */
	private void init() {
		OfferwallManager.nativeInit("app-1", "tok-1");
		// Init completes asynchronously, and is_init becomes 1 once it has.
		assertTrue(GameHost.idleUntil(() -> activity.getOfferwallManager().is_init == 1, 10000));
		activity.getOfferwallManager().mTimer.cancel();
	}

	/** Waits until the Fyber stand-in's requests have ended, then runs the callbacks they posted. */
	private static void awaitRequests() throws InterruptedException {
		// Each request thread is joined for at most 20 s, and a thread that has already ended
		// returns at once.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("fyber-request"))
				thread.join(20000);
		// Callbacks the requests posted to the main looper run only after the threads have ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void checkReward() throws InterruptedException {
		OfferwallManager.nativeCheckReward();
		awaitRequests();
	}

	private List<IntentForResult> startedForResult() {
		List<IntentForResult> started = new ArrayList<IntentForResult>();
		IntentForResult next;
		// Each call takes the next start off the queue, so this both lists the starts and consumes
		// them.
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null)
			started.add(next);
		return started;
	}

	private static List<String> offerwallLines() {
		List<String> lines = new ArrayList<String>();
		for (String line : EngineLog.lines())
			if (line.startsWith("OfferwallManager."))
				lines.add(line);
		return lines;
	}

	@Test
	public void initStartsFyberWithTheEnginesAppIdAndToken() throws Exception {
		init();
		checkReward();
		// The reward check's video request carries the app id and token given to nativeInit.
		assertTrue(fyber.requests().toString(), fyber.requests().contains("/fyber/video?appid=app-1&token=tok-1"));
	}

	@Test
	public void rewardCheckReportsTheCoinsToTheEngine() throws Exception {
		init();
		fyber.awardCoins(25);
		checkReward();
		// The 25 coins awarded arrive as the second argument.
		assertEquals(Arrays.asList("OfferwallManager.nativeOnReceiveReward(30, 25)"), offerwallLines());
	}

	@Test
	public void videoIsAvailableOnceACheckCachedOne() throws Exception {
		init();
		assertEquals(0f, OfferwallManager.nativeIsHasVideo(0), 0f);
		checkReward();
		// The check cached a video, so one is now available, while the available reward stays 0.
		assertEquals(1f, OfferwallManager.nativeIsHasVideo(0), 0f);
		assertEquals(1f, OfferwallManager.nativeIsHasOfferwall(0), 0f);
		assertEquals(0f, OfferwallManager.nativeGetAvailableReward(0), 0f);
	}

	@Test
	public void offerwallShowsAndItsCloseAndRewardReachTheEngine() throws Exception {
		init();
		OfferwallManager.nativeDoShowOfferwall(0);
		awaitRequests();
		List<IntentForResult> started = startedForResult();
		assertEquals(1, started.size());
		IntentForResult wall = started.get(0);
		assertEquals(OfferwallManager.OFFERWALL_REQUEST_CODE, wall.requestCode);
		assertEquals(AdActivity.class.getName(), wall.intent.getComponent().getClassName());
		// The offerwall is shown through the ad activity in OFFER_WALL format, with the manager's
		// request code.
		assertEquals("OFFER_WALL", wall.intent.getStringExtra(AdActivity.EXTRA_FORMAT));

		fyber.awardCoins(40);
		// A result for that request reports the close and then a reward check, which reports the
		// 40 coins.
		shadowOf(activity).receiveResult(wall.intent, Activity.RESULT_OK, null);
		awaitRequests();
		assertEquals(Arrays.asList("OfferwallManager.nativeOnVideoClosed(true)",
				"OfferwallManager.nativeOnReceiveReward(30, 40)"), offerwallLines());
	}

	@Test
	public void cachedVideoShowsAndPollingResumesWhenItCloses() throws Exception {
		init();
		checkReward();
		OfferwallManager.nativeDoShowVideo(0);
		awaitRequests();
		// Showing uses up the cached video and stops polling until the ad closes.
		assertEquals(0f, OfferwallManager.nativeIsHasVideo(0), 0f);
		assertFalse(activity.getOfferwallManager().is_can_check);
		assertEquals(Arrays.asList("OfferwallManager.nativeOnVideoOpened()"), offerwallLines());
		// Only the cached ad is started, with the code whose close is reported.
		List<IntentForResult> started = startedForResult();
		assertEquals(1, started.size());
		IntentForResult cached = started.get(0);
		assertEquals(OfferwallManager.OFFERWALL_REQUEST_CODE, cached.requestCode);
		assertEquals("video-1", cached.intent.getStringExtra(AdActivity.EXTRA_AD_ID));

		// Even a cancelled result reports nativeOnVideoClosed(true) and allows polling again.
		shadowOf(activity).receiveResult(cached.intent, Activity.RESULT_CANCELED, null);
		awaitRequests();
		assertEquals("OfferwallManager.nativeOnVideoClosed(true)", offerwallLines().get(1));
		assertTrue(activity.getOfferwallManager().is_can_check);
	}

	@Test
	public void noAdAvailableDropsTheCachedVideoAndShowsNoOfferwall() throws Exception {
		init();
		checkReward();
		assertEquals(1f, OfferwallManager.nativeIsHasVideo(0), 0f);
		// With neither kind available, the next check drops the cached video, and the offerwall
		// request starts nothing.
		fyber.setVideoAvailable(false);
		fyber.setOfferwallAvailable(false);
		checkReward();
		assertEquals(0f, OfferwallManager.nativeIsHasVideo(0), 0f);
		OfferwallManager.nativeDoShowOfferwall(0);
		awaitRequests();
		assertTrue(fyber.requests().contains("/fyber/offerwall?appid=app-1&token=tok-1"));
		assertEquals(Collections.emptyList(), startedForResult());
		assertEquals(Collections.emptyList(), offerwallLines());
	}

	@Test
	public void failedRequestsDropTheCachedVideoAndReportNothing() throws Exception {
		init();
		checkReward();
		assertEquals(1f, OfferwallManager.nativeIsHasVideo(0), 0f);
		// From here on, requests fail with status 500, and the coins awarded are never reported.
		fyber.setFailStatus(500);
		fyber.awardCoins(5);
		checkReward();
		assertEquals(0f, OfferwallManager.nativeIsHasVideo(0), 0f);
		OfferwallManager.nativeDoShowOfferwall(0);
		awaitRequests();
		// Five requests are made across both checks and the offerwall attempt. None made after the
		// failure starts an activity or reaches the engine.
		assertEquals(5, fyber.requests().size());
		assertEquals(Collections.emptyList(), startedForResult());
		assertEquals(Collections.emptyList(), offerwallLines());
	}

	@Test
	public void withoutInitNoRequestIsMade() throws Exception {
		// An empty app id leaves the manager uninitialized.
		OfferwallManager.nativeInit("", "tok-1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activity.getOfferwallManager().is_init);
		// Without init, a reward check sends nothing and caches no video.
		checkReward();
		assertEquals(Collections.emptyList(), fyber.requests());
		assertEquals(0f, OfferwallManager.nativeIsHasVideo(0), 0f);
	}

	@Test
	public void withNoVideoCachedShowVideoDoesNothing() throws Exception {
		init();
		// No check has run, so nothing is cached. Showing sends no request and leaves polling
		// allowed.
		OfferwallManager.nativeDoShowVideo(0);
		awaitRequests();
		assertTrue(activity.getOfferwallManager().is_can_check);
		assertEquals(Collections.emptyList(), fyber.requests());
		assertEquals(Collections.emptyList(), startedForResult());
		assertEquals(Collections.emptyList(), offerwallLines());
	}
}
