/*
 * Checks DeviceInfoHelper's static getters and openUrl while the game runs, then its tablet check
 * across several screens. The first test starts the game through GameHost and sets a known
 * ANDROID_ID. It then compares each getter with what the Robolectric device reports. The second
 * test sets Robolectric's qualifiers for each screen and reads isTablet again.
 */
package com.pellazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.TimeZone;

/**
 * The device facts the engine reads from DeviceInfoHelper while the game runs, and openUrl.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoHelperTest {
	@Test
	public void theEngineReadsTheDeviceFactsAndOpensALinkFromTheGame() {
		ActivityController<GameActivity> game = GameHost.startGame(GameActivity.class);
		GameActivity activity = game.get();
		// Both the UDID and the advertising id come back as this ANDROID_ID, while the OpenUDID is
		// empty.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

		assertEquals("a1b2c3", DeviceInfoHelper.getUDID());
		assertEquals("a1b2c3", DeviceInfoHelper.getAdvertisingId());
		assertEquals("", DeviceInfoHelper.getOpenUDID());
		// Only the end is compared, so the reported model may carry text before Build.MODEL.
		assertTrue(DeviceInfoHelper.getDeviceModel().toLowerCase().endsWith(Build.MODEL.toLowerCase()));
		assertEquals(Build.VERSION.RELEASE, DeviceInfoHelper.getDeviceOS());
		assertEquals("en", DeviceInfoHelper.getSystemLocale());
		assertEquals(TimeZone.getDefault().getID(), DeviceInfoHelper.getTimeZone());
		assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, DeviceInfoHelper.getScreenResolution());
		assertEquals(0f, DeviceInfoHelper.isTablet(), 0f);
		// Seconds since boot, allowed to differ by one in case a second passes between the two
		// reads.
		assertEquals(SystemClock.elapsedRealtime() / 1000, DeviceInfoHelper.getLastRebootTime(), 1);
		assertEquals("1.4.2", DeviceInfoHelper.getAppVersion());

		DeviceInfoHelper.openUrl("example.com/more");
		ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, opened.intent.getAction());
		assertEquals("http://example.com/more", opened.intent.getDataString());
		GameHost.finish(game);
	}

	@Test
	public void aScreenCountsAsATabletFromASevenInchDiagonal() {
		// A plain started Activity is set as CrossPromoHelper's current activity, so the screen
		// check runs without starting the game.
		CrossPromoHelper.setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
		// diagonals: 4.7, 6.875, 7.05 and 9.4 inches
		String[] screens = { "w400dp-h640dp-xhdpi", "w660dp-h880dp-mdpi", "w680dp-h900dp-mdpi", "w800dp-h1280dp-xhdpi" };
		// Each diagonal is the dp diagonal divided by 160 dp per inch. For example, 680 and 900 dp
		// give 1128 dp, or 7.05 inches, just over seven, while 6.875 stays under it.
		float[] tablet = { 0f, 0f, 1f, 1f };
		for (int i = 0; i < screens.length; i++) {
			// Changing the qualifiers changes the screen configuration, so each pass of the loop
			// reads the new screen.
			RuntimeEnvironment.setQualifiers(screens[i]);
			assertEquals(screens[i], tablet[i], DeviceInfoHelper.isTablet(), 0f);
		}
	}
}
