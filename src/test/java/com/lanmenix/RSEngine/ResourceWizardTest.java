/*
 * Checks the resource step that runs before the game view appears: erasing listed directories,
 * unpacking the built-in archive and the main expansion file into the unpacked-data directory, and
 * registering archives that stay packed. Each test sets a static Setup before starting Game.
 * Game's setupResources passes the wizard to that Setup, or to the game's own setup when it is
 * null, and its Screen fragment records every text the progress view shows. Each archive has a
 * signature file holding its size, and the tests write and read these to control whether unpacking
 * runs again. A failed step is detected through the visible try-again button and the progress
 * text.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.lanmenix.RSEngine.GooglePlay.GooglePlayResourceWizard;
import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;
import com.lanmenix.game.GamePrepareResourcesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.engine.EngineLog;

@RunWith(RobolectricTestRunner.class)
public class ResourceWizardTest {
	/**
	 * Lets a test register its own erasures and archives on the wizard the activity builds.
	 */
	public interface Setup {
		void apply(GooglePlayResourceWizard wizard);
	}

	/** The game with the resources a test registers (none given: the game's own). */
	public static class Game extends GameActivity {
		/**
		 * This is static because Robolectric, not the test, creates the activity. start() assigns
		 * it before each launch, and it keeps that value until the next start().
		 */
		static Setup setup;

		@Override
		public void setupResources(GooglePlayResourceWizard wizard) {
			if (setup == null)
				super.setupResources(wizard);
			else
				setup.apply(wizard);
		}

		@Override
		public PrepareResourcesFragmentBase createPrepareResourcesFragment() {
			// Returning Screen is what lets the tests see every progress text, including ones
			// overwritten before an assertion runs.
			return new Screen();
		}
	}

	/** The game's prepare screen, keeping every text it shows. */
	public static class Screen extends GamePrepareResourcesFragment {
		/**
		 * The list is shared by all launches. start() clears it, so a second launch within one
		 * test sees only its own texts, which the "no unpacking" check after a restart relies on.
		 */
		public static final List<String> texts = new ArrayList<String>();

		@Override
		public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.createContentView(inflater, container, savedInstanceState);
			((TextView) view.findViewById(R.id.tvProgress)).addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					texts.add(s.toString());
				}
			});
			return view;
		}
	}

	public static final String OBB = "main.1.com.lanmenix.game.obb";

	public static ActivityController<Game> start(Setup setup) {
		Game.setup = setup;
		Screen.texts.clear();
		return GameHost.start(Game.class);
	}

	public static File data(String path) {
		// Paths are relative to the directory the wizard unpacks into. data("") is that directory
		// itself, and its parent holds sibling directories.
		return new File(DefaultResourceWizard.getUnpackedDataPath(RuntimeEnvironment.getApplication()), path);
	}

	/** A zip of name, content, name, content, ... */
	public static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		// Entries come in name and content pairs, so an even count is needed. Each content is
		// stored as UTF-8.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		out.close();
		return bytes.toByteArray();
	}

	/** Places the main expansion file, version 1, in the expansion directory. */
	public static File placeObb(byte[] content) throws IOException {
		// The path is where the expansion downloader library keeps the main file, version 1, for
		// this package. The parent directories are created first because Files.write does not
		// create them.
		File file = new File(Helpers.generateSaveFileName(RuntimeEnvironment.getApplication(), OBB));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	public static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static boolean failedShown(final ActivityController<?> controller) {
		// Polls for up to 20 s until the try-again button is visible. false means it never showed
		// in that time.
		return GameHost.idleUntil(new GameHost.Condition() {
			public boolean holds() {
				View button = controller.get().findViewById(R.id.btTryAgain);
				return button != null && button.getVisibility() == View.VISIBLE;
			}
		}, 20000);
	}

	public static String shownText(ActivityController<?> controller) {
		return ((TextView) controller.get().findViewById(R.id.tvProgress)).getText().toString();
	}

	private static long signature(String archive, boolean obb) {
		// Returns the size stored in an archive's signature file. obb picks the expansion-file
		// signature (unpacked-obb- plus the name) over the built-in one (unpacked-apk- plus the
		// name), as the file names written in these tests show.
		return DefaultResourceWizard.getSignatureSize(RuntimeEnvironment.getApplication(), archive, obb);
	}

	@Test
	public void erasesTheGivenDirectoryShowingErasingProgress() throws IOException {
		write(data("old/sub/x.txt"), "x");
		// keep.txt sits beside old, so only the named directory may be removed.
		write(data("keep.txt"), "k");
		ActivityController<Game> controller = GameHost.awaitGameView(start(new Setup() {
			public void apply(GooglePlayResourceWizard wizard) {
				wizard.AddDirectoryToErase("old");
			}
		}));

		assertFalse(data("old").exists());
		assertTrue(data("keep.txt").exists());
		// Progress names each directory as it is erased, and the nested one is joined with the
		// platform separator.
		assertTrue(Screen.texts.toString(), Screen.texts.containsAll(Arrays.asList(
				"Erasing old resources (old)", "Erasing old resources (old" + File.separator + "sub)")));
		GameHost.finish(controller);
	}

	@Test
	public void unpacksTheBuiltInArchiveOnceAndAgainWhenItsSignatureDiffers() throws IOException {
		// The signature records the archive's byte length, so the asset's size on disk is the
		// expected value.
		long assetSize = new File("src/main/assets/data.zip").length();
		ActivityController<Game> controller = GameHost.awaitGameView(start(null));
		assertTrue(read(data("config.txt")).startsWith("level=1"));
		assertTrue(data("levels/level1.txt").isFile());
		assertTrue(Screen.texts.contains("Unpacking resources…"));
		assertTrue(assetSize > 0);
		assertEquals(assetSize, signature(GameActivity.DATA_ARCHIVE, false));
		GameHost.finish(controller);

		// a second start finds the signature and leaves the unpacked files alone
		write(data("config.txt"), "changed");
		controller = GameHost.awaitGameView(start(null));
		assertEquals("changed", read(data("config.txt")));
		// The stored size matched, so no unpacking text appeared and config.txt kept its changed
		// content.
		assertFalse(Screen.texts.contains("Unpacking resources…"));
		GameHost.finish(controller);

		// a signature of another size unpacks again
		writeSignature("unpacked-apk-data.zip", assetSize + 1);
		controller = GameHost.awaitGameView(start(null));
		// With assetSize + 1 stored, the sizes differ, so the file is unpacked again over the
		// changed config.txt, and the signature is rewritten with the real size.
		assertTrue(read(data("config.txt")).startsWith("level=1"));
		assertEquals(assetSize, signature(GameActivity.DATA_ARCHIVE, false));
		GameHost.finish(controller);
	}

	@Test
	public void anEntryOutsideTheTargetFailsTheStepAndTryAgainStartsItAgain() throws IOException {
		// the old signature of an unpack that was interrupted
		writeSignature("unpacked-obb-" + OBB, 5);
		// a sibling directory whose name starts with the target's
		placeObb(zip("a.txt", "a", "../com.lanmenix.game-evil/x.txt", "x"));
		ActivityController<Game> controller = start(new Setup() {
			public void apply(GooglePlayResourceWizard wizard) {
				wizard.AddDownloadableXAPK(true, 1, -1, false);
			}
		});

		assertTrue(failedShown(controller));
		assertEquals("Failed to prepare resources\r\n(Failed to unpack: " + OBB
				+ " (Entry is outside of the target directory: ../com.lanmenix.game-evil/x.txt))", shownText(controller));
		// The entry is refused before anything is written outside the target, so the sibling file
		// never appears.
		assertFalse(new File(data("").getParentFile(), "com.lanmenix.game-evil/x.txt").exists());
		// The old signature is gone after the failed step, so a later start cannot treat the
		// half-done unpack as finished.
		assertFalse(data("unpacked-obb-" + OBB).exists());
		// No game view fragment exists while the step has failed.
		assertNull(GameHost.fragment(controller, GameViewFragment.FRAGMENT_TAG));

		// A valid archive replaces the bad one before try-again, which runs the step again and
		// this time reaches the game view.
		placeObb(zip("a.txt", "a"));
		controller.get().findViewById(R.id.btTryAgain).performClick();
		GameHost.awaitGameView(controller);
		assertTrue(data("a.txt").isFile());
		GameHost.finish(controller);
	}

	private static void writeSignature(String name, long size) throws IOException {
		data("").mkdirs();
		// DataOutputStream writes the size as an eight-byte big-endian long. This is the value
		// signature() reads back in these tests.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(data(name)));
		out.writeLong(size);
		out.close();
	}

	@Test
	public void unpacksAnExpansionFileInPlace() throws IOException {
		final File obb = placeObb(zip("music/theme.txt", "la"));
		ActivityController<Game> controller = GameHost.awaitGameView(start(new Setup() {
			public void apply(GooglePlayResourceWizard wizard) {
				// The size passed is the placed file's length, and after unpacking that same
				// length is the stored signature.
				wizard.AddDownloadableXAPK(true, 1, obb.length(), false);
			}
		}));

		assertEquals("la", read(data("music/theme.txt")));
		assertEquals(obb.length(), signature(OBB, true));
		GameHost.finish(controller);
		assertFalse(Screen.texts.toString(), Screen.texts.toString().contains("Failed"));
	}

	@Test
	public void erasesFirstThenUnpacksTheArchivesOneByOneInOrder() throws IOException {
		write(data("old/stale.txt"), "s");
		final File obb = placeObb(zip("config.txt", "from obb"));
		ActivityController<Game> controller = GameHost.awaitGameView(start(new Setup() {
			public void apply(GooglePlayResourceWizard wizard) {
				wizard.AddDirectoryToErase("old");
				wizard.AddBuiltInResourceArchive(GameActivity.DATA_ARCHIVE, false);
				wizard.AddDownloadableXAPK(true, 1, obb.length(), false);
			}
		}));

		assertFalse(data("old").exists());
		int erasing = Screen.texts.indexOf("Erasing old resources (old)");
		// The erasing text must appear before the first unpacking text, which shows that erasure
		// runs first.
		assertTrue(Screen.texts.toString(), erasing >= 0 && erasing < Screen.texts.indexOf("Unpacking resources…"));
		assertTrue(data("levels/level1.txt").isFile());
		// Both archives contain config.txt. The expansion file's content wins because it is
		// unpacked after the built-in archive.
		assertEquals("from obb", read(data("config.txt")));
		assertTrue(signature(GameActivity.DATA_ARCHIVE, false) > 0);
		assertEquals(obb.length(), signature(OBB, true));
		GameHost.finish(controller);
	}

	@Test
	public void resourcePacksReachTheEngineWhenTheSurfaceIsCreated() throws IOException {
		final File obb = placeObb(zip("pack.txt", "p"));
		ActivityController<Game> controller = GameHost.awaitGameView(start(new Setup() {
			public void apply(GooglePlayResourceWizard wizard) {
				// With the last argument true, neither archive is extracted, as the two absent
				// files below show. They are registered with the engine instead.
				wizard.AddBuiltInResourceArchive(GameActivity.DATA_ARCHIVE, true);
				wizard.AddDownloadableXAPK(true, 1, obb.length(), true);
			}
		}));
		assertFalse(data("config.txt").exists());
		assertFalse(data("pack.txt").exists());

		EngineLog.clear();
		RSEngineSurface surface = (RSEngineSurface) RSEngineMainActivityHelper.findGameViewLayout(controller.get()).getChildAt(0);
		// Calling onSurfaceCreated directly runs what the GL thread would run, and the engine log
		// then lists the containers in order.
		surface.getRender().onSurfaceCreated(null, null);
		List<String> lines = EngineLog.lines();
		assertEquals("nativeOGLCreated()", lines.get(0));
		// Exactly four lines, in order: GL created, index -1 with no path, the built-in pack at 0,
		// and the expansion file at 1.
		assertEquals("nativeAddResourceContainer(-1, null, 0, 0)", lines.get(1));
		// the built-in pack is read in place: its bytes in the package at the given offset
		Matcher apk = Pattern.compile("nativeAddResourceContainer\\(0, \"(.*)\", (\\d+), (\\d+)\\)").matcher(lines.get(2));
		assertTrue(lines.get(2), apk.matches());
		byte[] asset = Files.readAllBytes(new File("src/main/assets/data.zip").toPath());
		byte[] apkBytes = Files.readAllBytes(new File(apk.group(1)).toPath());
		int offset = Integer.parseInt(apk.group(2));
		assertEquals(asset.length, Integer.parseInt(apk.group(3)));
		// The package path, offset and length are parsed from the log line. The bytes at that
		// offset must equal the asset file, and the length must equal its size.
		assertTrue(Arrays.equals(asset, Arrays.copyOfRange(apkBytes, offset, offset + asset.length)));
		assertEquals("nativeAddResourceContainer(1, \"" + obb.getPath() + "\", 0, " + obb.length() + ")", lines.get(3));
		assertEquals(4, lines.size());
		GameHost.finish(controller);
	}
}
