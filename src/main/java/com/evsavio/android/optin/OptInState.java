package com.evsavio.android.optin;

/**
 * Read access to the user's opt-in state: the response, the prompt waiting to be shown, the
 * display and dismissal counters and the rejections not yet sent.
 */
public interface OptInState {

	int getDismissalCount();

	int getDisplayCount();

	boolean getHasOptedIn();

	boolean getHasOptedOut();

	boolean getHasResponded();

	int getLaunchesSinceLastDisplay();

	OptIn getPendingOptInPrompt();

	OptInResponse getResponse();

	/**
	 * The oldest rejection not yet removed from the history, or null.
	 */
	OptInResponse peekRejectionHistory();
}
