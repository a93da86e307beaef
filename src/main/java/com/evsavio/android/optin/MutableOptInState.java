/*
 * Keeps opt-in prompt state in one JSONObject guarded by the instance lock and mirrors it into
 * SharedPreferences as a JSON string. The state covers display and dismissal counts, launch
 * counters, the user's response, a pending prompt and a rejection history. Every write goes
 * through put, which stores the value, tells a snapshot of registered listeners about real
 * changes, and schedules a background task that rewrites the whole object to preferences.
 * initialize reads the saved string back through loadState, which adds only keys not already set,
 * so values written before initialize win over saved ones. Readers return 0, false or null for
 * absent keys.
 */
package com.evsavio.android.optin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evsavio.android.json.JsonUtils;
import com.evsavio.android.util.ArgumentUtils;
import com.evsavio.android.util.ExceptionLoggingRunnable;
import com.evsavio.android.util.ThreadUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of {@link OptInState} that is mutable.
 * 
 */
public class MutableOptInState implements OptInState {

	/**
	 * Keys under which each value lives in the state object and therefore in the persisted JSON
	 * string; renaming one leaves values already saved under the old name unread.
	 */
	public static final String STATE_KEY_DISMISSAL_COUNT = "dismissalCount";
	public static final String STATE_KEY_DISPLAY_COUNT = "displayCount";
	public static final String STATE_KEY_REJECTION_HISTORY = "rejectionHistory";
	public static final String STATE_KEY_RESPONSE_JSON = "responseJson";
	public static final String STATE_KEY_PENDING_OPT_IN_PROMPT = "pendingOptInPrompt";
	public static final String STATE_KEY_LAUNCHES_SINCE_LAST_DISMISSAL = "launchesSinceLastDismissal";
	public static final String STATE_KEY_LAUNCHES_SINCE_LAST_DISPLAY = "launchesSinceLastDisplay";

	private final Context context;
	private final String preferencesName;
	private final String preferencesKey;
	/**
	 * Assigned only in the constructor; every read and write of its contents holds the instance
	 * lock.
	 */
	private JSONObject state;
	/**
	 * Guarded by the instance lock; put copies it before calling listeners, so a callback can
	 * register or unregister without disturbing the iteration.
	 */
	private final Set<ChangeListener> changeListeners;

	public static interface ChangeListener {
		/**
		 * Called when the value stored under a key changes.
		 * 
		 * @param key
		 * @param oldValue
		 * @param newValue
		 */
		public abstract void onChange(String key, Object oldValue, Object newValue);
	}

	public MutableOptInState(Context context, String preferencesName, String preferencesKey) {
		ArgumentUtils.assertNotNull("context", context);
		ArgumentUtils.assertNotEmpty("preferencesName", preferencesName);
		ArgumentUtils.assertNotEmpty("preferencesKey", preferencesKey);

		this.context = context;
		this.preferencesName = preferencesName;
		this.preferencesKey = preferencesKey;
		this.changeListeners = new HashSet<ChangeListener>();

		// The field is neither final nor volatile, so assigning it under the lock makes it visible
		// to any thread that later synchronizes on this instance.
		synchronized (this) {
			this.state = new JSONObject();
		}
	}

	private synchronized String getStateJson() {
		return this.state.toString();
	}

	/**
	 * getStateJson takes the snapshot under the lock; commit writes synchronously, which is why
	 * put runs this through StatePersistenceTask on a background thread.
	 */
	void persistState() {
		SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		String stateString = getStateJson();
		editor.putString(preferencesKey, stateString);
		editor.commit();
	}

