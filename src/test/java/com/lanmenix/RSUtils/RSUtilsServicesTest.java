/*
 * Checks the Chartboost, Tapjoy, Amazon, Fiksu and MoPub wrappers end to end under Robolectric.
 * Each test adds one wrapper to the RSUtils singleton, starts the game through GameHost and calls
 * the wrapper's methods. It then checks what EngineLog received, which intents were started, what
 * the game layout holds, or what ShadowLog recorded. setUp and tearDown reset the singleton so no
 * wrapper from another test is still registered, and tearDown finishes any started game before
 * that reset.
 */
package com.lanmenix.RSUtils;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.device.ads.AdRegistration;
import com.chartboost.sdk.Chartboost;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.lanmenix.RSEngine.RSEngineMainActivityHelper;
import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;
import com.tapjoy.TapjoyConnect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import stubs.engine.EngineLog;

/** The ad and tracking wrappers, registered before the game starts, as the engine does at its creation. */
@RunWith(RobolectricTestRunner.class)
public class RSUtilsServicesTest {
	/**
	 * Controller of the game that startGame started; it stays null in a test that fails before
	 * starting one, so tearDown checks it before finishing.
	 */
	private ActivityController<GameActivity> game;

	@Before
	public void setUp() throws Exception {
		RSUtilsTest.resetRSUtils();
	}

	@After
	public void tearDown() throws Exception {
		// Finishing first ends the activity and its GL thread while the singleton and its services
		// still exist.
		if (game != null)
			GameHost.finish(game);
		RSUtilsTest.resetRSUtils();
	}

	private void startGame(String name, IRSUtilsManagedService service) {
		// The wrapper is added before the game starts, so it gets the activity's lifecycle calls
		// from the very first one.
		RSUtils.instance().addManagedService(name, service);
		game = GameHost.startGame(GameActivity.class);
		// EngineLog is cleared once the game view is up, so the startup calls do not mix with the
		// lines a test waits for.
		EngineLog.clear();
	}

	/** Waits for the engine to receive this call, e.g. "RSUtilsAmazonAd.nativeCallback(\"loaded\")". */
	private static void engineGets(final String line) {
		// Runs the main looper for up to 15 seconds until this exact line is in EngineLog; on
		// failure the message lists every line that did arrive.
		assertTrue("engine never got " + line + " but " + EngineLog.lines(),
				GameHost.idleUntil(() -> EngineLog.lines().contains(line), 15000));
	}

	private static void chartboost(String event) {
		// Each Chartboost event reaches the engine with four arguments: an event code, the
		// location, an error name or null, and a last number that is 0 on every line here but one.
		engineGets("RSUtilsChartboost.onChartboostEvent(" + event + ")");
	}

