/*
 * Posts text, with an optional shortened link, to Twitter through twitter4j and reports each
 * share's outcome to the native side. Requests wait in pendingRequests, and the head is the active
 * one. Starting it either restores a stored OAuth token or runs a two-phase login: a request token
 * is fetched on a background thread, then an authentication dialog is shown. After login,
 * performShare shortens the URL if there is one and postStatus updates the status on a background
 * thread. Results come back on the UI thread through dismissCurrentRequest, which advances the
 * queue on success and empties it on failure; setActivity and then init must run before shareURL.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.ArrayList;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

// This file, is a wrapper that handles the calls to twitter

public class ShareTwitter implements ShareTwitterShortenUrl.IShortenUrlFeedback {
	private static final String TAG = "RSEngine.ShareTwitter";

    private String mConsumerKey = null;
    private String mConsumerSecret = null;

    /**
     * Holds the saved access token and secret between runs; null until init.
     */
    private SharedPreferences mPrefs;

    private Twitter mTwitter;
    /**
     * Request token from the first login phase, read by the dialog and by the verifier exchange.
     */
    private RequestToken mReqToken;
    private Activity activity = null;

    private static final String PREF_ACCESS_TOKEN = "accessToken";
    private static final String PREF_ACCESS_TOKEN_SECRET = "accessTokenSecret";
    private static String sharerId = "twitter";
    
    private boolean loggedIn;
    private String legacyIdentifier = null;

    class TwitterShareRequest {
        /**
         * text and identifier are copied with new String, so both must be non-null; url may be
         * null, and the status is then the text alone.
         */
        public TwitterShareRequest(String requestUrl, String requestText, String requestIdentifier) {
            url = requestUrl;
            text = new String(requestText);
            identifier = new String(requestIdentifier);
        }
        public String identifier;
        public String url;
        public String text;
        public String shortUrl = null;
    }

    List<TwitterShareRequest> pendingRequests = new ArrayList<TwitterShareRequest>();

    /**
     * A request is added and started only when the queue is empty; otherwise this call does
     * nothing.
     */
    void enqueueRequest(TwitterShareRequest request) {
        boolean isFirstInQueue = (pendingRequests.size() == 0);
        if (isFirstInQueue) {
            pendingRequests.add(request);
            startPendingRequest();
        }
    }

    void startPendingRequest() {
        if (pendingRequests.size()>0) {
            // login returns true only when loggedIn is set; otherwise it starts a login that calls
            // performShare itself once it succeeds, so sharing here as well would run it twice.
            if (login()) { // Logged in, do request immediately:
                performShare();
            } // else continue loginNewUser...
        }
    }

    /**
     * Throws IndexOutOfBoundsException on an empty queue; callers run only while a request is
     * active.
     */
    TwitterShareRequest getCurrentRequest() {
        return pendingRequests.get(0);
    }

    /**
     * Reports the head request to the native side; on success removes it and starts the next one,
     * while any failure or cancel clears the whole queue. If reporting or indexing throws, the
     * queue is cleared as well.
     */
    private void dismissCurrentRequest(boolean succeeded, boolean cancelled, String errorMessage) {
        try {
            TwitterShareRequest request=pendingRequests.get(0);
            NativeInterface.nativeGameOnShareDoneResult(sharerId, request.identifier, succeeded, cancelled, errorMessage);
            if (succeeded) {
                // start next request
                pendingRequests.remove(0);
                startPendingRequest();
            } else { // Currently: fail whole queue
                dismissAllRequests();
            }
        } catch(Exception ex) {
            Log.e(TAG, "dismissCurrentRequest failed: ", ex.getCause());
            dismissAllRequests();
        }
    }

    private void dismissAllRequests() {
    	pendingRequests.clear();
    }

    private boolean login() {
        if (loggedIn) return true;

        Log.d(TAG, "Logging in");
        // Both stored keys must exist to skip the browser login.
        if (mPrefs.contains(PREF_ACCESS_TOKEN) && mPrefs.contains(PREF_ACCESS_TOKEN_SECRET)) {
            Log.d(TAG, "Login with access token");
            loginAuthorisedUser();
        } else {
            Log.d(TAG, "New User");
            loginNewUser();
        }

        // Not immediately logged in. Will invoke callback...
        return false;
    }

    private void loginAuthorisedUser() {
        try {
            String token = mPrefs.getString(PREF_ACCESS_TOKEN, null);
            String secret = mPrefs.getString(PREF_ACCESS_TOKEN_SECRET, null);
            AccessToken accessToken = new AccessToken(token, secret);
            mTwitter.setOAuthAccessToken(accessToken);
            // A stored token that Twitter rejects shows up only when postStatus fails, which then
            // logs out and removes the stored pair so that the next share logs in afresh.
            performShare();
        } catch (Exception e) {
            Log.i(TAG, "loginAuthorisedUser exception: " + e.getMessage());
            loginNewUser();
        }
    }

    private void loginNewUser() {
        Log.d(TAG, "loginNewUser - phase 1");

        // Fetching the request token is network work, so it runs off the UI thread; the dialog
        // then opens on the UI thread.
        Thread loadTask = new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d(TAG, "Request OAuthRequestToken from Twitter");
                    mReqToken = mTwitter.getOAuthRequestToken("tweet-to-twitter-rsengine-android:///");

                    // Next phase of NewUser login:
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showLoginDialog();
                        }
                    });
                } catch (TwitterException e)  {
                	Log.d(TAG, "Twitter Login error: "+ e.toString());
                	
                	final String msg = e.getMessage();
                	
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            dismissCurrentRequest(false, false, "Twitter login error [2]: "+msg);
                            // Cookies are cleared so that the next login page opens without an
                            // earlier session.
                            CookieSyncManager.createInstance(activity);
                            CookieManager.getInstance().removeAllCookie();
                        }
                    });
                }
            }
        });

        loadTask.start();
    }

    void showLoginDialog() {
        Log.d(TAG, "loginNewUser - phase 2");

        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    String getAuthTokenUrl = mReqToken.getAuthenticationURL();
                    Log.d(TAG, "Next, load URL: " + getAuthTokenUrl);

                    // The dialog loads the authentication page and hands its result bundle or
                    // error to processDialogResult.
                    ShareTwitterDialog dialog = new ShareTwitterDialog(activity, getAuthTokenUrl);
                    dialog.setOnCompleteListener(new ShareTwitterDialog.OnCompleteListener()
                    {
                        @Override
                        public void onComplete(Bundle values, Exception error) {
                            processDialogResult(values, error);
                        }
                    });

                    dialog.show();

                    // Next results from processDialogResult...
                } catch(Exception ex) {
                    Log.d(TAG, "Twitter failed to load login page: " + ex.getCause());
                	
                	final String msg = ex.getMessage();
                	
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            dismissCurrentRequest(false, false, "Twitter login error [3]: "+msg);
                        }
                    });
                }
            }
        });
    }

    // Received from ShareTwitterShortenUrl.java
    @Override
    public void onShortenUrlFinished(String url, String shortenedUrl) {
        // A null shortened URL means shortening failed; the share then fails instead of being
        // posted without the link.
        if (shortenedUrl!=null) {
            // Stored on the head request, where postStatus reads it.
            getCurrentRequest().shortUrl = shortenedUrl;
            postStatus();
        } else {
            Log.i(TAG, "Failed to shorten url");

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    dismissCurrentRequest(false, false, "Shorten URL error");
                }
            });
        }
    }

    void performShare() {
        final ShareTwitterShortenUrl.IShortenUrlFeedback feedback = this;
        final TwitterShareRequest request = getCurrentRequest();

        // Without a URL there is nothing to shorten, so the status is posted at once.
        if (request.url != null) {

            activity.runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        // The shortening task reports to onShortenUrlFinished. A task that fails to
                        // start is routed to the failure path.
                        new ShareTwitterShortenUrl(feedback).execute(new String[] { request.url });
                    } catch (Exception e) {
                        // Wasn't possible to shorten it, so call original callback
                        onShortenUrlFinished(null, null);
                    }   
                }
            });

        } else {
            postStatus();
        }
    }

    void postStatus() {
        final TwitterShareRequest request = getCurrentRequest();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    String status = request.text;
                    // For the text Hello and the short link S, the status becomes Hello S.
                    if (request.shortUrl!=null) {
                        status = status + " " + request.shortUrl;
                    }
                    mTwitter.updateStatus(status);

                    // Reported on the UI thread, as a failure is, so the queue changes there.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            dismissCurrentRequest(true, false, null);
                        }
                    });
                } catch(TwitterException e) {
                    Log.i(TAG, "Failed to updateStatus: "+ e.getCause());

                    final String msg = e.getMessage();
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            dismissCurrentRequest(false, false, "Failed to updateStatus: "+msg);
                            // After a failed post the token is cleared and deleted, so the next
                            // share starts a new login.
                            logout();
                       }
                    });
                }
            }
        });
        thread.start();
    }

    public void processDialogResult(final Bundle values, Exception error) {
        if (error != null) {
            // A cancelled dialog clears the token and is reported as cancelled, directly on the
            // calling thread; any other error is reported as a failure on the UI thread. Both
            // paths clear the queue.
            if (error instanceof ShareTwitterExceptions.ShareTwitterOperationCanceledException) {
                mTwitter.setOAuthAccessToken(null);
                Log.d(TAG, "Twitter auth cancelled");

                dismissCurrentRequest(false, true, null);
            } else {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        dismissCurrentRequest(false, false, "Twitter login error [1]");
                    }
                });
            }

            return;
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d(TAG, "getting token with New oauthVerifier");
                    // The verifier from the dialog bundle is exchanged, together with the saved
                    // request token, for an access token, which is stored for later runs before
                    // the share continues.
                    String oauthVerifier = values.getString("oauth_verifier");
                    AccessToken accessToken = mTwitter.getOAuthAccessToken(mReqToken, oauthVerifier);

                    mTwitter.setOAuthAccessToken(accessToken);
                    saveAccessToken(accessToken);

                    performShare();
                } catch(TwitterException e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            dismissCurrentRequest(false, false, "Twitter auth error");
                        }
                    });
                }
            }
        });

        thread.start();
    }

    private void saveAccessToken(AccessToken accessToken) {
        String token = accessToken.getToken();
        String secret = accessToken.getTokenSecret();

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(PREF_ACCESS_TOKEN, token);
        editor.putString(PREF_ACCESS_TOKEN_SECRET, secret);
        // commit writes synchronously, so the pair is stored before sharing continues.
        editor.commit();
    }

    private void resetAccessToken() {
    	// mPrefs is null until init has run.
    	if( mPrefs != null){
    		SharedPreferences.Editor editor = mPrefs.edit();
    		editor.remove(PREF_ACCESS_TOKEN);
    		editor.remove(PREF_ACCESS_TOKEN_SECRET);
    		editor.commit();
    	} else {
    		Log.w(TAG, "resetAccessToken() called without init?!");
    	}
    }

    /**
     * Needs setActivity first, because the preferences come from the activity; all three strings
     * must be non-null, since each is copied with new String.
     */
    public void init(String consumerKey, String consumerSecret, String legacy) {
    	mConsumerKey = new String(consumerKey);
    	mConsumerSecret = new String(consumerSecret);
    	legacyIdentifier = new String(legacy);

        mPrefs = activity.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE);
        Log.d(TAG, "Got Preferences");

        mTwitter = new TwitterFactory().getInstance();
        Log.d(TAG, "Got Twitter4j");

        mTwitter.setOAuthConsumer(mConsumerKey, mConsumerSecret);
        Log.d(TAG, "Inflated Twitter4j");

        loggedIn=false;
    }

    public void setActivity(Activity act) {
    	this.activity=act;
    }//setActivity

    public void shareURL(final String url, final String text) {
        enqueueRequest(new TwitterShareRequest(url, text, legacyIdentifier));
    }

    /**
     * Queued requests are dropped without any report to the native side.
     */
    public void logout() {
        loggedIn=false;
        if (mTwitter!=null) {
            mTwitter.setOAuthAccessToken(null);
        }
        resetAccessToken();
        dismissAllRequests();
    }
}
