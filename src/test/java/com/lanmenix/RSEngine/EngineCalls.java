package com.lanmenix.RSEngine;

import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.robolectric.android.controller.ActivityController;

import stubs.engine.EngineLog;

/** For the engine-service tests: the running game, and the engine stand-in's lines. */
final class EngineCalls {
	private EngineCalls() {
	}

	/** Starts the game up to its game view, then clears the engine's record. */
	static ActivityController<GameActivity> startGame() {
		ActivityController<GameActivity> controller = GameHost.startGame(GameActivity.class);
		EngineLog.await("nativeResume()", 10000);
		GameHost.idleUntil(new GameHost.Condition() {
			public boolean holds() {
				return EngineLog.await("nativeSetWindowVisibleDisplayFrame(", 0) != null;
			}
		}, 5000);
		EngineLog.clear();
		return controller;
	}

	/** The first line starting with prefix, running the main looper until it comes (or null). */
	static String line(final String prefix) {
		GameHost.idleUntil(new GameHost.Condition() {
			public boolean holds() {
				return EngineLog.await(prefix, 0) != null;
			}
		}, 15000);
		return EngineLog.await(prefix, 0);
	}

	static int count(String prefix) {
		int n = 0;
		for (String line : EngineLog.lines())
			if (line.startsWith(prefix))
				n++;
		return n;
	}
}
