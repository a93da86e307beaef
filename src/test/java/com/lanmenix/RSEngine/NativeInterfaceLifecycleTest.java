package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.lanmenix.RSUtils.IRSUtilsManagedService;
import com.lanmenix.RSUtils.RSUtils;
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
import java.util.List;
import java.util.Map;

import stubs.engine.EngineLog;

/** Jobs 1 and 2: the game fragment's lifecycle reaches the engine; the back key. */
@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceLifecycleTest {
	/** A managed service as the engine registers one: records its calls, may consume back. */
	static class Probe implements IRSUtilsManagedService {
		final List<String> calls = new ArrayList<String>();
		boolean consumeBack;

		public boolean onBackPressed() { calls.add("back"); return consumeBack; }
		public void onCreate(Activity a) { calls.add("create"); }
		public void onStart(Activity a) { calls.add("start"); }
		public void onResume(Activity a) { calls.add("resume"); }
		public void onPause(Activity a) { calls.add("pause"); }
		public void onStop(Activity a) { calls.add("stop"); }
		public void onDestroy(Activity a) { calls.add("destroy"); }
	}

	private ActivityController<GameActivity> controller;
	private final Probe probe = new Probe();

	@Before
	public void start() throws Exception {
		ShadowToast.reset();
		controller = EngineCalls.startGame();
		services().put("issue4-probe", probe);
	}

	@After
	public void end() throws Exception {
		services().remove("issue4-probe");
		if (!controller.get().isDestroyed())
			GameHost.finish(controller);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, IRSUtilsManagedService> services() throws Exception {
		Field field = RSUtils.class.getDeclaredField("mServices");
		field.setAccessible(true);
		return (Map<String, IRSUtilsManagedService>) field.get(RSUtils.instance());
	}

	@Test
	public void theLifecycleReachesTheEngineAndTheServices() {
		controller.pause().saveInstanceState(new Bundle()).stop();
		controller.restart().start().resume();
		controller.get().onWindowFocusChanged(false);
		assertEquals("[nativePause(), nativeSaveInstanceState(), nativeStop(), nativeStart(), nativeResume(), nativePause()]",
				EngineLog.lines().toString());
		controller.pause().stop().destroy();
		assertEquals("nativeDestroy(<com.lanmenix.game.GameActivity>)", EngineCalls.line("nativeDestroy("));
		assertNull(NativeInterface.activity);
		assertEquals("[pause, stop, start, resume, pause, stop, destroy]", probe.calls.toString());
	}

	@Test
	public void theCheckedStartAndResumeWaitForAnActiveWindow() {
		GameActivity activity = controller.get();
		activity.onWindowFocusChanged(false);
		controller.pause().stop().restart().start().resume();
		assertEquals("[nativePause(), nativePause(), nativeStop()]", EngineLog.lines().toString());
		activity.onWindowFocusChanged(true);
		assertEquals("[nativePause(), nativePause(), nativeStop(), nativeStart(), nativeResume()]", EngineLog.lines().toString());
	}

	@Test
	public void backShowsTheHintAndASecondPressWithinTheWindowLeaves() {
		GameActivity activity = controller.get();
		activity.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals("[back, back]", probe.calls.toString());
	}

	@Test
	public void aServiceTakesBackFirstAndALatePressOnlyShowsTheHintAgain() {
		GameActivity activity = controller.get();
		probe.consumeBack = true;
		activity.onBackPressed();
		assertEquals(0, ShadowToast.shownToastCount());
		probe.consumeBack = false;
		((MainActivityBase) activity).backPressedMillis = System.currentTimeMillis() - 1600;
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
