/*
 * Drives NativeInterface's game center calls against the provider the game activity creates, and
 * checks the engine callbacks, toasts and dialogs they produce. Each test starts a GameActivity in
 * setUp and finishes it in tearDown. Results come back asynchronously, so every check waits
 * through GameHost for up to WAIT, which is 15 seconds.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.games.GameCenterProvider;
import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.engine.EngineLog;

/** The engine's game center calls through the provider the game activity creates. */
@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceGameCenterTest {
	private static final long WAIT = 15000;

	private ActivityController<GameActivity> game;
	// the service's leaderboards and achievements outlive a test: each test has its own
	private final String board = "board" + System.nanoTime();
	private final String achievement = "win" + System.nanoTime();

	@Before
	public void setUp() {
		game = GameHost.startGame(GameActivity.class);
	}

	@After
	public void tearDown() {
		GameHost.finish(game);
	}

	@Test
	public void theEngineSignsInScoresRanksAndShowsThroughTheGameCenter() {
		Activity activity = game.get();
		// another player of the service, with a better score
		GameCenterProvider rival = new GameCenterProvider("Rival");
		rival.initialize(activity);
		rival.gcQueryAuth(activity);
		GameHost.idleUntil(() -> rival.isAuth(activity), WAIT);
		rival.submitScore(activity, 900, board);
		// Clearing the log drops the rival's own callbacks, so line() can match only the engine's.
		EngineLog.clear();

		// Sign-in happens only on gcQueryAuth, so before it the check is false.
		assertFalse(NativeInterface.gcIsAuth());
		NativeInterface.gcQueryAuth();
		assertEquals("nativeGameCenterAuthCallback(true, \"Player\", null)", line("nativeGameCenterAuthCallback("));
		assertTrue(NativeInterface.gcIsAuth());

		NativeInterface.gcSubmitScore(500, board);
		NativeInterface.gcRequestRank(board);
		assertEquals("nativeGameCenterRankCallback(true, \"" + board + "\", \"Player\", 500, 2)", line("nativeGameCenterRankCallback("));

		NativeInterface.gcSubmitAchievement(100, achievement, true);
		// The toast appears asynchronously, so the looper runs until one is shown.
		GameHost.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, WAIT);
		assertEquals("Achievement unlocked: " + achievement, ShadowToast.getTextOfLatestToast());

		NativeInterface.gcShowAchievements();
		assertTrue(dialogText("Achievements").contains(achievement + ": 100%"));
		NativeInterface.gcShowScores(board);
		assertEquals("1. Rival 900\n2. Player 500", dialogText(board));
	}

	@Test
	public void theGameCenterIsReleasedOnPauseAndInitializedOnResume() {
		NativeInterface.gcQueryAuth();
		line("nativeGameCenterAuthCallback(true");
		// Pausing releases the provider. The sign-in is lost, and a query made while paused
		// reports false with no player.
		game.pause();
		assertFalse(NativeInterface.gcIsAuth());
		EngineLog.clear();
		NativeInterface.gcQueryAuth();
		assertEquals("nativeGameCenterAuthCallback(false, null, null)", line("nativeGameCenterAuthCallback("));
		game.resume();
		// Resuming initializes and signs in again, and the state is read right after resume
		// without waiting.
		assertTrue(NativeInterface.gcIsAuth());
	}

	private static String line(String prefix) {
		return GameHost.engineLine(prefix, WAIT);
	}

	/** Runs the main looper until a dialog titled title shows, and returns its message. */
	private static String dialogText(final String title) {
		// The dialog is held in a one-slot array because the lambda can capture only effectively
		// final locals but must hand the dialog out.
		final AlertDialog[] dialog = new AlertDialog[1];
		GameHost.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Matching the title skips an older dialog that is still returned as the latest, such
			// as the achievements list while the scores list is awaited.
			if (d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString()))
				dialog[0] = d;
			return dialog[0] != null;
		}, WAIT);
		assertNotNull("no dialog " + title, dialog[0]);
		return shadowOf(dialog[0]).getMessage().toString();
	}
}
