/*
 * Starts a game activity, makes purchase calls through NativeInterface (product list, buy,
 * restore, consume) and reads the engine's answers from EngineLog, where each native callback is a
 * text line. A purchase goes out as a startActivityForResult of PlayStoreActivity. storeRequest
 * runs the main looper until that request appears, and then either pay or the store screen itself
 * answers it by handing a result back to the game activity. PlayStore holds the product catalogue
 * and is cleared around every test, and tearDown finishes the game. line() waits up to WAIT
 * milliseconds for a prefix rather than reading the log at once.
 */
package com.lanmenix.RSEngine.GooglePlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.trivialdrivesample.util.IabHelper;
import com.android.trivialdrivesample.util.PlayStore;
import com.android.trivialdrivesample.util.PlayStoreActivity;
import com.lanmenix.RSEngine.NativeInterface;
import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stubs.engine.EngineLog;

/** The engine's in-app purchases through GooglePlayInAppPurchase over the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayInAppPurchaseTest {
	/**
	 * Milliseconds each wait may take.
	 */
	private static final long WAIT = 15000;
	/**
	 * Prefix of every purchase result line; results() filters the log by it.
	 */
	private static final String RESULT = "nativeInAppPurchaseResult(";

	/** The game built with an empty licence key: the billing helper's setup fails. */
	public static class KeylessGameActivity extends GameActivity {
		@Override
		public String getGPLicenceKey() {
			return "";
		}
	}

	private ActivityController<? extends GameActivity> game;

	@Before
	public void setUp() {
		PlayStore.clear();
		PlayStore.addProduct("gold", "Gold", "A bag of gold", "$0.99");
		PlayStore.addProduct("gems", "Gems", "A box of gems", "$4.99");
	}

	@After
	public void tearDown() {
		// game stays null if startGame failed, so finishing it is guarded.
		if (game != null)
			GameHost.finish(game);
		PlayStore.clear();
	}

	@Test
	public void theStoreAnswersTheProductsItKnowsAndNamesTheOthers() {
		game = GameHost.startGame(GameActivity.class);
		// sword is not in the catalogue, so it appears in the second list of unknown ids, while
		// gold and gems come back in request order with title, description and price.
		NativeInterface.requestAvailableProducts("gold;sword;gems");
		assertEquals("nativeAvailableProductsFinished([{\"gold\" \"Gold\" \"A bag of gold\" \"$0.99\"}, "
				+ "{\"gems\" \"Gems\" \"A box of gems\" \"$4.99\"}], [\"sword\"])", line("nativeAvailableProducts"));
	}

	@Test
	public void anUnpaidPurchaseIsCancelledAndThenTheWaitingRequestRuns() {
		game = GameHost.startGame(GameActivity.class);
		NativeInterface.makePurchase("gold");
		// The purchase has started the store screen, and this request is the one still waiting for
		// its result.
		IntentForResult request = storeRequest();
		// a request made while the purchase runs waits for it
		NativeInterface.restorePurchases();
		// Set up unpaid, the store screen finishes at once, and its result code and intent are
		// handed back to the game as the store's answer.
		PlayStoreActivity screen = Robolectric.buildActivity(PlayStoreActivity.class, request.intent).setup().get();
		assertTrue(screen.isFinishing());
		ShadowActivity store = shadowOf(screen);
		shadowOf(game.get()).receiveResult(request.intent, store.getResultCode(), store.getResultIntent());
		// each answer reaches the engine on its own thread, so their order is not fixed
		line(RESULT + "null, \"restore_finished\"");
		line(RESULT + "\"gold\", \"cancelled\"");
		// The set compares the two lines regardless of order, and the size check rules out
		// duplicates.
		assertEquals(new HashSet<String>(Arrays.asList(RESULT + "\"gold\", \"cancelled\", null, null)",
				RESULT + "null, \"restore_finished\", null, null)")), new HashSet<String>(results()));
		assertEquals(2, results().size());
	}

	@Test
	public void aPaidPurchaseReachesTheEngineWithItsTransactionAndReceipt() throws JSONException {
		game = GameHost.startGame(GameActivity.class);
		String data = pay("gold", "GPA.1111", true);
		// The expected line holds the sku, the state, the order id and the receipt rebuilt from
		// pay's data and signature.
		assertEquals(RESULT + "\"gold\", \"purchased\", \"GPA.1111\", \"" + receipt(data, "GPA.1111") + "\")", line(RESULT));
	}

	@Test
	public void aForeignOrderOrPayloadIsReportedAsFraud() throws JSONException {
		game = GameHost.startGame(GameActivity.class);
		// A forged developer payload is reported as fraud and is then followed by an "Internal
		// error" failure.
		pay("gold", "GPA.2222", false);
		line(RESULT + "\"gold\", \"fraud\", \"GPA.2222\", null)");
		line(RESULT + "\"gold\", \"failed\", null, \"Internal error\")");
		// With the game's own payload, an order id in a form unlike the GPA. ones is reported as
		// fraud just the same.
		pay("gems", "XYZ.3333", true);
		line(RESULT + "\"gems\", \"fraud\", \"XYZ.3333\", null)");
		line(RESULT + "\"gems\", \"failed\", null, \"Internal error\")");
		// Each fraud case gives exactly two results, so there are four in all.
		assertEquals(4, results().size());
	}

	@Test
	public void ownedItemsAreRestoredReboughtAsRestoredAndConsumed() throws JSONException {
		game = GameHost.startGame(GameActivity.class);
		// Buying both items first makes them owned; their receipts are kept to compare with the
		// restored lines.
		String gold = receipt(pay("gold", "GPA.1", true), "GPA.1");
		line(RESULT + "\"gold\", \"purchased\"");
		String gems = receipt(pay("gems", "GPA.2", true), "GPA.2");
		line(RESULT + "\"gems\", \"purchased\"");
		// Clearing here leaves only the restore's lines, so results() must be an exact ordered
		// list: each owned item, then restore_finished.
		EngineLog.clear();

		NativeInterface.restorePurchases();
		line(RESULT + "null, \"restore_finished\"");
		assertEquals(Arrays.asList(RESULT + "\"gold\", \"restored\", \"GPA.1\", \"" + gold + "\")",
				RESULT + "\"gems\", \"restored\", \"GPA.2\", \"" + gems + "\")",
				RESULT + "null, \"restore_finished\", null, null)"), results());
		EngineLog.clear();

		// buying an owned item again restores it (response 7)
		NativeInterface.makePurchase("gold");
		// No store screen is involved: the owned gold comes back as restored, with its original
		// order id and receipt.
		assertEquals(RESULT + "\"gold\", \"restored\", \"GPA.1\", \"" + gold + "\")", line(RESULT));
		EngineLog.clear();

		NativeInterface.consumePurchase("gold");
		assertEquals(RESULT + "\"gold\", \"consumed\", \"GPA.1\", \"" + gold + "\")", line(RESULT));
		EngineLog.clear();
		// The first consume removed gold, so this second one fails with the billing helper's own
		// message.
		NativeInterface.consumePurchase("gold");
		assertEquals(RESULT + "\"gold\", \"failed\", null, \"performConsumeRequest: purchase not owned!\")", line(RESULT));

		// In this store, simulator mode only writes a log line under the class's tag.
		NativeInterface.simulatorMode();
		assertTrue(ShadowLog.getLogsForTag("GooglePlayInAppPurchase").stream()
				.anyMatch(l -> l.msg.equals("No in app purchase simulator for Google Play")));
		// The log was cleared before the second consume, so only its failure is left; simulator
		// mode adds no result.
		assertEquals(1, results().size());
	}

	@Test
	public void aFailedSetupFailsThePendingRequest() {
		game = GameHost.startGame(KeylessGameActivity.class);
		NativeInterface.makePurchase("gold");
		// Without a key the setup fails, and each request waiting on it fails with the same
		// message; the product request reports through its own failure callback.
		line(RESULT + "\"gold\", \"failed\", null, \"Failed to start pending transaction\")");
		NativeInterface.restorePurchases();
		line(RESULT + "null, \"restore_failed\", null, \"Failed to start pending transaction\")");
		NativeInterface.requestAvailableProducts("gold");
		line("nativeAvailableProductsFailed(\"failed\", \"Failed to start pending transaction\")");
	}

	private static String line(String prefix) {
		// Waits up to WAIT milliseconds for the first engine line starting with prefix and returns
		// it.
		return GameHost.engineLine(prefix, WAIT);
	}

	private static List<String> results() {
		// Keeps the log's order, which the exact restore check relies on.
		List<String> results = new ArrayList<String>();
		for (String l : EngineLog.lines())
			if (l.startsWith(RESULT))
				results.add(l);
		return results;
	}

	/** Runs the main looper until the billing helper starts the store's purchase screen. */
	private IntentForResult storeRequest() {
		final ShadowActivity shadow = shadowOf(game.get());
		final IntentForResult[] request = new IntentForResult[1];
		// Started intents for other activities are passed over, so only the store screen's request
		// is taken.
		GameHost.idleUntil(() -> {
			IntentForResult r = shadow.getNextStartedActivityForResult();
			if (r != null && r.intent.getComponent().getClassName().equals(PlayStoreActivity.class.getName()))
				request[0] = r;
			return request[0] != null;
		}, WAIT);
		assertNotNull("the store screen was not started", request[0]);
		return request[0];
	}

	/**
	 * The test's own paid store: the user buys sku, and the store screen's RESULT_OK with the
	 * purchase data (carrying the developer payload the game gave, or a forged one) reaches the
	 * game activity. Returns the purchase data.
	 */
	private String pay(String sku, String orderId, boolean ownPayload) throws JSONException {
		NativeInterface.makePurchase(sku);
		IntentForResult request = storeRequest();
		assertEquals(sku, request.intent.getStringExtra(PlayStoreActivity.EXTRA_SKU));
		// The payload in the intent is the one the game gave; "forged" replaces it to fail the
		// game's check.
		String payload = ownPayload ? request.intent.getStringExtra(PlayStoreActivity.EXTRA_DEVELOPER_PAYLOAD) : "forged";
		String data = new JSONObject().put("orderId", orderId).put("productId", sku).put("developerPayload", payload).toString();
		// The signature "sig-" plus the order id is what receipt() rebuilds for the comparison.
		Intent result = new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, data)
				.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "sig-" + orderId);
		shadowOf(game.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
		return data;
	}

	private static String receipt(String data, String orderId) throws JSONException {
		// Wraps the purchase data and its signature as JSON in the form the expected result lines
		// carry.
		return new JSONObject().put("INAPP_PURCHASE_DATA", data).put("INAPP_DATA_SIGNATURE", "sig-" + orderId).toString();
	}
}
