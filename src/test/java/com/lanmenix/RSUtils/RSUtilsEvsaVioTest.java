/*
 * Tests RSUtilsEvsaVio with the opt-in and rewards SDK against one local server for the whole
 * class, whose base URL is passed through PCSingleton.API_URL_PROPERTY. setUp resets the server's
 * opt-in offer, error and raw reply, and tearDown removes the service and the property. Each test
 * can seed the SDK's stored opt-in state as JSON in the "com.evsavio.android" preferences, then
 * starts the game and registers the service from another thread. The SDK's state is read through
 * PCSingleton's MutableOptInState. Server requests are awaited by path and by occurrence number.
 * Web pages are driven by calling their JavaScript interface methods through reflection.
 */
package com.lanmenix.RSUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.app.ActivityUtils;
import com.evsavio.android.optin.MutableOptInState;
import com.evsavio.android.optin.NativeOptIn;
import com.evsavio.android.optin.NativeOptInActivity;
import com.evsavio.android.optin.OptInResponse;
import com.evsavio.android.optin.WebViewOptInActivity;
import com.evsavio.android.rewards.NotificationActivity;
import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import stubs.server.EvsaVioServer;
import stubs.server.LoopbackServer;

/**
 * The opt-in and rewards SDK as the game joins it: RSUtilsEvsaVio registered with RSUtils from an
 * engine thread while the game activity runs, then called as the engine calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class RSUtilsEvsaVioTest {
	private static final String NAME = "EvsaVio";
	/**
	 * The upper bound, in milliseconds, for every wait in this class.
	 */
	private static final long WAIT = 20000;
	private static LoopbackServer loopback;
	private static EvsaVioServer server;
	private ActivityController<GameActivity> game;
	private RSUtilsEvsaVio service;

	@BeforeClass
	public static void startServer() throws Exception {
		loopback = new LoopbackServer();
		server = new EvsaVioServer(loopback);
	}

	@AfterClass
	public static void stopServer() {
		loopback.stop();
	}

	@Before
	public void setUp() {
		// The property is set before anything starts, so the SDK sends its requests to this
		// server.
		System.setProperty(PCSingleton.API_URL_PROPERTY, server.baseUrl());
		server.clear();
		server.setPendingOptIn(null);
		server.setError(0, null);
		server.setRawReply(null);
	}

	@After
	public void tearDown() throws Exception {
		if (game != null)
			GameHost.finish(game);
		// The service is removed even when the test never registered it.
		GameHost.removeManagedService(NAME);
		System.clearProperty(PCSingleton.API_URL_PROPERTY);
	}

	/** Starts the game and registers the service as the engine does, from a thread of its own. */
	private void start(String savedState) throws Exception {
		// The seeded state is written before the game starts, so the SDK loads it when it is
		// initialized.
		if (savedState != null)
			RuntimeEnvironment.getApplication().getSharedPreferences("com.evsavio.android", Context.MODE_PRIVATE)
					.edit().putString("optInState", savedState).commit();
		game = GameHost.startGame(GameActivity.class);
		// "APP123" later appears as appId and as api_key in the requests.
		service = new RSUtilsEvsaVio("APP123", true);
		Thread engine = new Thread(new Runnable() {
			public void run() {
				RSUtils.instance().addManagedService(NAME, service);
			}
		});
		engine.start();
		// addManagedService posts the lifecycle to the UI thread, then waits for it
		long end = System.currentTimeMillis() + WAIT;
		// The main looper is idled only while the engine thread waits for its posted work, and the
		// thread gets WAIT ms to finish.
		while (engine.isAlive() && System.currentTimeMillis() < end) {
			if (engine.getState() == Thread.State.WAITING)
				shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse("addManagedService returned", engine.isAlive());
	}

	private static MutableOptInState state() {
		return (MutableOptInState) PCSingleton.getInstance().getOptInState();
	}

	private static void idleUntil(GameHost.Condition condition) {
		assertTrue(GameHost.idleUntil(condition, WAIT));
	}

	private static EvsaVioServer.Request await(String path, int count) {
		// Returns the count-th request to this path; null after WAIT fails the assertion.
		EvsaVioServer.Request request = server.await(path, count, WAIT);
		assertNotNull(path + " #" + count, request);
		return request;
	}

	private static JSONObject device(EvsaVioServer.Request request) throws Exception {
		// The device parameter is sent as a JSON string.
		return new JSONObject(request.params.get("device"));
	}

	private static Intent nextStarted() {
		// Idling first lets activity starts that are posted to the main thread be recorded before
		// reading.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts with the server offering the prompt, waits until it is kept, and shows it. */
	private Intent cachePrompt(String optIn) throws Exception {
		server.setPendingOptIn(optIn);
		start(null);
		// The test waits until the SDK has kept the server's offer, then drains earlier starts, so
		// the intent returned after Cache is the prompt.
		idleUntil(() -> state().getPendingOptInPrompt() != null);
		while (nextStarted() != null)
			;
		service.Cache();
		return nextStarted();
	}

	private static WebView webView(NotificationActivity activity) {
		// The page's WebView is the first child of the activity's content.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Invokes every declared bridge method with the given name, so overloads all receive the same
	 * arguments, then idles so posted results run. setAccessible lets the call go through whatever
	 * the method's access level is.
	 */
	private static void callPage(WebView webView, String method, Object... args) throws Exception {
		Object page = shadowOf(webView).getJavascriptInterface(NotificationActivity.JS_INTERFACE_NAME);
		for (Method m : page.getClass().getDeclaredMethods())
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(page, args);
			}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initializeLoadsTheStateSendsTheLaunchAndKeepsThePrompt() throws Exception {
		server.setPendingOptIn(EvsaVioServer.nativeOptIn("ctx-1"));
		start("{\"displayCount\":2,\"launchesSinceLastDisplay\":4}");

		EvsaVioServer.Request launch = await("/launch", 1);
		assertEquals("APP123", launch.appId);
		// The launch request reports SDK version 6.0.6.
		assertEquals("6.0.6", launch.params.get("sdk_version"));
		// no consent yet: anonymous
		assertFalse(launch.params.containsKey("app_version_name"));
		assertFalse(device(launch).has("platform_specific_id"));
		idleUntil(() -> state().getPendingOptInPrompt() instanceof NativeOptIn);
		assertEquals(2, state().getDisplayCount());
		// The seeded count of 4 launches becomes 5 with this launch, while the display count of 2
		// is unchanged.
		assertEquals(5, state().getLaunchesSinceLastDisplay());
	}

	// rules: with consent stored, requests identify the device and no new prompt is kept
	@Test
	public void afterConsentTheLaunchIsIdentifiedAndNoPromptIsKept() throws Exception {
		server.setPendingOptIn(EvsaVioServer.nativeOptIn("ctx-1"));
		// The stored response already says opted in, so the launch must identify the device.
		start("{\"responseJson\":{\"optedIn\":true,\"serverContext\":\"ctx-0\"}}");

		EvsaVioServer.Request launch = await("/launch", 1);
		assertNotNull(launch.params.get("app_version_name"));
		assertNotNull(launch.params.get("app_version_code"));
		assertTrue(device(launch).has("platform_specific_id"));
		assertTrue(device(launch).getJSONObject("system_info").has("android_model"));
		// The reward request is awaited so that the launch reply has been handled before the test
		// checks that no prompt was kept.
		service.GrantReward("gems", 1);
		await("/rewards", 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(state().getPendingOptInPrompt());
		assertTrue(state().getHasOptedIn());
	}

	@Test
	public void cacheShowsThePendingNativePrompt() throws Exception {
		Intent prompt = cachePrompt(EvsaVioServer.nativeOptIn("ctx-1"));

		assertEquals(NativeOptInActivity.class.getName(), prompt.getComponent().getClassName());
		assertEquals("Rewards", prompt.getStringExtra(NativeOptInActivity.EXTRA_TITLE));
		assertEquals("Allow", prompt.getStringExtra(NativeOptInActivity.EXTRA_ALLOW_BUTTON_TEXT));
		assertEquals("ctx-1", prompt.getStringExtra(NativeOptInActivity.EXTRA_SERVER_CONTEXT));
		// Besides title, button text and server context, the intent carries the prompt as
		// serialized JSON.
		assertTrue(prompt.hasExtra("optIn.serializedJson"));
	}

	// the native dialog (begins behind its signature check: what onCreate sets after it)
	@Test
	public void aRefusalInTheDialogIsCountedStoredAndSentAnonymously() throws Exception {
		Intent prompt = cachePrompt(EvsaVioServer.nativeOptIn("ctx-1"));
		// The activity is created without its lifecycle, and its pcSingleton field is set through
		// reflection to the shared instance before start().
		ActivityController<NativeOptInActivity> controller = Robolectric.buildActivity(NativeOptInActivity.class, prompt);
		NativeOptInActivity dialog = controller.get();
		Field singleton = NativeOptInActivity.class.getDeclaredField("pcSingleton");
		singleton.setAccessible(true);
		singleton.set(dialog, PCSingleton.getInstance());
		controller.start();
		// Once the dialog is shown, the prompt is no longer pending.
		assertNull(state().getPendingOptInPrompt());

		// The negative button counts as a refusal.
		dialog.onClick(null, DialogInterface.BUTTON_NEGATIVE);

		assertTrue(dialog.isFinishing());
		assertTrue(state().getHasOptedOut());
		assertEquals("ctx-1", state().getResponse().getServerContext());
		assertEquals(1, state().getDisplayCount());
		assertEquals(1, state().getDismissalCount());
		// Showing and dismissing the dialog each count once, and the launch counter is reset to 0.
		assertEquals(0, state().getLaunchesSinceLastDisplay());
		EvsaVioServer.Request sent = await("/opt_in_response", 1);
		JSONObject response = new JSONObject(sent.params.get("response"));
		assertFalse(response.getBoolean("optedIn"));
		assertEquals("ctx-1", response.getString("serverContext"));
		assertEquals("dialog", response.getString("source"));
		assertEquals(1, response.getJSONObject("sourceParams").getInt("displayCount"));
		// A refusal is sent without the device identifier.
		assertFalse(device(sent).has("platform_specific_id"));
		// After the server takes the refusal, it leaves the rejection history.
		idleUntil(() -> state().peekRejectionHistory() == null);
	}

	// the dialog's background: a screen-sized image is shown, not the fallback colour over it
	@Test
	public void aScreenSizedBackgroundImageIsNotCoveredByTheFallbackColour() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File image = new File(activity.getCacheDir(), "bg.png");
		DisplayMetrics screen = activity.getResources().getDisplayMetrics();
		// The PNG file has exactly the screen's pixel size.
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The intent names the image path and an opaque black fallback colour by extra key.
		activity.getIntent().putExtra("bgPath", image.getPath()).putExtra("fallback", 0xff000000);
		ActivityUtils.addNotificationBackgroundOverlay(activity, "bgPath", null, "fallback");
		ViewGroup content = activity.findViewById(android.R.id.content);
		// One child with a bitmap background shows that the image alone was added, with no colour
		// layer over it.
		assertEquals(1, content.getChildCount());
		assertTrue(content.getChildAt(0).getBackground() instanceof BitmapDrawable);
	}

	// the web page
	@Test
	public void theWebPromptShowsItsPageAndAnAllowIsStoredAndSentIdentified() throws Exception {
		Intent prompt = cachePrompt(server.webOptIn("ctx-web"));
		assertEquals(WebViewOptInActivity.class.getName(), prompt.getComponent().getClassName());
		WebViewOptInActivity page = Robolectric.buildActivity(WebViewOptInActivity.class, prompt).setup().get();
		WebView webView = webView(page);
		assertEquals(server.baseUrl() + "/optin?context=ctx-web", shadowOf(webView).getLastLoadedUrl());

		// The page first sets an allow response and then closes, as its script would.
		callPage(webView, "setOptInResponse", "{\"optedIn\":true,\"serverContext\":\"ctx-web\"}");
		callPage(webView, "close");

		assertTrue(page.isFinishing());
		assertTrue(state().getHasOptedIn());
		assertNull(state().getPendingOptInPrompt());
		assertEquals(1, state().getDisplayCount());
		assertEquals(1, state().getDismissalCount());
		EvsaVioServer.Request sent = await("/opt_in_response", 1);
		JSONObject response = new JSONObject(sent.params.get("response"));
		assertTrue(response.getBoolean("optedIn"));
		assertEquals("dialog", response.getString("source"));
		// An allow makes the sent response carry the app version and the device identifier.
		assertNotNull(sent.params.get("app_version_name"));
		assertTrue(device(sent).has("platform_specific_id"));
	}

	// rule: a refusal stays in the history until the server has taken it, oldest first
	@Test
	public void refusalsStayInTheHistoryUntilSentInOrder() throws Exception {
		server.setError(503, "down");
		// The seeded history holds one refusal, "old", and its first send gets the 503 error.
		start("{\"rejectionHistory\":[{\"optedIn\":false,\"serverContext\":\"old\"}]}");
		assertEquals("old", new JSONObject(await("/opt_in_response", 1).params.get("response")).getString("serverContext"));
		service.GrantReward("gems", 1);
		await("/rewards", 1); // the one request thread has finished the failed send
		shadowOf(Looper.getMainLooper()).idle();
		// The failed send leaves "old" at the head of the history.
		assertEquals("old", state().peekRejectionHistory().getServerContext());

		server.setError(0, null);
		// A new refusal joins the history. Once the server works again, request 2 carries "old"
		// and request 3 carries "new".
		PCSingleton.getInstance().setOptInResponse(new OptInResponse(false, "new"));

		idleUntil(() -> state().peekRejectionHistory() == null);
		assertEquals("old", new JSONObject(await("/opt_in_response", 2).params.get("response")).getString("serverContext"));
		assertEquals("new", new JSONObject(await("/opt_in_response", 3).params.get("response")).getString("serverContext"));
	}

	@Test
	public void openShopShowsTheShopPageInTheRewardsActivity() throws Exception {
		start(null);
		while (nextStarted() != null)
			;
		service.OpenShop();
		Intent shop = nextStarted();

		assertEquals(NotificationActivity.class.getName(), shop.getComponent().getClassName());
		String url = shop.getStringExtra(NotificationActivity.EXTRA_URL);
		// The shop URL carries the app key, the SDK version and the device.
		assertTrue(url, url.startsWith(server.baseUrl() + "/shop?api_key=APP123&sdk_version=6.0.6&device="));
		NotificationActivity page = Robolectric.buildActivity(NotificationActivity.class, shop).setup().get();
		assertEquals(url, shadowOf(webView(page)).getLastLoadedUrl());
		callPage(webView(page), "close");
		assertTrue(page.isFinishing());
	}

	// the API address comes from the setting only: without it the requests fail in the client
	@Test
	public void withoutTheSettingNoRequestLeaves() throws Exception {
		// This clears the property that setUp set, so the client builds its URL from a null base
		// and logs an error.
		System.clearProperty(PCSingleton.API_URL_PROPERTY);
		start(null);
		service.GrantReward("gems", 50);
		idleUntil(() -> {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PCHTTPRequest"))
				if (item.msg.equals("Error requesting URL [null/rewards]"))
					return true;
			return false;
		});
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void grantRewardReachesTheServer() throws Exception {
		start(null);
		service.GrantReward("gems", 50);
		// Idling lets any work that GrantReward posted to the main thread run.
		shadowOf(Looper.getMainLooper()).idle();

		EvsaVioServer.Request reward = await("/rewards", 1);
		assertEquals("APP123", reward.appId);
		assertEquals("gems", reward.params.get("reward_id"));
		// The amount reaches the server as the string "50".
		assertEquals("50", reward.params.get("amount"));
	}
}
