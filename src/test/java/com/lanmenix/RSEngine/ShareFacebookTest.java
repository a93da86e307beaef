/*
 * Exercises the engine's Facebook calls through NativeInterface against a local social server.
 * Each test issues requests, answers the login and dialog activities the code starts for a result,
 * and reads the outcome sent to the engine. Before each test, the static ShareFacebook field is
 * cleared by reflection, the SDK session is logged out and facebookInit runs again, so the first
 * request in a test leads to a login. Results are found in the engine log by request id and polled
 * for, because they arrive off the test thread. The server's request log, feed, photos and likes
 * confirm what was actually sent.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import stubs.engine.EngineLog;
import stubs.server.LoopbackServer;
import stubs.server.SocialServer;

/** Facebook sharing as the engine calls it through NativeInterface, with the Graph on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ShareFacebookTest {
	private static SocialServer server;

	/** One server for the whole JVM: twitter4j reads the settings it points at only once. */
	static synchronized SocialServer social() throws Exception {
		if (server == null) {
			server = new SocialServer(new LoopbackServer());
			server.setSystemProperties();
			server.setFacebookUser("42", "Ann", "Female", null, 21);
			server.addFriend("1", "A");
			server.addFriend("2", "B");
		}
		return server;
	}

	private ActivityController<GameActivity> controller;
	private GameActivity game;
	private String token;

	@Before
	public void start() throws Exception {
		social();
		controller = GameHost.startGame(GameActivity.class);
		game = controller.get();
		// A fresh ShareFacebook and no signed-in user, as after a new start of the app.
		Field facebook = NativeInterface.class.getDeclaredField("facebook");
		facebook.setAccessible(true);
		// The field is static, so it is set with a null target.
		facebook.set(null, null);
		LoginManager.getInstance().logOut();
		NativeInterface.facebookInit("app-1");
	}

	@After
	public void end() {
		GameHost.finish(controller);
	}

	private ShadowActivity.IntentForResult started(int requestCode) {
		final ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
		// Polls for up to 15 s because the request may start the activity from another thread. The
		// request code tells the login, share and game-request screens apart.
		assertTrue("nothing started", GameHost.idleUntil(() -> (next[0] = shadowOf(game).getNextStartedActivityForResult()) != null, 15000));
		assertEquals(requestCode, next[0].requestCode);
		return next[0];
	}

	/** The user signs in on the login screen and grants these permissions. */
	private void login(String... permissions) {
		ShadowActivity.IntentForResult login = started(FacebookActivity.LOGIN_REQUEST_CODE);
		assertEquals(FacebookActivity.ACTION_LOGIN, login.intent.getAction());
		// The server issues a token carrying exactly these permissions, and the same list is
		// returned in the result extras.
		token = server.issueFacebookToken(permissions);
		answer(login, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ACCESS_TOKEN, token)
				.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<String>(Arrays.asList(permissions))));
	}

	private void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
		// Delivers the result to the game as if the started activity had finished, matched by that
		// activity's intent.
		shadowOf(game).receiveResult(request.intent, resultCode, data);
	}

	private static String line(String id) {
		// A result line has the form nativeGameOnShareDoneResult("facebook", "id", ...). Cutting
		// the prefix and the closing parenthesis leaves the three arguments: success, cancelled
		// and text.
		String prefix = "nativeGameOnShareDoneResult(\"facebook\", \"" + id + "\", ";
		for (String line : EngineLog.lines())
			if (line.startsWith(prefix))
				return line.substring(prefix.length(), line.length() - 1);
		return null;
	}

	/** What the engine got for the request: "success, cancelled, text". */
	private static String result(String id) {
		assertTrue("no result for " + id, GameHost.idleUntil(() -> line(id) != null, 15000));
		return line(id);
	}

	private static int count(String text) {
		int n = 0;
		for (String request : server.requests())
			n += request.contains(text) ? 1 : 0;
		return n;
	}

	@Test
	public void initLetsOtherActivityResultsThroughAndLogoutEndsTheSession() {
		// A page opened by the engine comes back while Facebook is initialised but unused.
		MainActivityBase.openUrl("example.com/help");
		// openUrl started its page with request code 1112. Its result goes through while Facebook
		// is initialised, and the friends request after it still works.
		answer(started(1112), Activity.RESULT_OK, null);

		NativeInterface.facebookRequestFriends("fb-1");
		login("public_profile", "user_friends");
		// Friends come back as id:name pairs joined by commas, in the order added to the server.
		assertEquals("true, false, \"\"1\":\"A\",\"2\":\"B\"\"", result("fb-1"));

		NativeInterface.facebookLogout();
		NativeInterface.facebookRequestFriends("fb-2");
		// After logout, a new request needs a login again, so the login screen is started.
		started(FacebookActivity.LOGIN_REQUEST_CODE);
	}

	@Test
	public void firstRequestSignsInThenCredentialsCarryTheAgeFromBirthdayOrAgeRange() {
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// A birthday on 1 January exactly 30 years ago gives an age of 30, ahead of the age
		// range's 21.
		server.setFacebookUser("42", "Ann", "Female", "01/01/" + (thisYear - 30), 21);
		NativeInterface.facebookRequestMyCredentials("me-1");
		login("public_profile", "user_friends");
		// Credentials are id:token:name:gender:age, with the gender lower-cased. The Graph is
		// asked once for these fields with the token.
		assertEquals("true, false, \"\"42\":\"" + token + "\":\"Ann\":\"female\":\"30\"\"", result("me-1"));
		assertEquals(1, count("GET /graph/me?fields=id%2Cname%2Cbirthday%2Cage_range%2Cgender&access_token=" + token));

		server.setFacebookUser("42", null, null, null, 21);
		NativeInterface.facebookRequestMyCredentials("me-2");
		// With no name, gender or birthday, the result is an empty name, ? for gender, and the age
		// range's 21.
		assertEquals("true, false, \"\"42\":\"" + token + "\":\"\":\"?\":\"21\"\"", result("me-2"));
		server.setFacebookUser("42", "Ann", "Female", "unknown", null);
		NativeInterface.facebookRequestMyCredentials("me-3");
		// An unparseable birthday with no age range gives -1.
		assertEquals("true, false, \"\"42\":\"" + token + "\":\"Ann\":\"female\":\"-1\"\"", result("me-3"));
		// Restores the user that social() set, because the server is shared by every test.
		server.setFacebookUser("42", "Ann", "Female", null, 21);
	}

	@Test
	public void ageCountsWholeYearsUpToTheBirthday() {
		Date born = new GregorianCalendar(2000, Calendar.JUNE, 15).getTime();
		// One day before the 20th birthday still counts as 19; only whole years are counted.
		assertEquals(19, RSEngineFacebookRequests.getDiffYears(born, new GregorianCalendar(2020, Calendar.JUNE, 14).getTime()));
		assertEquals(20, RSEngineFacebookRequests.getDiffYears(born, new GregorianCalendar(2020, Calendar.JUNE, 15).getTime()));
	}

	@Test
	public void aCancelledOrFailedLoginEndsTheQueue() {
		NativeInterface.facebookRequestFriends("c-1");
		NativeInterface.facebookRequestMyCredentials("c-2");
		answer(started(FacebookActivity.LOGIN_REQUEST_CODE), Activity.RESULT_CANCELED, null);
		// A cancelled login reports c-1 as cancelled and drops the queued c-2 without any result.
		assertEquals("false, true, null", result("c-1"));

		NativeInterface.facebookRequestFriends("c-3");
		// An error extra with RESULT_OK counts as a failed login.
		answer(started(FacebookActivity.LOGIN_REQUEST_CODE), Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_ERROR, "denied"));
		assertEquals("false, false, \"login failed\"", result("c-3"));
		assertNull(line("c-2"));
	}

	@Test
	public void requestsWithAnIdAlreadyQueuedAreDropped() {
		NativeInterface.facebookRequestFriends("q-1");
		NativeInterface.facebookRequestMyCredentials("Q-1");
		NativeInterface.facebookRequestMyCredentials("q-2");
		login("public_profile", "user_friends");
		assertEquals("true, false, \"\"1\":\"A\",\"2\":\"B\"\"", result("q-1"));
		assertTrue(result("q-2").startsWith("true, false, \"\"42\""));
		// Q-1 differs from the queued q-1 only in case and gets no result, so ids are compared
		// without regard to case.
		assertNull(line("Q-1"));
	}

	@Test
	public void aGraphErrorFailsTheRequestDropsTheQueueAndSignsOut() {
		NativeInterface.facebookRequestFriends("e-1");
		login("public_profile", "user_friends");
		result("e-1");
		server.revokeFacebookTokens();
		NativeInterface.facebookRequestFriends("e-2");
		NativeInterface.facebookRequestMyCredentials("e-3");
		// After the tokens are revoked, the next Graph call fails with the server's OAuth message,
		// and e-3, queued behind it, never gets a result.
		assertEquals("false, false, \"Invalid OAuth access token.\"", result("e-2"));
		NativeInterface.facebookRequestFriends("e-4");
		// The session was signed out, so the next request starts a login again.
		started(FacebookActivity.LOGIN_REQUEST_CODE);
		assertNull(line("e-3"));
	}

	@Test
	public void checkLikePagesOnUntilFoundOrReportsNotFound() {
		for (int i = 0; i < 30; i++)
			server.addLike("page" + i);
		int before = count("GET /graph/me/likes?");
		NativeInterface.facebookCheckLike("PAGE27", "l-1");
		login("public_profile", "user_friends");
		assertEquals("true, false, \"PAGE27\"", result("l-1"));
		// There are 30 likes and a page size of 25, so page27 is on the second page and exactly
		// two likes requests are made, the first with limit=25. It is reported as PAGE27, so the
		// match ignores case.
		assertEquals(before + 2, count("GET /graph/me/likes?"));
		assertEquals(1, count("GET /graph/me/likes?limit=25&access_token=" + token));

		NativeInterface.facebookCheckLike("page-never-liked", "l-2");
		// A page that was never liked is looked for through every page of likes and then reported
		// as cancelled.
		assertEquals("false, true, null", result("l-2"));
	}

	@Test
	public void shareLikePostsTheLikeWhileTheLikeDialogFails() {
		NativeInterface.facebookShareLike("page77", false, "k-1");
		login("public_profile", "user_friends");
		assertEquals("true, false, \"OK\"", result("k-1"));
		assertTrue(server.likes().contains("page77"));

		NativeInterface.facebookShareLike("page78", true, "k-2");
		// With the dialog flag set, the like fails with this message and is not posted.
		assertEquals("false, false, \"Like via dialog failed\"", result("k-2"));
	}

	@Test
	public void friendPictureIsSavedAtTheGivenPathWithTheUrlsExtension() throws Exception {
		byte[] jpeg = { (byte) 0xff, (byte) 0xd8, 1, 2, 3 };
		server.setPicture("7", jpeg);
		File path = new File(game.getCacheDir(), "fb/friend7.png");
		NativeInterface.facebookRequestFriendPicture("7", path.getPath(), 50, 60, "p-1");
		login("public_profile", "user_friends");
		// The path asked for ends in .png, but the picture URL's extension is kept, so the file is
		// saved as friend7.jpg and that path is what gets reported.
		File saved = new File(game.getCacheDir(), "fb/friend7.jpg");
		assertEquals("true, false, \"\"7\":\"" + saved.getPath() + "\"\"", result("p-1"));
		assertArrayEquals(jpeg, Files.readAllBytes(saved.toPath()));
		String asked = "";
		for (String request : server.requests())
			asked = request.startsWith("GET /graph/7/picture?") ? request : asked;
		for (String param : new String[] { "width=50", "height=60", "redirect=false", "access_token=" + token })
			assertTrue(asked, asked.contains(param));
	}

	@Test
	public void sendRequestToUsersShowsTheGameRequestDialog() {
		NativeInterface.facebookSendRequestToUsers("Play with me", "1,2", null, null, "g-1");
		login("public_profile", "user_friends");
		ShadowActivity.IntentForResult dialog = started(FacebookActivity.GAME_REQUEST_REQUEST_CODE);
		// After login, the game request dialog is started with the message and recipients as
		// intent extras.
		assertEquals("Play with me", dialog.intent.getStringExtra("message"));
		assertEquals("1,2", dialog.intent.getStringExtra("to"));
		answer(dialog, Activity.RESULT_OK, new Intent().putStringArrayListExtra(FacebookActivity.EXTRA_TO, new ArrayList<String>(Arrays.asList("1", "2"))));
		assertEquals("true, false, null", result("g-1"));

		// Nobody chosen counts as cancelled.
		NativeInterface.facebookSendRequestToUsers("Play with me", null, null, null, "g-2");
		answer(started(FacebookActivity.GAME_REQUEST_REQUEST_CODE), Activity.RESULT_OK, new Intent());
		assertEquals("false, true, null", result("g-2"));
	}

	@Test
	public void sendRequestToUsersGivesTheEnginesFiltersToTheDialog() {
		NativeInterface.facebookSendRequestToUsers("Join me", null, null, "app_non_users", "g-3");
		login("public_profile", "user_friends");
		Intent dialog = started(FacebookActivity.GAME_REQUEST_REQUEST_CODE).intent;
		assertEquals("app_non_users", dialog.getStringExtra("filters"));
		// No title was given, so none is set on the dialog.
		assertNull(dialog.getStringExtra("title"));
	}

	@Test
	public void publishLinkViaDialogReportsThePostId() {
		NativeInterface.facebookPublishLinkViaDialog(new ShareFacebookFeed("Game", "http://example.com/game", "Come and play", null), "d-1");
		login("public_profile", "user_friends");
		ShadowActivity.IntentForResult dialog = started(FacebookActivity.SHARE_REQUEST_CODE);
		assertEquals("http://example.com/game", dialog.intent.getStringExtra("link"));
		assertEquals("Game", dialog.intent.getStringExtra("name"));
		answer(dialog, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_POST_ID, "42_9"));
		assertEquals("true, false, \"42_9\"", result("d-1"));
	}

	@Test
	public void shareFeedAsksForPublishPermissionThenPosts() {
		NativeInterface.facebookShareFeed(new ShareFacebookFeed("Game", "http://example.com/feed", "My score", null), "f-1");
		login("public_profile", "user_friends");
		// The feed post needs publish_actions, so a second login asks for it before the post is
		// made.
		login("public_profile", "user_friends", "publish_actions");
		assertEquals("true, false, \"OK\"", result("f-1"));
		Map<String, String> post = last(server.feed());
		assertEquals("http://example.com/feed", post.get("link"));
		assertEquals("My score", post.get("message"));
	}

	@Test
	public void uploadPictureWithFeedPostsThePhotoThenTheFeedOrReportsThePhoto() {
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		NativeInterface.facebookUploadPictureWithFeed("My level", png, true, new ShareFacebookFeed("Game", "http://unused", "Look", null), "u-1");
		login("public_profile", "user_friends", "publish_actions");
		assertEquals("true, false, \"OK\"", result("u-1"));
		String photo = last(server.photos()).get("id");
		assertEquals("My level", last(server.photos()).get("caption"));
		assertArrayEquals(png, server.picture(photo));
		// With the feed flag on, the photo is posted with its caption, and the feed post links to
		// the photo's page in place of the feed's own link.
		assertEquals("https://www.facebook.com/" + photo, last(server.feed()).get("link"));

		NativeInterface.facebookUploadPictureWithFeed("Alone", png, false, null, "u-2");
		String reported = result("u-2");
		// Without the feed, the photo's id itself is the reported result.
		assertEquals("true, false, \"" + last(server.photos()).get("id") + "\"", reported);
	}

	private static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

	@Test
	public void friendPictureDownloadLeavesTheUiThreadFree() {
		server.setPicture("8", new byte[] { 8 });
		RSEngineFacebookRequests.RSFacebookDownloadFriendPictureRequest download = new RSEngineFacebookRequests.RSFacebookDownloadFriendPictureRequest(
				server.graphUrl() + "/pic/8.jpg", new File(game.getCacheDir(), "fb/friend8.jpg").getPath(), "saved", "p-9");
		// The download is built directly and set as the request being processed, so performRequest
		// runs it outside the queue.
		NativeInterface.getFacebook().fbo.setRequestBeingProccessed(download);
		long start = System.currentTimeMillis();
		synchronized (server) { // the stand-in answers nothing while this is held
			download.performRequest(game, NativeInterface.getFacebook().fbo);
			// The server cannot answer while its lock is held, so returning within 5 s shows the
			// download is not done on this thread. The result arrives only after the lock is
			// released.
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		assertEquals("true, false, \"saved\"", result("p-9"));
	}
}
