/*
 * Starts the resource wizard's game with one downloadable expansion file that is absent, and
 * checks the Google Play wizard's path from there. The downloader service is started, and its
 * licence check fails. Downloader progress and state messages update the text, the progress bar
 * and the retry button. Once the file is placed, either a completed download or a retry unpacks it
 * and shows the game view. startedService reads the application's next started service from its
 * shadow, so each call consumes one start.
 */
package com.lanmenix.RSEngine.GooglePlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.lanmenix.RSEngine.GameViewFragment;
import com.lanmenix.RSEngine.R;
import com.lanmenix.RSEngine.ResourceWizardBase;
import com.lanmenix.RSEngine.ResourceWizardTest;
import com.lanmenix.RSEngine.ResourceWizardTest.Game;
import com.lanmenix.game.GameDownloaderService;
import com.lanmenix.game.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayResourceWizardTest {
	/**
	 * size is the file's expected length, so tests that later place a file pass that file's own
	 * length.
	 */
	private static ActivityController<Game> startWithMissingExpansionFile(final long size) {
		return ResourceWizardTest.start(new ResourceWizardTest.Setup() {
			public void apply(GooglePlayResourceWizard wizard) {
				wizard.AddDownloadableXAPK(true, 1, size, false);
			}
		});
	}

	private static String startedService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Returns null when no service has started since the last read.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void aMissingExpansionFileStartsTheDownloaderWhoseLicenceCheckRefuses() {
		ActivityController<Game> controller = startWithMissingExpansionFile(1000);

		assertTrue(ResourceWizardTest.failedShown(controller));
		assertEquals(GameDownloaderService.class.getName(), startedService());
		assertEquals("Failed to prepare resources\r\n(Download failed: this copy of the game is not licensed)",
				ResourceWizardTest.shownText(controller));
		// After the failure no game view exists yet.
		assertNull(GameHost.fragment(controller, GameViewFragment.FRAGMENT_TAG));

		// Retrying while the file is still missing starts the downloader again.
		controller.get().findViewById(R.id.btTryAgain).performClick();
		assertEquals(GameDownloaderService.class.getName(), startedService());
		GameHost.finish(controller);
	}

	@Test
	public void downloaderMessagesUpdateTheScreenAndCompletionGoesOn() throws IOException {
		byte[] obb = ResourceWizardTest.zip("downloaded.txt", "d");
		ActivityController<Game> controller = startWithMissingExpansionFile(obb.length);
		assertTrue(ResourceWizardTest.failedShown(controller));
		GooglePlayResourceWizard wizard = (GooglePlayResourceWizard) GameHost.fragment(controller, ResourceWizardBase.FRAGMENT_TAG);

		// 10 << 20 and 5 << 20 are 10 MB and 5 MB, so the text reads 5 MB of 10 MB and the bar
		// shows 50.
		wizard.onDownloadProgress(new DownloadProgressInfo(10 << 20, 5 << 20));
		// Idling the main looper lets the posted update reach the views before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Downloading 5 MB of 10 MB", ResourceWizardTest.shownText(controller));
		assertEquals(50, ((ProgressBar) controller.get().findViewById(R.id.pbProgress)).getProgress());
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.btTryAgain).getVisibility());

		wizard.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Downloading resources", ResourceWizardTest.shownText(controller));

		// The file is placed before STATE_COMPLETED so the wizard finds it and unpacks
		// downloaded.txt.
		ResourceWizardTest.placeObb(obb);
		wizard.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		GameHost.awaitGameView(controller);
		assertTrue(ResourceWizardTest.data("downloaded.txt").isFile());
		GameHost.finish(controller);
	}

	@Test
	public void tryAgainHearsTheDownloaderAndGoesOnOnceTheExpansionFileIsInPlace() throws IOException {
		byte[] obb = ResourceWizardTest.zip("placed.txt", "p");
		ActivityController<Game> controller = startWithMissingExpansionFile(obb.length);
		assertTrue(ResourceWizardTest.failedShown(controller));

		controller.get().findViewById(R.id.btTryAgain).performClick();
		// The first retry, with nothing placed, fails again.
		assertTrue(ResourceWizardTest.failedShown(controller));
		ResourceWizardTest.placeObb(obb);
		controller.get().findViewById(R.id.btTryAgain).performClick();
		// Waits until the game view fragment is shown, which happens only after the unpacking.
		GameHost.awaitGameView(controller);
		assertTrue(ResourceWizardTest.data("placed.txt").isFile());
		GameHost.finish(controller);
	}
}