	/**
	 * Collects the text of every entry ShadowLog recorded under the tag, in order, so a test can
	 * compare what a wrapper logged.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	@Test
	public void chartboostCachesAndShowsEachKindAndTheBackKeyClosesIt() {
		// Clears the Chartboost class's recorded state so that ads cached in other tests do not
		// count as available.
		Chartboost.reset();
		RSUtilsChartboost chartboost = new RSUtilsChartboost("cb-app", "cb-signature");
		startGame("Chartboost", chartboost);

		// A null location reaches the engine as "Default", as the lines below show; a named
		// location such as "Menu" is passed through unchanged.
		chartboost.cacheInterstitial(null);
		chartboost("2, \"Default\", null, 0");
		assertTrue(chartboost.hasInterstitial("Default"));
		chartboost.showInterstitial(null);
		chartboost("1, \"Default\", null, 0");
		// A back press while an ad is shown closes it, and the engine gets one more event for the
		// same location.
		game.get().onBackPressed();
		chartboost("4, \"Default\", null, 0");

		chartboost.cacheMoreApps("Menu");
		chartboost("12, \"Menu\", null, 0");
		assertTrue(chartboost.hasMoreApps("Menu"));
		chartboost.showMoreApps("Menu");
		chartboost("11, \"Menu\", null, 0");
		game.get().onBackPressed();
		chartboost("14, \"Menu\", null, 0");

		chartboost.cacheRewardedVideo(null);
		chartboost("22, \"Default\", null, 0");
		assertTrue(chartboost.hasRewardedVideo(null));
		chartboost.showRewardedVideo(null);
		chartboost("21, \"Default\", null, 0");
		chartboost("24, \"Default\", null, 10");
		game.get().onBackPressed();
		chartboost("25, \"Default\", null, 0");
		// All three back presses were taken by the ad being shown, so none of them ended the
		// activity.
		assertFalse(game.get().isFinishing());

		// A shown ad is used up.
		assertFalse(chartboost.hasRewardedVideo(null));
		chartboost.showRewardedVideo(null);
		// Showing with nothing cached does not throw; the engine gets an event whose error
		// argument is NO_AD_FOUND.
		chartboost("23, \"Default\", \"NO_AD_FOUND\", 0");
	}

	@Test
	public void tapjoyConnectsAndAnswersPointsAndOffers() {
		// Resets the TapjoyConnect singleton, so the user id, the completed actions and the points
		// start empty.
		TapjoyConnect.reset();
		RSUtilsTapjoy tapjoy = new RSUtilsTapjoy("tj-app", "tj-secret");
		startGame("Tapjoy", tapjoy);
		tapjoy.setUserId("player-1");
		tapjoy.actionComplete("level-1");
		TapjoyConnect connect = TapjoyConnect.getTapjoyConnectInstance();
		assertEquals("player-1", connect.getUserID());
		assertEquals(asList("level-1"), connect.completedActions());

		tapjoy.showOffers("gold");
		// showOffers starts an activity from the application context, and the currency id it was
		// given travels as the currency_id extra.
		Intent offers = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TapjoyConnect.SHOW_OFFERS_ACTION, offers.getAction());
		assertEquals("gold", offers.getStringExtra("currency_id"));

		// The callbacks trace one balance. An award of 100 reports 100. A spend of 500 exceeds it
		// and reports false with 0, leaving the balance at 100. A spend of 30 then reports 100 -
		// 30 = 70, and a balance request repeats 70.
		tapjoy.requestAward(100);
		engineGets("RSUtilsTapjoy.nativeCallback(\"award\", true, 100)");
		tapjoy.requestSpend(500);
		engineGets("RSUtilsTapjoy.nativeCallback(\"spend\", false, 0)");
		tapjoy.requestSpend(30);
		engineGets("RSUtilsTapjoy.nativeCallback(\"spend\", true, 70)");
		tapjoy.requestBalance();
		engineGets("RSUtilsTapjoy.nativeCallback(\"balance\", true, 70)");
	}

	@Test
	public void theAmazonBannerLoadsShowsInTheGameLayoutAndHides() {
		RSUtilsAmazonAd banner = new RSUtilsAmazonAd("amazon-key", true, true);
		startGame("AmazonAd", banner);
		// The banner goes into the RelativeLayout that holds the game view, which
		// RSEngineMainActivityHelper finds from the activity.
		RelativeLayout layout = RSEngineMainActivityHelper.findGameViewLayout(game.get());
		banner.Cache();
		engineGets("RSUtilsAmazonAd.nativeCallback(\"loaded\")");

		banner.Show();
		// The second Show adds no second view: the layout still has two children, the engine
		// surface and one banner tagged AmazonAdTag.
		banner.Show();
		View shown = layout.findViewWithTag("AmazonAdTag");
		assertNotNull(shown);
		assertEquals(2, layout.getChildCount());
		// With this banner's constructor arguments the view is anchored to the layout's bottom
		// edge; RelativeLayout stores a rule that is set as a non-zero value.
		assertTrue(((RelativeLayout.LayoutParams) shown.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0);
		banner.Hide();
		assertNull(layout.findViewWithTag("AmazonAdTag"));

		// With the app key cleared, the next Cache fails and the engine gets "failed" instead of
		// "loaded".
		AdRegistration.setAppKey(null);
		banner.Cache();
		engineGets("RSUtilsAmazonAd.nativeCallback(\"failed\")");
	}

	@Test
	public void fiksuUploadsTheEventsItKnows() {
		// Resets the Fiksu class's recorded uploads so that only this test's uploads appear.
		FiksuTrackingManager.reset();
		RSUtilsFiksu fiksu = new RSUtilsFiksu();
		startGame("Fiksu", fiksu);
		fiksu.setClientId("client-1");
		fiksu.uploadCustom();
		// Event numbers are checked per kind. Purchase 2 and registration 3 are uploaded as EVENT2
		// and EVENT3, with the client id set earlier. Purchase 6 and registration 4 are dropped
		// and logged under the RSUtilsFiksu tag.
		fiksu.uploadPurchase(2, 1.99, "USD");
		fiksu.uploadRegistration(3);
		fiksu.uploadPurchase(6, 0.99, "USD");
		fiksu.uploadRegistration(4);
		assertEquals(asList("custom client=client-1", "purchase EVENT2 1.99 USD client=client-1", "registration EVENT3 client=client-1"),
				FiksuTrackingManager.uploads());
		assertEquals(asList("uploadPurchase: Invalid event number 6", "uploadRegistration: Invalid event number 4"), logs("RSUtilsFiksu"));
	}

	@Test
	public void theMopubWrappersOnlyLogAndReportAFixedBannerSize() {
		RSUtilsMopubInterstitial interstitial = new RSUtilsMopubInterstitial("mopub-int", true);
		RSUtilsMopubBanner banner = new RSUtilsMopubBanner("mopub-banner", true);
		// The interstitial is added directly and the banner through startGame, so both are
		// registered before the game starts.
		RSUtils.instance().addManagedService("MopubInterstitial", interstitial);
		startGame("MopubBanner", banner);
		interstitial.LoadAd();
		interstitial.ShowAd();
		// A presentAd made before StartAd logs nothing; only the call made after StartAd shows up
		// in the banner's log.
		banner.presentAd(0, 0);
		banner.StartAd();
		banner.presentAd(0, 0);
		banner.StopAd();
		assertEquals(asList("LoadAd", "ShowAd"), logs("RSUtilsMopubInterstitial"));
		assertEquals(asList("StartAd", "presentAd", "StopAd"), logs("RSUtilsMopubBanner"));
		// The size does not depend on any ad being loaded: both sides are reported as 100.
		assertEquals(100, banner.GetBannerWidth());
		assertEquals(100, banner.GetBannerHeight());
	}
}
