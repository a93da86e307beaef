package com.lanmenix.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lanmenix.RSEngine.GameViewFragment;
import com.lanmenix.RSEngine.PrepareResourcesFragmentBase;
import com.lanmenix.RSUtils.RSUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

import stubs.engine.EngineLog;

/**
 * Plays Robolectric's part for the launcher and the tests: starts a game activity and runs the
 * main looper until a condition holds, while worker threads (unpacking, HTTP) do their work.
 */
public final class GameHost {
	public interface Condition {
		boolean holds();
	}

	private GameHost() {
	}

	/** Runs the main looper until the condition holds; false after timeoutMs. */
	public static boolean idleUntil(Condition condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public static Fragment fragment(ActivityController<? extends GameActivity> controller, String tag) {
		return controller.get().getSupportFragmentManager().findFragmentByTag(tag);
	}

	public static <T extends GameActivity> ActivityController<T> start(Class<T> activityClass) {
		EngineLog.clear();
		return Robolectric.buildActivity(activityClass).setup();
	}

	/** Starts the game and waits until resources are prepared and the game view is shown. */
	public static <T extends GameActivity> ActivityController<T> startGame(Class<T> activityClass) {
		return awaitGameView(start(activityClass));
	}

	public static <T extends GameActivity> ActivityController<T> awaitGameView(final ActivityController<T> controller) {
		boolean shown = idleUntil(new Condition() {
			public boolean holds() {
				Fragment game = fragment(controller, GameViewFragment.FRAGMENT_TAG);
				return game != null && game.getView() != null;
			}
		}, 20000);
		if (!shown)
			throw new AssertionError("the game view was not shown; prepare screen: "
					+ fragment(controller, PrepareResourcesFragmentBase.FRAGMENT_TAG));
		return controller;
	}

	/**
	 * Runs the main looper until the engine stand-in received a line that starts with prefix, and
	 * returns the latest such line; fails after timeoutMs.
	 */
	public static String engineLine(final String prefix, long timeoutMs) {
		final String[] found = new String[1];
		idleUntil(new Condition() {
			public boolean holds() {
				for (String line : EngineLog.lines())
					if (line.startsWith(prefix))
						found[0] = line;
				return found[0] != null;
			}
		}, timeoutMs);
		if (found[0] == null)
			throw new AssertionError("no " + prefix + " in " + EngineLog.lines());
		return found[0];
	}

	/** Takes a service that a test registered out of RSUtils, which has no call for that. */
	public static void removeManagedService(String name) throws Exception {
		Field services = RSUtils.class.getDeclaredField("mServices");
		services.setAccessible(true);
		((Map<?, ?>) services.get(RSUtils.instance())).remove(name);
	}

	/** Ends the activity, so that the GL thread of its surface ends too. */
	public static void finish(ActivityController<?> controller) {
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
