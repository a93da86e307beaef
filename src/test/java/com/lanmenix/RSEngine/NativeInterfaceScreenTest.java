package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

/** Jobs 5, 9, 10, 11: message box, activity indicator, saving an image, opening a link. */
@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceScreenTest {
	private ActivityController<GameActivity> controller;
	private GameActivity activity;

	@Before
	public void start() {
		controller = EngineCalls.startGame();
		activity = controller.get();
	}

	@After
	public void end() {
		GameHost.finish(controller);
	}

	private static AlertDialog showAndClick(String neutral, long pointer, int button) {
		NativeInterface.showMessageBox("Quit?", "Progress is saved", "Yes", "No", neutral, pointer);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void aMessageBoxReportsItsButtonAndThePointer() {
		AlertDialog dialog = showAndClick(null, 42L, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Quit?", shadowOf(dialog).getTitle());
		assertEquals("Progress is saved", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		assertEquals("nativeMessageBoxCallback(0, 42)", EngineCalls.line("nativeMessageBoxCallback("));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void negativeAndNeutralButtonsReportOneAndTwo() {
		showAndClick("Later", 7L, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("nativeMessageBoxCallback(1, 7)", EngineCalls.line("nativeMessageBoxCallback(1"));
		showAndClick("Later", 8L, AlertDialog.BUTTON_NEUTRAL);
		assertEquals("nativeMessageBoxCallback(2, 8)", EngineCalls.line("nativeMessageBoxCallback(2"));
	}

	private static int progressBars(View view) {
		if (view instanceof ProgressBar)
			return 1;
		int n = 0;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				n += progressBars(((ViewGroup) view).getChildAt(i));
		return n;
	}

	@Test
	public void theActivityIndicatorShowsOnceInsideTheGameLayoutAndHides() {
		ViewGroup gameLayout = RSEngineMainActivityHelper.findGameViewLayout(activity);
		NativeInterface.showActivityIndicator();
		shadowOf(Looper.getMainLooper()).idle();
		NativeInterface.showActivityIndicator();
		shadowOf(Looper.getMainLooper()).idle();
		View indicator = activity.getSupportFragmentManager().findFragmentByTag("activity_indicator").getView();
		assertEquals(1, progressBars(indicator));
		assertSame(gameLayout, indicator.getParent());
		assertEquals(1, progressBars(gameLayout));
		NativeInterface.hideActivityIndicator();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("activity_indicator"));
		assertEquals(0, progressBars(gameLayout));
	}

	@Test
	public void aSavedImageIsReportedWithItsAddressOrAsFailedWithoutActivity() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		NativeInterface.saveImageToMediaStore("t1", png.toByteArray());
		String line = EngineCalls.line("nativeSaveImageToMediaStoreResult(");
		assertTrue(line, line.matches("nativeSaveImageToMediaStoreResult\\(true, \"" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/\\d+\", \"t1\"\\)"));

		NativeInterface.activity = null;
		try {
			NativeInterface.saveImageToMediaStore("t2", png.toByteArray());
			assertEquals("nativeSaveImageToMediaStoreResult(false, null, \"t2\")", EngineCalls.line("nativeSaveImageToMediaStoreResult(false"));
		} finally {
			NativeInterface.activity = activity;
		}
	}

	@Test
	public void linksOpenInTheViewer() {
		NativeInterface.launchUrl("http://127.0.0.1/news");
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("http://127.0.0.1/news", viewer.getDataString());

		MainActivityBase.openUrl("127.0.0.1/help");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		assertEquals("http://127.0.0.1/help", started.intent.getDataString());
		assertEquals(1112, started.requestCode);
	}
}
