/*
 * Tests RSUtils's promo features. RSUtils opens Promo20Activity with language, game and platform.
 * The activity loads a page from a local server whose base address comes from the "promo20.url"
 * system property, and its WebViewClient either keeps a link in the page or hands it to another
 * app. Update checks fetch last-update.json and store the server's timestamp in
 * "Promo20Updates-PREFERENCE". Opening the promo records that timestamp as the displayed one, and
 * only a newer update counts as new. setUp resets RSUtils and sets the property before any RSUtils
 * call; tearDown undoes both and stops the server.
 */
package com.lanmenix.RSUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.server.LoopbackServer;
import stubs.server.Promo20Server;

@RunWith(RobolectricTestRunner.class)
public class Promo20Test {
	private LoopbackServer loopback;
	private Promo20Server server;
	private ActivityController<GameActivity> game;
	private ActivityController<Promo20Activity> promo;

	@Before
	public void setUp() throws Exception {
		// Clears RSUtils state carried over from an earlier test.
		RSUtilsTest.resetRSUtils();
		loopback = new LoopbackServer();
		server = new Promo20Server(loopback);
		// Every promo URL the tests expect has this address as its base, followed by the platform
		// and a "/?lang=" query.
		System.setProperty("promo20.url", server.url());
	}

	@After
	public void tearDown() throws Exception {
		// Only some tests build the promo activity, so it may be null here.
		if (promo != null)
			promo.pause().stop().destroy();
		if (game != null)
			GameHost.finish(game);
		// Restores the default after the last test switches activity checking on, so later tests
		// can start activities that have no registered handler.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		System.clearProperty("promo20.url");
		loopback.stop();
		RSUtilsTest.resetRSUtils();
	}

