/*
 * Runs a GameActivity under Robolectric and checks what NativeInterface and MainActivityBase pass
 * to the engine through EngineLog, and what they do on the Android side. The areas covered are
 * lifecycle order, the back key, paths and device facts, message boxes, accelerometer events, the
 * activity indicator, image saving and links. A dynamic proxy placed in RSUtils's service map acts
 * as a managed service: it records each call and answers onBackPressed with consumeBack. Much of
 * the work is posted to the main looper, so tests run it with idle() or wait through
 * EngineCalls.line before checking.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lanmenix.RSUtils.IRSUtilsManagedService;
import com.lanmenix.RSUtils.RSUtils;
import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.engine.EngineLog;

/** Lifecycle and back key, and what the engine asks of NativeInterface while the game runs. */
@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest {
	/**
	 * This is standard gravity in m/s², so the sensor values below read as multiples of g.
	 */
	private static final float G = SensorManager.GRAVITY_EARTH;
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	private final List<String> calls = new ArrayList<String>();
	/**
	 * The proxy returns this for onBackPressed; true means the service has taken the key.
	 */
	private boolean consumeBack;
	/** A managed service as the engine registers one: records its calls, may consume back. */
	private final Object recordingService = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IRSUtilsManagedService.class },
			new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					calls.add(method.getName());
					return method.getName().equals("onBackPressed") ? consumeBack : null;
				}
			});

	@Before
	public void start() throws Exception {
		ShadowToast.reset();
		controller = EngineCalls.startGame();
		activity = controller.get();
		// The proxy is registered after the game has started, so its record begins with the first
		// pause.
		services().put("recording-service", (IRSUtilsManagedService) recordingService);
	}

	@After
	public void end() throws Exception {
		// The proxy is removed so it does not stay in the service map after the test.
		services().remove("recording-service");
		NativeInterface.accelerometerStop();
		// The lifecycle test has already destroyed the activity, and then finishing is skipped.
		if (!activity.isDestroyed())
			GameHost.finish(controller);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, IRSUtilsManagedService> services() throws Exception {
		// mServices is private, so it is read by reflection from RSUtils.instance().
		Field field = RSUtils.class.getDeclaredField("mServices");
		field.setAccessible(true);
		return (Map<String, IRSUtilsManagedService>) field.get(RSUtils.instance());
	}

	private static void idle() {
		// Runs every task posted to the main looper so far.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theLifecycleReachesTheEngineAndTheCheckedStartAndResumeWaitForAnActiveWindow() {
		// The whole stop-and-restart sequence yields one nativeStart, and the managed service is
		// told nothing of the saved state or the restart.
		controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
		// With focus lost, the pause and resume below leave two nativePause lines and no
		// nativeResume, because the checked resume waits for an active window.
		activity.onWindowFocusChanged(false);
		controller.pause().resume();
		assertEquals("[nativePause(), nativeSaveInstanceState(), nativeStop(), nativeStart(), nativeResume(), nativePause(), nativePause()]",
				EngineLog.lines().toString());
		// Regaining focus delivers the held-back nativeStart and nativeResume, which are the lines
		// from index 7 on.
		activity.onWindowFocusChanged(true);
		controller.pause().stop().destroy();
		assertEquals("[nativeStart(), nativeResume(), nativePause(), nativeStop(), nativeDestroy(<com.lanmenix.game.GameActivity>)]",
				EngineLog.lines().subList(7, 12).toString());
		// Destroying the activity also clears the static activity reference.
		assertNull(NativeInterface.activity);
		// The service receives every lifecycle step, whether or not the window has focus.
		assertEquals("[onPause, onStop, onStart, onResume, onPause, onResume, onPause, onStop, onDestroy]", calls.toString());
	}

	@Test
	public void backShowsTheHintAndASecondPressWithinTheWindowLeaves() {
		activity.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		((MainActivityBase) activity).backPressedMillis -= 1000;
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals("[onBackPressed, onBackPressed]", calls.toString());
	}

	@Test
	public void aServiceTakesBackFirstAndALatePressOnlyShowsTheHintAgain() {
		consumeBack = true;
		activity.onBackPressed();
		assertEquals(0, ShadowToast.shownToastCount());
		consumeBack = false;
		((MainActivityBase) activity).backPressedMillis = System.currentTimeMillis() - 1600;
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void pathsDeviceFactsVersionAndAdvertisingId() throws Exception {
		// Profiles live in the app's data dir, while caches and temp files share the cache dir.
		assertEquals(activity.getApplicationInfo().dataDir, NativeInterface.GetProfilesPath());
		assertEquals(activity.getCacheDir().getAbsolutePath(), NativeInterface.GetCachesPath());
		assertEquals(activity.getCacheDir().getAbsolutePath(), NativeInterface.GetTempPath());
		assertTrue(NativeInterface.GetPicturesPath().endsWith("/" + Environment.DIRECTORY_PICTURES));
		assertEquals(activity.getResources().getDisplayMetrics().densityDpi, NativeInterface.getDPI());
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		// Width sits in the low 16 bits and height in the high bits: 480 x 800 gives 480 | 800 <<
		// 16 = 52429280.
		assertEquals(size.x | (size.y << 16), NativeInterface.getDeviceResolution());
		// The default portrait display at rotation 0 is engine orientation 1.
		assertEquals(1, NativeInterface.getInterfaceOrientation());
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, NativeInterface.getDeviceModelString());
		assertEquals(Build.VERSION.RELEASE + " (Build " + Build.VERSION.INCREMENTAL + ")", NativeInterface.getAndroidVersionString());
		String guid = NativeInterface.generateNewGuid();
		assertEquals(36, guid.length());
		assertNotEquals(guid, NativeInterface.generateNewGuid());
		NativeInterface.VersionInformation version = NativeInterface.getProductVersionInformation();
		assertEquals("com.lanmenix.game", version.getProductId());
		// The version string is versionName followed by versionCode in brackets.
		assertEquals("1.4.2[57]", version.getVersionString());
		// Each dotted part of 1.4.2 takes one byte with the major part highest, so 0x01, 0x04 and
		// 0x02 give 0x010402.
		assertEquals(0x010402, version.getVersion());

		// The advertising id arrives asynchronously, so the looper runs until it is set, for up to
		// 10 s.
		assertTrue(GameHost.idleUntil(new GameHost.Condition() {
			public boolean holds() {
				return NativeInterface.getAdvertisingId() != null;
			}
		}, 10000));
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), NativeInterface.getAdvertisingId());
		assertFalse(NativeInterface.getAdvertisingTrackingLimited());

		assertTrue(NativeInterface.checkInternetConnection());
		// With no active network, the check reports no connection.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NativeInterface.checkInternetConnection());
	}

	@Test
	public void versionPartsThatAreMissingOrNotNumbersCountAsZero() {
		// Editing the package info that the package manager holds changes the version that the
		// next call reads.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.lanmenix.game").versionName = "3.b";
		NativeInterface.VersionInformation version = NativeInterface.getProductVersionInformation();
		assertEquals("3.b[57]", version.getVersionString());
		// The 3 is kept, while the non-numeric b and the missing third part both count as 0,
		// giving 0x030000.
		assertEquals(0x030000, version.getVersion());
	}

	@Test
	public void orientationAndRotationGiveTheEnginesFourOrientations() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		StringBuilder seen = new StringBuilder();
		// The qualifier picks the pair and the rotation picks the member. Portrait gives 1 at 0°
		// and 90° and 2 at 180° and 270°, and landscape gives 3 and 4 in the same way.
		for (String qualifier : new String[] { "+port", "+land" }) {
			RuntimeEnvironment.setQualifiers(qualifier);
			for (int rotation : new int[] { Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270 }) {
				shadowOf(display).setRotation(rotation);
				seen.append(NativeInterface.getInterfaceOrientation());
			}
		}
		assertEquals("11223344", seen.toString());
	}

	/**
	 * Shows the box and runs the looper so the dialog exists, clicks the given button, then runs
	 * the looper again so the callback and dismissal take place.
	 */
	private static AlertDialog showAndClick(String neutral, long pointer, int button) {
		NativeInterface.showMessageBox("Quit?", "Progress is saved", "Yes", "No", neutral, pointer);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	@Test
	public void aMessageBoxReportsItsButtonAndThePointer() {
		// The positive button reports 0 together with the pointer passed in, here 42.
		AlertDialog dialog = showAndClick(null, 42L, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Quit?", shadowOf(dialog).getTitle());
		assertEquals("Progress is saved", shadowOf(dialog).getMessage());
		assertFalse(shadowOf(dialog).isCancelable());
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

	@Test
	public void accelerometerEventsInGUnitsWithTheShakeFlagUntilStopped() {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// Each row is x, y, z in m/s². The engine gets each value divided by g and negated, plus a
		// shake flag.
		float[][] events = { { 0.5f * G, -G, 2 * G }, { 3 * G, 0, 0 }, { 0, 3 * G, 0 }, { 0, 0, -3 * G }, { G, 0, 0 }, { G, 0, 0 } };
		assertTrue(NativeInterface.accelerometerStart(20));
		for (int i = 0; i < events.length; i++) {
			// The fifth event comes after a pause and resume and is still delivered, so resuming
			// listens again.
			if (i == 4)
				controller.pause().resume();
			// The sixth event comes after stop and must not reach the engine.
			if (i == 5)
				NativeInterface.accelerometerStop();
			// Timestamps are given in nanoseconds and reach the engine as (1000 + 100 i) ms.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(events[i]).setTimestamp((1000 + 100 * i) * 1000000L).build());
		}
		StringBuilder seen = new StringBuilder();
		for (String line : EngineLog.lines())
			if (line.startsWith("nativeAccelerometerEvent("))
				seen.append(line.substring(24)).append(' ');
		// {0.5g, -g, 2g} becomes (-0.5, 1, -2), and zeros print as -0 after negation. Only the
		// fourth event, with z = -3g, carries the shake flag.
		assertEquals("(1000, -0.5, 1, -2, false) (1100, -3, -0, -0, false) (1200, -0, -3, -0, false) "
				+ "(1300, -0, -0, 3, true) (1400, -1, -0, -0, false) ", seen.toString());
	}

	@Test
	public void theActivityIndicatorShowsOnceInsideTheGameLayoutAndHides() {
		ViewGroup gameLayout = RSEngineMainActivityHelper.findGameViewLayout(activity);
		// A second show while one is pending adds no second indicator.
		NativeInterface.showActivityIndicator();
		NativeInterface.showActivityIndicator();
		idle();
		// The indicator is a fragment tagged activity_indicator whose view holds a ProgressBar.
		ViewGroup indicator = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("activity_indicator").getView();
		assertSame(gameLayout, indicator.getParent());
		assertTrue(indicator.getChildAt(0) instanceof ProgressBar);
		// The game layout holds its own view plus the indicator.
		assertEquals(2, gameLayout.getChildCount());
		NativeInterface.hideActivityIndicator();
		idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("activity_indicator"));
		assertEquals(1, gameLayout.getChildCount());
		// A show followed directly by a hide, before the looper runs, leaves no indicator behind.
		NativeInterface.showActivityIndicator();
		NativeInterface.hideActivityIndicator();
		idle();
		assertEquals(1, gameLayout.getChildCount());
	}

	@Test
	public void aSavedImageIsReportedWithItsAddressOrAsFailedWithoutActivity() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Encodes a small, valid 4 x 4 PNG to save.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		NativeInterface.saveImageToMediaStore("t1", png.toByteArray());
		String line = EngineCalls.line("nativeSaveImageToMediaStoreResult(");
		// On success the engine gets the new item's address, EXTERNAL_CONTENT_URI plus a numeric
		// id, along with the caller's tag.
		assertTrue(line, line.matches("nativeSaveImageToMediaStoreResult\\(true, \"" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/\\d+\", \"t1\"\\)"));
		// With no activity, the save reports false with no address.
		NativeInterface.activity = null;
		try {
			NativeInterface.saveImageToMediaStore("t2", png.toByteArray());
			assertEquals("nativeSaveImageToMediaStoreResult(false, null, \"t2\")", EngineCalls.line("nativeSaveImageToMediaStoreResult(false"));
		} finally {
			// The activity is restored so end() can finish the game.
			NativeInterface.activity = activity;
		}
	}

	@Test
	public void linksOpenInTheViewer() {
		// launchUrl starts the viewer directly.
		NativeInterface.launchUrl("http://127.0.0.1/news");
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/news", viewer.getAction() + " " + viewer.getDataString());
		MainActivityBase.openUrl("127.0.0.1/help");
		idle();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/help", started.intent.getAction() + " " + started.intent.getDataString());
		assertEquals(1112, started.requestCode);
	}
}
