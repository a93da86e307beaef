/*
 * Drives CrossPromoActivity and its static native bridge, from a running game activity and from
 * bare activity instances that never ran onCreate. It checks what the native side is told at init,
 * how the native strings become game and banner lists, how a hand-built screen fills its rows and
 * opens store pages, and that the monitor thread ends when nothing is listed. The list strings and
 * the device id are static fields shared by all tests, so setUp and tearDown reset them. EngineLog
 * keeps each native call as a text line, which the assertions compare.
 */
package com.caldavo.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TableRow;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import stubs.engine.EngineLog;

/**
 * The "more games" screen. Its activities check the signing certificate first, which no host build
 * passes, so the screen is built here from the steps its onCreate takes behind that check.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossPromoActivityTest {
	@Before
	public void setUp() {
		EngineLog.clear();
		// These statics are filled by nativeInputInfo and keep their values between tests, so an
		// earlier test's lists would leak into this one.
		CrossPromoActivity.titlesList = CrossPromoActivity.gameList = CrossPromoActivity.bannerList = "";
		// "-1" marks the device id as unset; the init test waits for it to change to the
		// advertising id.
		CrossPromoActivity.deviceIDGlobal = "-1";
	}

	@After
	public void tearDown() {
		CrossPromoActivity.deviceIDGlobal = "-1";
	}

	@Test
	public void initCrossPromoGivesTheNativeSideThePathTheIdsAndTheAppFacts() throws Exception {
		ActivityController<GameActivity> game = GameHost.startGame(GameActivity.class);
		GameActivity activity = game.get();
		// Clearing after the game has started keeps only the calls initCrossPromo makes, so the
		// expected list is exactly those two.
		EngineLog.clear();
		CrossPromoActivity.initCrossPromo(activity);

		String files = activity.getFilesDir().getAbsolutePath();
		assertEquals("[nativeSetDestinationPath(\"" + files + "\"), nativeInit()]", EngineLog.lines().toString());
		assertEquals(files, CrossPromoActivity.nativeGetDestinationPath());
		String advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
		assertEquals(advertisingId, CrossPromoActivity.getIDFA());
		// The device id reaches the native side after initCrossPromo has returned, so the main
		// looper runs until it equals the advertising id, for up to ten seconds.
		assertTrue(GameHost.idleUntil(() -> advertisingId.equals(CrossPromoActivity.nativeGetDeviceID()), 10000));
		assertEquals("en", CrossPromoActivity.nativeGetSystemLanguage());
		assertEquals("com.lanmenix.game", CrossPromoActivity.getAppPackageName());
		GameHost.finish(game);
	}

	@Test
	public void theScreenListsTheGamesAndBannersShowsIconsAsTheyArriveAndOpensTheStore() throws Exception {
		// buildScreen repeats onCreate's steps after the certificate check, so the views, handlers
		// and lists below are all in place.
		CrossPromoActivity screen = buildScreen();

		// Each of the three rows is expected to hold a single entry for the data buildScreen
		// loaded.
		assertEquals(1, ((TableRow) screen.findViewById(R.id.Line_1_Ico)).getChildCount());
		assertEquals(1, ((TableRow) screen.findViewById(R.id.Line_2_Ico)).getChildCount());
		assertEquals(1, ((TableRow) screen.findViewById(R.id.BannerIco)).getChildCount());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.TextView).getVisibility());
		// Icons load asynchronously; the test waits until the second game's button is scaled to 1,
		// then checks the first button and the banner directly.
		assertTrue(GameHost.idleUntil(() -> screen.ButtonRow[1].getScaleX() == 1f, 10000));
		assertEquals(1f, screen.ButtonRow[0].getScaleX(), 0f);
		assertEquals(1f, screen.ButtonRowBanners[0].getScaleX(), 0f);
		assertEquals("Game A", screen.titleRow[0].getText().toString());
		assertEquals("Game B", screen.titleRow[1].getText().toString());
		// AppName is a static view that getAppName filled in buildScreen with the host
		// application's label.
		assertEquals(screen.getPackageManager().getApplicationLabel(screen.getApplicationInfo()).toString(),
				CrossPromoActivity.AppName.getText().toString());

		// Each tap starts an ACTION_VIEW intent; opened takes it off the shadow's queue, so the
		// next check sees only the next tap.
		screen.ButtonRow[0].performClick();
		assertEquals("market://details?id=com.example.gamea", opened(screen));
		screen.ButtonRowBanners[0].performClick();
		assertEquals("market://details?id=com.example.gameb", opened(screen));
		// The start-game button finishes the screen instead of opening a store page.
		screen.startGame.performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theGameAndTheLauncherScreenOpenTheMoreGamesScreen() {
		ActivityController<GameActivity> game = GameHost.startGame(GameActivity.class);
		CrossPromoActivity.initCrossPromo(game.get());
		// openCrossPromoActivity takes no activity, so the screen is started from the activity
		// that initCrossPromo was given just above.
		GeneralActivity.openCrossPromoActivity();
		assertEquals(CrossPromoActivity.class.getName(), shadowOf(game.get()).getNextStartedActivity().getComponent().getClassName());
		GameHost.finish(game);

		// The launcher is only created, not set up, because setup would run onCreate and stop at
		// the certificate check; its layout is therefore set by hand.
		GeneralActivity launcher = Robolectric.buildActivity(GeneralActivity.class).get();
		launcher.setContentView(R.layout.activity_general);
		CrossPromoActivity.initCrossPromo(launcher);
		launcher.findViewById(R.id.OpenCrossPromo).performClick();
		assertEquals(CrossPromoActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bothScreensStopAtTheSigningCertificateCheck() {
		// Any RuntimeException counts as the check refusing; reaching fail means onCreate ran all
		// the way through.
		for (Class<? extends Activity> screen : new Class[] { GeneralActivity.class, CrossPromoActivity.class }) {
			try {
				Robolectric.buildActivity(screen).setup();
				fail(screen.getName() + " passed the signature check");
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void theListsAreParsedFromTheNativeStrings() {
		CrossPromoActivity screen = Robolectric.buildActivity(CrossPromoActivity.class).get();
		// updateGameTitles posts through handlerTitle, which onCreate would set; a plain
		// main-looper handler is enough here because only tempTitle is checked.
		screen.handlerTitle = new Handler(Looper.getMainLooper());
		// Titles are comma-terminated and ids are bracketed lists that may hold a newline:
		// "[3,\n7,12]" gives the games 3, 7 and 12, and "[12]" gives the one banner 12.
		CrossPromoActivity.nativeInputInfo("First,Second,Third,", "[3,\n7,12]", "[12]");
		screen.updateAmountObjects();
		screen.updateGameTitles();

		assertEquals(3, screen.getNumGames());
		assertEquals(1, screen.getNumBanners());
		assertEquals("[3, 7, 12]", screen.gameListArray.toString());
		// getModelIndexByID maps an id to its position: 7 sits at index 1, and the unlisted 5
		// gives -1. getBannerIDByIndex likewise returns -1 past the end.
		assertEquals(1, screen.getModelIndexByID(7));
		assertEquals(-1, screen.getModelIndexByID(5));
		assertEquals(12, screen.getBannerIDByIndex(0));
		assertEquals(-1, screen.getBannerIDByIndex(1));
		assertEquals("[First, Second, Third]", java.util.Arrays.toString(screen.tempTitle));
		assertEquals(3, screen.models.size());

		CrossPromoActivity empty = Robolectric.buildActivity(CrossPromoActivity.class).get();
		// Empty strings must give no games and no banners rather than a failure.
		CrossPromoActivity.nativeInputInfo("", "", "");
		empty.updateAmountObjects();
		assertEquals(0, empty.getNumGames() + empty.getNumBanners());
	}

	@Test
	public void theMonitorEndsWhenNoGameIsListed() throws Exception {
		// Monitor is an inner class, so it is built from an activity instance. Its thread is made
		// a daemon so that a thread that never ends cannot keep the test run alive.
		CrossPromoActivity.Monitor monitor = Robolectric.buildActivity(CrossPromoActivity.class).get().new Monitor();
		monitor.t.setDaemon(true);
		monitor.start();
		// setUp emptied the game list, so the thread is expected to have ended within the
		// ten-second join.
		monitor.t.join(10000);
		assertFalse(monitor.t.isAlive());
	}

	@Test
	public void aTapBeforeItsGameArrivedOpensNothing() {
		CrossPromoActivity screen = Robolectric.buildActivity(CrossPromoActivity.class).get();
		// The lists are known, but initView never ran and no art exists, so no tapped game has
		// arrived yet.
		CrossPromoActivity.nativeInputInfo("Game A,Game B,", "[1,2]", "[2]");
		screen.updateAmountObjects();
		// Ids 0 to 2 are each tapped in turn, and none of them may start an activity.
		for (int id = 0; id < 3; id++) {
			View tapped = new View(screen);
			tapped.setId(id);
			screen.new Creator().onClick(tapped);
		}
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	/** CrossPromoActivity.onCreate after its signature check. */
	private static CrossPromoActivity buildScreen() throws Exception {
		// initCrossPromo makes filesDir the destination path, so the four 4x4 PNGs written there
		// are the art the screen looks for.
		final CrossPromoActivity screen = Robolectric.buildActivity(CrossPromoActivity.class).get();
		CrossPromoActivity.initCrossPromo(screen);
		for (String art : new String[] { "icon1", "icon2", "banner1", "banner2" }) {
			FileOutputStream out = new FileOutputStream(new File(screen.getFilesDir(), art + ".png"));
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		// The theme is set before setContentView so the layout inflates with the app's styles.
		screen.setTheme(R.style.AppTheme);
		screen.setContentView(R.layout.crosspromo_activity_main);
		// A message's what is a model index, and updateMolelsImage refreshes that one icon on the
		// main thread.
		screen.handler = new Handler() {
			public void handleMessage(Message msg) {
				screen.updateMolelsImage(msg.what);
			}
		};
		// Titles produced off the main thread reach their views through this handler: what selects
		// both the view and the tempTitle entry.
		screen.handlerTitle = new Handler() {
			public void handleMessage(Message msg) {
				screen.titleRow[msg.what].setText(screen.tempTitle[msg.what]);
			}
		};
		CrossPromoActivity.nativeUpdateInfo();
		// Both counts are zeroed before initView builds the rows from the lists that
		// nativeUpdateInfo just filled.
		screen.setNumGames(0);
		screen.setNumBanners(0);
		screen.new Creator().initView();
		CrossPromoActivity.getAppIco();
		CrossPromoActivity.getAppName(screen, CrossPromoActivity.getAppPackageName());
		return screen;
	}

	/**
	 * Asserts that the next started intent is an ACTION_VIEW and returns its data URI; the shadow
	 * drops the intent from its queue, so each call sees a new one.
	 */
	private static String opened(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}
}
