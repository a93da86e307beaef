/*
 * Starts the game through GameHost and checks what startup leaves behind. It looks for the
 * unpacked resource files under DefaultResourceWizard's data path and an RSEngineSurface as the
 * first child of the game layout. It also waits for the engine's nativeCreate, nativeStart and
 * nativeResume calls in EngineLog.
 */
package com.lanmenix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.lanmenix.RSEngine.DefaultResourceWizard;
import com.lanmenix.RSEngine.RSEngineMainActivityHelper;
import com.lanmenix.RSEngine.RSEngineSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.engine.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	@Test
	public void theGameStartsWithItsResourcesAndTheEngineSurface() {
		ActivityController<GameActivity> controller = GameHost.startGame(GameActivity.class);
		GameActivity activity = controller.get();
		String dataPath = DefaultResourceWizard.getUnpackedDataPath(activity);

		assertTrue(new File(dataPath, "config.txt").isFile());
		assertTrue(new File(dataPath, "levels/level1.txt").isFile());
		ViewGroup gameLayout = RSEngineMainActivityHelper.findGameViewLayout(activity);
		assertNotNull(gameLayout);
		assertTrue(gameLayout.getChildAt(0) instanceof RSEngineSurface);

		// nativeCreate gets the activity, the application context and the unpacked data path;
		// EngineLog shows objects by class name in angle brackets and strings in quotes.
		assertEquals("nativeCreate(<com.lanmenix.game.GameActivity>, <" + activity.getApplicationContext().getClass().getName()
				+ ">, \"" + dataPath + "\")", EngineLog.await("nativeCreate(", 5000));
		assertNotNull(EngineLog.await("nativeStart()", 5000));
		assertNotNull(EngineLog.await("nativeResume()", 5000));
		// Finishing ends the GL thread of the surface, so it does not outlive the test.
		GameHost.finish(controller);
	}
}