	private RSUtils startGame() {
		game = GameHost.startGame(GameActivity.class);
		// Drains the activities the game start queued, so nextStarted() afterwards sees only what
		// the test itself triggers.
		while (nextStarted() != null)
			;
		return RSUtils.instance();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private WebView browser() {
		return promo.get().findViewById(R.id.browser);
	}

	private WebViewClient client() {
		return shadowOf(browser()).getWebViewClient();
	}

	/**
	 * Returns the text after the first occurrence of from, up to the next occurrence of to. For
	 * example, between("<title>A</title>", "<title>", "</title>") gives "A".
	 */
	private static String between(String text, String from, String to) {
		int start = text.indexOf(from) + from.length();
		return text.substring(start, text.indexOf(to, start));
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Promo20Updates-PREFERENCE", Context.MODE_PRIVATE);
	}

	@Test
	public void thePromoPageOpensWithLanguageGameAndPlatformAndWorks() throws Exception {
		RSUtils utils = startGame();
		utils.RSUtilsPromoInit("com.example.game", null);
		utils.RSUtilsPromoSetPlatform("android");
		utils.RSUtilsPromoOpen("en");
		Intent intent = nextStarted();
		assertEquals(Promo20Activity.class.getName(), intent.getComponent().getClassName());
		promo = Robolectric.buildActivity(Promo20Activity.class, intent).setup();

		String url = shadowOf(browser()).getLastLoadedUrl();
		// The query carries lang first and then game, which was given to RSUtilsPromoInit.
		assertEquals(server.url() + "android/?lang=en&game=com.example.game", url);
		TextView title = promo.get().findViewById(R.id.title_text);
		assertEquals("Example Games", title.getText().toString());
		View shade = promo.get().findViewById(R.id.shade);
		// The shade stays hidden until a page starts loading.
		assertEquals(View.GONE, shade.getVisibility());

		// The page as the server gives it to the browser.
		String page;
		// The page is fetched directly from the server. Its title and first link then drive the
		// client callbacks by hand, as a real WebView would.
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		client().onPageStarted(browser(), url, null);
		assertEquals(View.VISIBLE, shade.getVisibility());
		shadowOf(browser()).getWebChromeClient().onReceivedTitle(browser(), between(page, "<title>", "</title>"));
		client().onPageFinished(browser(), url);
		// One second of looper time lets anything onPageFinished posted run before the shade and
		// title are checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, shade.getVisibility());
		assertEquals("More Games", title.getText().toString());

		assertTrue(client().shouldOverrideUrlLoading(browser(), between(page, "href=\"", "\"")));
		assertEquals(Uri.parse("market://details?id=com.example.puzzle"), nextStarted().getData());

		promo.get().findViewById(R.id.close_action).performClick();
		assertTrue(promo.get().isFinishing());
	}

	@Test
	public void thePromoNeedsAPlatformAndWithoutANetworkSaysUhOh() {
		RSUtils utils = startGame();
		// Without a platform set, opening does nothing, not even the no-network dialog.
		utils.RSUtilsPromoOpen("en");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		utils.RSUtilsPromoSetPlatform("android");
		ConnectivityManager connectivity = (ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the test simulates having no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		utils.RSUtilsPromoOpen("en");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Uh oh!", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();
		// After the error dialog, no promo activity has been started.
		assertNull(nextStarted());
	}

	@Test
	public void updatesAreCheckedOnTheServerSeenUntilThePromoOpensAndEmptied() {
		server.lastUpdate = 1700000000;
		final RSUtils utils = startGame();
		utils.RSUtilsPromoCheckUpdates("com.example.game");
		assertTrue(GameHost.idleUntil(() -> utils.RSUtilsPromoHasUpdates(), 15000));
		// The update check asks for the android path even though no platform has been set yet.
		assertTrue(server.requests().contains(Promo20Server.BASE_PATH + "android/last-update.json"));

		utils.RSUtilsPromoSetPlatform("android");
		utils.RSUtilsPromoOpen("en");
		// Opening the promo clears the update flag and stores the server's timestamp as the
		// displayed one.
		assertFalse(utils.RSUtilsPromoHasUpdates());
		assertEquals(1700000000, prefs().getInt("DISPLAY_TIMESTAMP_PREFERENCE", 0));
		utils.RSUtilsPromoDebugEmptyCaches();
		// The -1 defaults prove that the keys are still present with the value 0, not removed.
		assertEquals(0, prefs().getInt("DISPLAY_TIMESTAMP_PREFERENCE", -1));
		assertEquals(0, prefs().getInt("UPDATE_TIMESTAMP_PREFERENCE", -1));
	}

	/**
	 * Sets the server's value, runs a check and waits until the stored update timestamp equals
	 * that value, so each call is known to have finished. Older values are stored as well.
	 */
	private void check(final RSUtils utils, final int serverValue) {
		server.lastUpdate = serverValue;
		utils.RSUtilsPromoCheckUpdates(null);
		assertTrue(GameHost.idleUntil(() -> prefs().getInt("UPDATE_TIMESTAMP_PREFERENCE", 0) == serverValue, 15000));
	}

	@Test
	public void onlyANewerUpdateThanTheOneShownCountsAndAFailedCheckChangesNothing() {
		// The promo was last shown at 1700000000 in an earlier run.
		prefs().edit().putInt("DISPLAY_TIMESTAMP_PREFERENCE", 1700000000).commit();
		final RSUtils utils = startGame();
		// With the displayed timestamp at 1700000000, an equal value and a lower value give no
		// update, while 1700000001 does.
		check(utils, 1700000000);
		assertFalse(utils.RSUtilsPromoHasUpdates());
		check(utils, 1600000000);
		assertFalse(utils.RSUtilsPromoHasUpdates());
		check(utils, 1700000001);
		assertTrue(utils.RSUtilsPromoHasUpdates());

		// A server error logs "Cannot connect to update server!" and leaves the stored timestamp
		// and the update flag as they were.
		server.status = 500;
		utils.RSUtilsPromoCheckUpdates(null);
		assertTrue(GameHost.idleUntil(() -> ShadowLog.getLogsForTag("Promo20Updates").size() > 0, 15000));
		assertEquals("Cannot connect to update server!", ShadowLog.getLogsForTag("Promo20Updates").get(0).msg);
		assertTrue(utils.RSUtilsPromoHasUpdates());
	}

	@Test
	public void linksGoToTheBrowserOrTheStoreAppsAndTheRestStaysInThePage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Promo20Activity.class);
		intent.putExtra(Promo20Activity.LANGUAGE_EXTRA, "de");
		intent.putExtra(Promo20Activity.PLATFORM_EXTRA, "amazon");
		// The activity is started directly with extras. Since no game extra is given, the URL
		// carries only lang.
		promo = Robolectric.buildActivity(Promo20Activity.class, intent).setup();
		assertEquals(server.url() + "amazon/?lang=de", shadowOf(browser()).getLastLoadedUrl());

		// The xpromo_target=browser parameter sends an ordinary web link out to the browser.
		String news = "http://news.example/item?xpromo_target=browser";
		String developer = "https://play.google.com/store/apps/developer?id=Example";
		String amazon = "http://www.amazon.com/gp/mas/dl/android?p=com.example.racing";
		// Each pair holds a link and the URI expected in the resulting VIEW intent. The store web
		// link is rewritten to the store app's own scheme.
		String[][] routes = { { news, news }, { developer, developer },
				{ amazon, "amzn://apps/android?p=com.example.racing" } };
		for (String[] route : routes) {
			assertTrue(client().shouldOverrideUrlLoading(browser(), route[0]));
			Intent view = nextStarted();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(Uri.parse(route[1]), view.getData());
		}
		// A link on the promo server itself stays in the WebView, so the client returns false and
		// starts nothing.
		assertFalse(client().shouldOverrideUrlLoading(browser(), server.url() + "amazon/?lang=de&page=2"));
		assertNull(nextStarted());

		// Without the store apps, store links open as web pages.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String play = "https://play.google.com/store/apps/details?id=com.example.puzzle";
		for (String link : new String[] { play, amazon }) {
			ResolveInfo browserApp = new ResolveInfo();
			browserApp.activityInfo = new android.content.pm.ActivityInfo();
			browserApp.activityInfo.packageName = "com.example.browser";
			browserApp.activityInfo.name = "Browser";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browserApp);
			assertTrue(client().shouldOverrideUrlLoading(browser(), link));
			assertEquals(Uri.parse(link), nextStarted().getData());
		}
	}
}
