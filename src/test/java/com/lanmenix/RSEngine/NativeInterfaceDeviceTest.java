package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 3: paths, device facts, product version and advertising id, as the engine asks for them. */
@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceDeviceTest {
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

	@Test
	public void theEngineGetsPathsDeviceFactsVersionAndAdvertisingId() throws Exception {
		assertEquals(activity.getApplicationInfo().dataDir, NativeInterface.GetProfilesPath());
		assertEquals(activity.getCacheDir().getAbsolutePath(), NativeInterface.GetCachesPath());
		assertEquals(activity.getCacheDir().getAbsolutePath(), NativeInterface.GetTempPath());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
				NativeInterface.GetPicturesPath());
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		assertEquals(metrics.densityDpi, NativeInterface.getDPI());
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		assertEquals(size.x | (size.y << 16), NativeInterface.getDeviceResolution());
		assertEquals(1, NativeInterface.getInterfaceOrientation());
		assertTrue(NativeInterface.checkInternetConnection());
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, NativeInterface.getDeviceModelString());
		assertEquals(Build.VERSION.RELEASE + " (Build " + Build.VERSION.INCREMENTAL + ")", NativeInterface.getAndroidVersionString());
		String guid = NativeInterface.generateNewGuid();
		assertTrue(guid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertNotEquals(guid, NativeInterface.generateNewGuid());

		NativeInterface.VersionInformation version = NativeInterface.getProductVersionInformation();
		assertEquals("com.lanmenix.game", version.getProductId());
		assertEquals("1.4.2[57]", version.getVersionString());
		assertEquals(0x010402, version.getVersion());

		assertTrue(GameHost.idleUntil(new GameHost.Condition() {
			public boolean holds() {
				return NativeInterface.getAdvertisingId() != null;
			}
		}, 10000));
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), NativeInterface.getAdvertisingId());
		assertFalse(NativeInterface.getAdvertisingTrackingLimited());
	}

	@Test
	public void versionPartsThatAreMissingOrNotNumbersCountAsZero() {
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.lanmenix.game").versionName = "3.b";
		NativeInterface.VersionInformation version = NativeInterface.getProductVersionInformation();
		assertEquals("3.b[57]", version.getVersionString());
		assertEquals(0x030000, version.getVersion());
	}

	@Test
	public void orientationAndRotationGiveTheEnginesFourOrientations() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int[] rotations = { Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270 };
		String[] qualifiers = { "port", "land" };
		StringBuilder seen = new StringBuilder();
		for (String qualifier : qualifiers) {
			RuntimeEnvironment.setQualifiers("+" + qualifier);
			for (int rotation : rotations) {
				shadowOf(display).setRotation(rotation);
				seen.append(NativeInterface.getInterfaceOrientation());
			}
		}
		assertEquals("11223344", seen.toString());
	}

	@Test
	public void noActiveNetworkMeansNoInternet() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(NativeInterface.checkInternetConnection());
	}
}
