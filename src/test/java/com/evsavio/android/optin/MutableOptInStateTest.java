/*
 * Loads MutableOptInState from one named preferences file and key through load(), then checks its
 * display and dismissal counters, its main-thread rule, and its first-in-first-out rejection
 * history with change notifications. It also checks that a second instance loads back what the
 * first saved. awaitSavedHistory polls the stored JSON until the history array reaches the
 * expected length, so the reload reads a finished save.
 */
package com.evsavio.android.optin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.EvsaVioServer;

/** The opt-in state's rules: its counters, its rejection history, and its persistence. */
@RunWith(RobolectricTestRunner.class)
public class MutableOptInStateTest {
	/**
	 * Every load uses the same file and key, so a second instance reads what the first one saved.
	 */
	private static final String PREFERENCES = "optInStateTest";

	private static MutableOptInState load() throws Exception {
		// load pairs construction with initialize, which reads any state already saved under the
		// key.
		MutableOptInState state = new MutableOptInState(RuntimeEnvironment.getApplication(), PREFERENCES, "state");
		state.initialize();
		return state;
	}

	private static void awaitSavedHistory(int length) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			String saved = RuntimeEnvironment.getApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
					.getString("state", "{}");
			JSONObject json = new JSONObject(saved);
			// The length must match exactly, so waiting for 2 cannot return on the earlier save of
			// 1.
			if (json.has("rejectionHistory") && json.getJSONArray("rejectionHistory").length() == length)
				return;
			// Gives up after 20 seconds, reporting the last saved text.
			if (System.currentTimeMillis() > end)
				fail("not saved: " + saved);
			Thread.sleep(10);
		}
	}

	@Test
	public void countersCountAndResetOnTheMainThreadOnly() throws Exception {
		final MutableOptInState state = load();
		state.incrementLaunchesSinceLastDisplay();
		state.incrementLaunchesSinceLastDisplay();
		state.incrementLaunchesSinceLastDismissal();
		assertEquals(2, state.getLaunchesSinceLastDisplay());
		state.incrementDisplayCount();
		state.resetLaunchesSinceLastDisplay();
		state.incrementDismissalCount();
		// Resetting sets the launches-since counters back to 0, while the display and dismissal
		// counts keep their values.
		state.resetLaunchesSinceLastDismissal();
		assertEquals(0, state.getLaunchesSinceLastDisplay());
		assertEquals(0, state.getLaunchesSinceLastDismissal());

		final Throwable[] thrown = new Throwable[1];
		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					// Off the main thread the increment throws IllegalStateException and leaves
					// the count at 1.
					state.incrementDisplayCount();
				} catch (Throwable t) {
					thrown[0] = t;
				}
			}
		});
		worker.start();
		worker.join(20000);
		assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof IllegalStateException);
		assertEquals(1, state.getDisplayCount());
		assertEquals(1, state.getDismissalCount());
	}

	@Test
	public void theRejectionHistoryIsFirstInFirstOut() throws Exception {
		MutableOptInState state = load();
		assertNull(state.peekRejectionHistory());
		final int[] changes = new int[1];
		state.registerChangeListener(new MutableOptInState.ChangeListener() {
			public void onChange(String key, Object oldValue, Object newValue) {
				changes[0]++;
			}
		});
		for (String context : new String[] {"a", "b", "c"})
			state.pushRejectionHistoryItem(new OptInResponse(false, context));
		assertEquals(3, changes[0]); // each push is a change, so each is saved
		assertEquals("a", state.peekRejectionHistory().getServerContext());
		// Removing 2 of the 3 items from the head leaves "c" first.
		state.removeRejectionHistoryItemsFromHead(2);
		assertEquals("c", state.peekRejectionHistory().getServerContext());
		try {
			// Asking for more items than the history holds throws, and "c" stays, as the removal
			// of 1 after it shows by emptying the history.
			state.removeRejectionHistoryItemsFromHead(2);
			fail("removed more than the history holds");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		state.removeRejectionHistoryItemsFromHead(1);
		assertNull(state.peekRejectionHistory());
	}

	@Test
	public void theStateIsSavedAndLoadedBack() throws Exception {
		MutableOptInState state = load();
		// A refusing response is what later makes getHasOptedOut true on the reloaded state.
		state.setResponse(new OptInResponse(false, "b"));
		state.setPendingOptInPrompt(OptIn.fromJson(new JSONObject(EvsaVioServer.nativeOptIn("ctx-1"))));
		state.incrementDisplayCount();
		state.pushRejectionHistoryItem(new OptInResponse(false, "a"));
		awaitSavedHistory(1);
		// a later refusal is saved by itself too
		state.pushRejectionHistoryItem(new OptInResponse(false, "b"));
		awaitSavedHistory(2);

		// A fresh instance reading the same preferences.
		MutableOptInState loaded = load();
		assertTrue(loaded.getHasOptedOut());
		assertEquals("b", loaded.getResponse().getServerContext());
		// The prompt built from the server's native JSON comes back as a NativeOptIn.
		assertTrue(loaded.getPendingOptInPrompt() instanceof NativeOptIn);
		assertEquals(1, loaded.getDisplayCount());
		assertEquals("a", loaded.peekRejectionHistory().getServerContext());
		loaded.removeRejectionHistoryItemsFromHead(1);
		assertEquals("b", loaded.peekRejectionHistory().getServerContext());
	}
}