	/**
	 * A null string means nothing was saved and leaves state unchanged. Each restored key goes
	 * through put, so it notifies listeners like any other write. A parse failure becomes an
	 * IOException carrying the raw text.
	 */
	void loadState(String savedState) throws IOException {
		if (savedState == null)
			return;

		try {
			JSONObject loadedState = new JSONObject(savedState);
			Iterator<String> keys = loadedState.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// The has check and the put share one lock, so a value written by another thread
				// between them cannot be replaced by the saved one; put locks again, which is
				// allowed because Java locks are reentrant.
				synchronized (this) {
					// Don't overwrite existing values
					if (!this.state.has(key)) {
						Object value = loadedState.get(key);
						put(key, value);
					}
				}
			}

		} catch (JSONException e) {
			throw new IOException("JSONException deserializing state [" + savedState + "]: " + e.getMessage());
		}
	}

	/**
	 * Writes the current state to the shared preferences.
	 */
	private class StatePersistenceTask extends ExceptionLoggingRunnable {

		private StatePersistenceTask() {
			super("MutableOptInState");
		}

		@Override
		public void runWithErrors() {
			// Runs on a background thread, so the synchronous commit does not block the thread
			// that changed the state.
			persistState();
		}
	}

	/**
	 * Compares the opt in argument with the prompt currently waiting to be
	 * presented by this state instance, and sets the pending prompt to
	 * {@code null} only if the pending prompt matches the argument.
	 * 
	 * @throws JSONException
	 * @see OptInState#getPendingOptInPrompt()
	 * @see #setPendingOptInPrompt(OptIn)
	 */
	public void compareAndResetPendingOptInPrompt(OptIn prompt) throws JSONException {
		// The argument is serialized outside the lock; the stored string is then parsed back and
		// compared as an object. The compare and the reset share one lock, so a prompt set by
		// another thread in between is not cleared by mistake.
		JSONObject promptJson = OptIn.toJson(prompt);

		synchronized (this) {
			String currentPromptJson = this.state.optString(STATE_KEY_PENDING_OPT_IN_PROMPT, null);
			if (currentPromptJson != null && JsonUtils.equals(promptJson, new JSONObject(currentPromptJson))) {
				setPendingOptInPrompt(null);
			}
		}
	}

	@Override
	public synchronized int getDismissalCount() {
		return state.optInt(STATE_KEY_DISMISSAL_COUNT, 0);
	}

	@Override
	public synchronized int getDisplayCount() {
		return state.optInt(STATE_KEY_DISPLAY_COUNT, 0);
	}

	@Override
	public boolean getHasOptedIn() {
		// Opted in, opted out and responded are all derived from the stored response; with none
		// stored, both opted flags are false and responded is false.
		OptInResponse response = getResponse();
		return response == null ? false : response.getOptedIn();
	}

	@Override
	public boolean getHasOptedOut() {
		OptInResponse response = getResponse();
		return response == null ? false : !response.getOptedIn();
	}

	@Override
	public boolean getHasResponded() {
		OptInResponse response = getResponse();
		return response != null;
	}

	public synchronized int getLaunchesSinceLastDismissal() {
		return state.optInt(STATE_KEY_LAUNCHES_SINCE_LAST_DISMISSAL, 0);
	}

	@Override
	public synchronized int getLaunchesSinceLastDisplay() {
		return state.optInt(STATE_KEY_LAUNCHES_SINCE_LAST_DISPLAY, 0);
	}

	@Override
	public OptIn getPendingOptInPrompt() {
		String serialized;
		synchronized (this) {
			// The string is read under the lock but parsed outside it; text that fails to parse is
			// logged and treated as no pending prompt.
			serialized = this.state.optString(STATE_KEY_PENDING_OPT_IN_PROMPT, null);
		}
		if (serialized != null) {
			try {
				return OptIn.fromJson(new JSONObject(serialized));
			} catch (JSONException e) {
				Log.e("MutableOptInState", "Error deserializing opt in from JSON: " + serialized, e);
			}
		}
		return null;
	}

	@Override
	public OptInResponse getResponse() {
		JSONObject responseJson;
		synchronized (this) {
			// The response is stored as a JSONObject by setResponse, unlike the pending prompt,
			// which is stored as a string.
			responseJson = this.state.optJSONObject(STATE_KEY_RESPONSE_JSON);
		}
		return responseJson == null ? null : new OptInResponse(responseJson);
	}

	public void incrementDismissalCount() {
		ThreadUtils.assertExecutingOnMainThread();

		// The read and the put each take the lock separately, so the increment is not atomic; the
		// main-thread assertion above keeps callers on a single thread.
		put(STATE_KEY_DISMISSAL_COUNT, getDismissalCount() + 1);
	}

	public void incrementDisplayCount() {
		ThreadUtils.assertExecutingOnMainThread();

		put(STATE_KEY_DISPLAY_COUNT, getDisplayCount() + 1);
	}

	public synchronized void incrementLaunchesSinceLastDismissal() {
		// The whole method holds the lock, so the read and the put act as one step even when
		// called from several threads.
		put(STATE_KEY_LAUNCHES_SINCE_LAST_DISMISSAL, getLaunchesSinceLastDismissal() + 1);
	}

	public synchronized void incrementLaunchesSinceLastDisplay() {
		put(STATE_KEY_LAUNCHES_SINCE_LAST_DISPLAY, getLaunchesSinceLastDisplay() + 1);
	}

	/**
	 * Call after construction; values put before this call keep precedence over saved ones.
	 */
	public void initialize() throws IOException {
		SharedPreferences preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		String stateJson = preferences.getString(preferencesKey, null);
		loadState(stateJson);
	}

	@Override
	public OptInResponse peekRejectionHistory() {
		JSONObject response = null;
		try {
			synchronized (this) {
				// The cast assumes the key holds a JSONArray. Entry 0 is the oldest because
				// pushRejectionHistoryItem appends at the end; a missing or empty history gives
				// null.
				JSONArray history = (JSONArray) this.state.opt(STATE_KEY_REJECTION_HISTORY);
				if (history != null && history.length() != 0) {
					response = history.getJSONObject(0);
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e); // this shouldn't happen
		}
		return response != null ? new OptInResponse(response) : null;
	}

	public void pushRejectionHistoryItem(OptInResponse item) {
		if (item == null)
			throw new NullPointerException("item cannot be null");

		JSONObject itemJson = item.toJson();
		if (itemJson == JSONObject.NULL)
			throw new IllegalArgumentException("item's JSON representation cannot be JSONObject.NULL");

		synchronized (this) {
			JSONArray currentHistory = (JSONArray) this.state.opt(STATE_KEY_REJECTION_HISTORY);
			// A new array, so that put sees the change and persists it.
			JSONArray newHistory = new JSONArray();
			// The loop condition copes with a missing history by copying nothing, so the first
			// push yields a one-element array.
			for (int i = 0; currentHistory != null && i < currentHistory.length(); i++)
				newHistory.put(currentHistory.opt(i));
			newHistory.put(itemJson);
			put(STATE_KEY_REJECTION_HISTORY, newHistory);
		}
	}

	/**
	 * Support method.
	 * 
	 * @param key
	 * @param value
	 * @throws IllegalArgumentException
	 *             if {@code value} is {@link JSONObject#NULL}
	 */
	protected void put(String key, Object value) {
		// A Java null is allowed instead, and org.json's put removes the key for it, so later
		// reads fall back to their defaults.
		if (value == JSONObject.NULL)
			throw new IllegalArgumentException("JSONObject.NULL");

		boolean changed = false;
		Object oldValue;
		try {
			synchronized (this) {
				// The old value is read and the new one written under one lock. The comparison and
				// listener calls run outside it, unless the caller already holds it, as the
				// synchronized increment methods do.
				oldValue = this.state.opt(key);
				this.state.put(key, value);
			}
		} catch (JSONException e) {
			throw new RuntimeException("Invalid JSON: key [" + key + "] value [" + value + "]", e);
		}
		// An unchanged value neither notifies nor persists, so resetting a counter that is already
		// 0 writes nothing.
		changed = !JsonUtils.equals(oldValue, value);

		if (changed) {
			// Notify listeners
			Set<ChangeListener> listeners;
			synchronized (this) {
				listeners = new HashSet<ChangeListener>(changeListeners);
			}
			for (ChangeListener listener : listeners)
				listener.onChange(key, oldValue, value);

			// Each change schedules its own task, and each task writes the full current snapshot,
			// so a later task also carries earlier changes.
			ThreadUtils.runOnBackgroundThread(new StatePersistenceTask());
		}
	}

	public synchronized void registerChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}

	/**
	 * 
	 * @param k
	 *            the number of items to remove
	 * @throws IllegalArgumentException
	 * @throws IndexOutOfBoundsException
	 * @throws NullPointerException
	 */
	public void removeRejectionHistoryItemsFromHead(int k) {
		if (k < 1)
			throw new IllegalArgumentException("Number of items must be positive");

		try {
			synchronized (this) {
				JSONArray oldArray = (JSONArray) this.state.opt(STATE_KEY_REJECTION_HISTORY);

				if (oldArray == null)
					throw new NullPointerException("The history has not been initialized");
				int count = oldArray.length();
				// With history length 3, k = 2 keeps only the entry at index 2 and k = 3 leaves an
				// empty array; k = 4 throws here.
				if (count - k < 0)
					throw new ArrayIndexOutOfBoundsException("Number of items [" + k + "] exceeds history length [" + count + "]");

				JSONArray newArray = new JSONArray();
				for (int i = k; i < count; i++)
					newArray.put(oldArray.get(i));
				put(STATE_KEY_REJECTION_HISTORY, newArray);
			}
		} catch (JSONException e) {
			throw new RuntimeException(e); // this shouldn't happen
		}
	}

	public void resetLaunchesSinceLastDismissal() {
		ThreadUtils.assertExecutingOnMainThread();

		// Like the increments, resets are asserted to run on the main thread before writing.
		put(STATE_KEY_LAUNCHES_SINCE_LAST_DISMISSAL, 0);
	}

	public void resetLaunchesSinceLastDisplay() {
		ThreadUtils.assertExecutingOnMainThread();

		put(STATE_KEY_LAUNCHES_SINCE_LAST_DISPLAY, 0);
	}

	/**
	 * 
	 * @param optIn
	 *            the prompt for input from the user, or {@code null} to reset
	 *            any pending prompts
	 */
	public void setPendingOptInPrompt(OptIn optIn) {
		// Passing null to put removes the key, so getPendingOptInPrompt then returns null; a
		// serialization failure is logged and leaves the stored prompt as it was.
		try {
			// Stored as a serialized JSON string
			put(STATE_KEY_PENDING_OPT_IN_PROMPT, optIn == null ? null : OptIn.toJson(optIn).toString());
		} catch (JSONException e) {
			Log.e("MutableOptInState", "Error serializing opt in to JSON", e);
		}
	}

	public void setResponse(OptInResponse optInResponse) {
		// The argument must not be null, since toJson is called on it before put.
		put(STATE_KEY_RESPONSE_JSON, optInResponse.toJson());
	}

	public synchronized void unregisterChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}
}
