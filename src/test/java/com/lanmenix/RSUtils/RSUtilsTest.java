/*
 * Checks the RSUtils singleton's registry of managed services and its analytics calls under
 * Robolectric. Recorder stands in for a service and records every lifecycle and back-key call it
 * gets. resetRSUtils clears the static mInstance field by reflection before and after each test.
 * registerFromEngine adds a service from a new thread, as the engine does. The tests cover three
 * things: services added before or after the start catching up on the activity's lifecycle, the
 * back key being offered to each service, and FlurryAgent sessions and events following the
 * activity.
 */
package com.lanmenix.RSUtils;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RSUtilsTest {
	/** A service as the engine registers one; it writes down each call it gets. */
	static class Recorder implements IRSUtilsManagedService {
		/**
		 * A synchronized list, because lifecycle calls come from the UI thread while a late
		 * registration runs on the engine's thread, and the test reads the list afterwards.
		 */
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		/**
		 * The value onBackPressed returns; true means this service takes the back key.
		 */
		private final boolean consumesBack;

		Recorder(boolean consumesBack) {
			this.consumesBack = consumesBack;
		}

		public boolean onBackPressed() { calls.add("back"); return consumesBack; }
		public void onCreate(Activity activity) { calls.add("create"); }
		public void onStart(Activity activity) { calls.add("start"); }
		public void onResume(Activity activity) { calls.add("resume"); }
		public void onPause(Activity activity) { calls.add("pause"); }
		public void onStop(Activity activity) { calls.add("stop"); }
		public void onDestroy(Activity activity) { calls.add("destroy"); }
	}

	/** RSUtils is one per process: each test starts with a new one, without other tests' services. */
	static void resetRSUtils() throws Exception {
		// With the static field set to null, the next instance() call builds a new RSUtils with no
		// services.
		Field instance = RSUtils.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Registers the way the engine does: from its own thread. */
	static Thread registerFromEngine(final String name, final IRSUtilsManagedService service) {
		// Returns the started thread so that a test can wait for it to end, or interrupt it.
		Thread engine = new Thread(new Runnable() {
			public void run() {
				RSUtils.instance().addManagedService(name, service);
			}
		});
		engine.start();
		return engine;
	}

	private ActivityController<GameActivity> game;

	@Before
	public void setUp() throws Exception {
		resetRSUtils();
		// Clears FlurryAgent's recorded calls and open sessions.
		FlurryAgent.reset();
	}

	@After
	public void tearDown() throws Exception {
		if (game != null)
			GameHost.finish(game);
		resetRSUtils();
	}

	@Test
	public void servicesRegisteredBeforeAndAfterTheStartFollowTheActivityAndAreAskedForTheBackKey() {
		Recorder early = new Recorder(false);
		Recorder late = new Recorder(true);
		// early is added before the activity exists, and late from another thread once the game
		// runs; both must end up with the same create, start and resume calls.
		RSUtils.instance().addManagedService("early", early);
		game = GameHost.startGame(GameActivity.class);
		final Thread engine = registerFromEngine("late", late);
		// The looper keeps running while the test waits, since the late registration's catch-up
		// calls run on the UI thread.
		assertTrue(GameHost.idleUntil(() -> !engine.isAlive(), 15000));
		assertSame(late, RSUtils.instance().getManagedService("late"));
		assertEquals(asList("create", "start", "resume"), early.calls);
		assertEquals(asList("create", "start", "resume"), late.calls);

		game.get().onBackPressed();
		// Both are asked; the late one takes the key, so the game neither quits nor hints.
		assertEquals("back", early.calls.get(3));
		assertEquals("back", late.calls.get(3));
		assertFalse(game.get().isFinishing());
		assertNull(ShadowToast.getLatestToast());

		GameHost.finish(game);
		game = null;
		// Finishing adds pause, stop and destroy after the back call, which gives the full list
		// for both services.
		List<String> whole = asList("create", "start", "resume", "back", "pause", "stop", "destroy");
		assertEquals(whole, early.calls);
		assertEquals(whole, late.calls);
	}

	@Test
	public void aLateRegistrationReturnsEvenWhenTheUiThreadRunsTheReplayFirst() {
		game = GameHost.startGame(GameActivity.class);
		Recorder late = new Recorder(false);
		final Thread engine;
		// Holding the service's lock keeps the engine's thread short of its wait while the UI
		// thread runs what it has posted so far.
		synchronized (late) {
			engine = registerFromEngine("late", late);
			// BLOCKED means the engine thread is waiting for late's monitor inside
			// addManagedService.
			GameHost.idleUntil(() -> engine.getState() == Thread.State.BLOCKED, 10000);
			// This condition never holds, so the call only runs the main looper for 200 ms,
			// letting the UI thread run what it has posted while the engine thread is still
			// blocked.
			GameHost.idleUntil(() -> false, 200);
		}
		// Once the lock is released, the registration must finish within 10 seconds even though
		// its replay has already run.
		boolean returned = GameHost.idleUntil(() -> !engine.isAlive(), 10000);
		// The thread is interrupted before asserting, so a stuck engine thread does not outlive a
		// failed test.
		engine.interrupt();
		assertTrue("addManagedService never returned", returned);
		// The replay ran only once, since each lifecycle call appears a single time.
		assertEquals(asList("create", "start", "resume"), late.calls);
	}

	@Test
	public void analyticsSessionsFollowTheActivityAndEventsAreLogged() {
		game = GameHost.startGame(GameActivity.class);
		// With an activity attached, Init opens a session with the key at once, which is why
		// "start:FLURRYKEY" is the first record.
		RSUtils.instance().RSUtilsPromoInit("com.example.game", "FLURRYKEY");
		RSUtils.instance().RSUtilsPromoLogEvent("level_up", null, null);
		// Null parameters are left out; the ones given are named param1 and param2 by position.
		RSUtils.instance().RSUtilsPromoLogEvent("level_up", "3", "gold");
		GameHost.finish(game);
		// Started again, the game opens a new session with the key it was given.
		game = GameHost.startGame(GameActivity.class);
		GameHost.finish(game);
		game = null;
		assertEquals(asList("start:FLURRYKEY", "event:level_up", "event:level_up{param1=3, param2=gold}", "end",
				"start:FLURRYKEY", "end"), FlurryAgent.records());
		// Every session that was started was also ended.
		assertEquals(0, FlurryAgent.openSessions());
	}

	@Test
	public void eventsNeedTheKeyAndANameAndCarryOnlyTheParametersGiven() {
		// Logged before Init, so dropped: the records end up holding only the buy event.
		RSUtils.instance().RSUtilsPromoLogEvent("early", "1", null);
		RSUtils.instance().RSUtilsPromoInit("com.example.game", "FLURRYKEY");
		// An event without a name is dropped, even when it has parameters.
		RSUtils.instance().RSUtilsPromoLogEvent(null, "1", "2");
		// Only the second parameter is given, and it keeps its positional name param2.
		RSUtils.instance().RSUtilsPromoLogEvent("buy", null, "gold");
		// No session either: no activity is attached.
		assertEquals(asList("event:buy{param2=gold}"), FlurryAgent.records());
	}
}
