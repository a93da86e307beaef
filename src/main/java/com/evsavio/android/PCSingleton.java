package com.evsavio.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evsavio.android.api.ApiRequestExecutor;
import com.evsavio.android.api.AsyncApiRequestExecutor;
import com.evsavio.android.api.ExceptionHandler;
import com.evsavio.android.api.JsonResponseHandler;
import com.evsavio.android.net.UriUtils;
import com.evsavio.android.optin.MutableOptInState;
import com.evsavio.android.optin.OptIn;
import com.evsavio.android.optin.OptInResponse;
import com.evsavio.android.optin.OptInState;
import com.evsavio.android.rewards.NotificationActivity;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's state for one application: its app id, the user's opt-in state and the client of the
 * EvsaVio API.
 *
 * Requests identify the device (device ids, app version) only after the user has opted in;
 * before that, and after a refusal, they carry the anonymous parameters only.
 *
 * API (paths under the base address, all POST with form parameters, answered with a JSON object):
 * /launch on every start (the answer may hold "opt_in", a prompt to show), /opt_in_response with
 * "response" (the OptInResponse JSON), /rewards with "reward_id" and "amount". The shop is the
 * page GET /shop, opened with "api_key" (the app id) in its query.
 */
public class PCSingleton {

    /** The system property that holds the API's base address. */
    public static final String API_URL_PROPERTY = "evsavio.api.url";

    public static final String PARAM_OPT_IN_RESPONSE = "response";
    public static final String PARAM_REWARD_ID = "reward_id";
    public static final String PARAM_REWARD_AMOUNT = "amount";

    private static final String TAG = "PCSingleton";
    private static final String PREFERENCES_NAME = "com.evsavio.android";
    private static final String PREFERENCES_KEY_OPT_IN_STATE = "optInState";

    private static volatile PCSingleton instance;

    private final Context context;
    private final String appId;
    private final MutableOptInState optInState;
    private final ApiRequestExecutor apiRequestExecutor;
    /** Set while a rejection of the history is being sent. */
    private final AtomicBoolean sendingRejection = new AtomicBoolean();

    private PCSingleton(Context context, String appId, boolean debug) {
        this.context = context;
        this.appId = appId;
        this.optInState = new MutableOptInState(context, PREFERENCES_NAME, PREFERENCES_KEY_OPT_IN_STATE);
        this.apiRequestExecutor = new AsyncApiRequestExecutor(debug);
    }

    /**
     * Null until EvsaVio.initialize has run.
     */
    public static PCSingleton getInstance() {
        return instance;
    }

    /**
     * Creates the instance of an application context and starts it: loads the opt-in state, counts
     * the launch, sends it, and sends the rejections left from earlier. A later call with the same
     * application context returns the running instance.
     */
    static synchronized PCSingleton initialize(Context applicationContext, String appId, boolean debug) {
        if (instance != null && instance.context == applicationContext) {
            Log.i(TAG, "Already initialized");
            return instance;
        }
        if (instance != null) {
            instance.apiRequestExecutor.shutdown();
        }
        instance = new PCSingleton(applicationContext, appId, debug);
        instance.start();
        return instance;
    }

    private void start() {
        try {
            optInState.initialize();
        } catch (IOException e) {
            Log.e(TAG, "Error loading opt-in state", e);
        }
        optInState.incrementLaunchesSinceLastDisplay();
        optInState.incrementLaunchesSinceLastDismissal();

        submitAPIRequest("/launch", new ArrayList<NameValuePair>(), new JsonResponseHandler() {
            @Override
            public void handleResponse(JSONObject json) throws JSONException {
                JSONObject optInJson = (json == null) ? null : json.optJSONObject("opt_in");
                if (optInJson != null && !optInState.getHasResponded()) {
                    optInState.setPendingOptInPrompt(OptIn.fromJson(optInJson));
                }
            }
        }, null, null);

        sendRejectionHistory();
    }

    public static void staticRecordException(Throwable throwable, boolean onMainThread, boolean handled) {
        Log.e(TAG, "Exception (main thread: " + onMainThread + ", handled: " + handled + ")", throwable);
    }

    public OptInState getOptInState() {
        return optInState;
    }

    /**
     * The intent of the opt-in prompt waiting to be shown, or null.
     */
    public Intent getPendingNotificationIntent() {
        OptIn prompt = optInState.getPendingOptInPrompt();
        return (prompt == null) ? null : prompt.getIntent(context);
    }

    /**
     * Called on the main thread when a notification activity shows. For an opt-in prompt, it is
     * no longer pending, and it is counted as displayed.
     */
    public void onNotificationDisplayed(Intent notificationIntent) {
        Log.i(TAG, "Notification displayed: " + notificationIntent.getComponent());
        if (!notificationIntent.hasExtra("optIn.serializedJson")) {
            return;
        }
        try {
            optInState.compareAndResetPendingOptInPrompt(OptIn.fromIntent(notificationIntent));
        } catch (JSONException e) {
            Log.e(TAG, "Error reading opt-in from intent", e);
        }
        optInState.incrementDisplayCount();
        optInState.resetLaunchesSinceLastDisplay();
    }

    public void onNotificationClosed(Intent notificationIntent) {
        Log.i(TAG, "Notification closed: " + notificationIntent.getComponent());
    }

    /**
     * Called on the main thread when an opt-in prompt was answered and closed.
     */
    public void onOptInDialogDismissed(OptInResponse response) {
        optInState.incrementDismissalCount();
        optInState.resetLaunchesSinceLastDismissal();
    }

    /**
     * Stores the user's answer and sends it. A refusal goes into the rejection history first and
     * leaves it only once the server has taken it.
     */
    public void setOptInResponse(OptInResponse response) {
        optInState.setResponse(response);
        if (response.getOptedIn()) {
            sendOptInResponse(response, null, null);
        } else {
            optInState.pushRejectionHistoryItem(response);
            sendRejectionHistory();
        }
    }

    /**
     * Sends the oldest rejection of the history, and on success removes it and goes on with the
     * next. A failure leaves the rest for the next launch.
     */
    private void sendRejectionHistory() {
        if (!sendingRejection.compareAndSet(false, true)) {
            return;
        }
        OptInResponse rejection = optInState.peekRejectionHistory();
        if (rejection == null) {
            sendingRejection.set(false);
            return;
        }
        final AtomicBoolean sent = new AtomicBoolean();
        sendOptInResponse(rejection, new JsonResponseHandler() {
            @Override
            public void handleResponse(JSONObject json) {
                optInState.removeRejectionHistoryItemsFromHead(1);
                sent.set(true);
            }
        }, new Runnable() {
            @Override
            public void run() {
                sendingRejection.set(false);
                if (sent.get()) {
                    sendRejectionHistory();
                }
            }
        });
    }

    private void sendOptInResponse(OptInResponse response, JsonResponseHandler jsonResponseHandler,
                                   Runnable onComplete) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_OPT_IN_RESPONSE, response.toJson().toString()));
        submitAPIRequest("/opt_in_response", params, jsonResponseHandler, null, onComplete);
    }

    public void grantReward(String rewardId, int amount) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(PARAM_REWARD_ID, rewardId));
        params.add(new BasicNameValuePair(PARAM_REWARD_AMOUNT, Integer.toString(amount)));
        submitAPIRequest("/rewards", params, null, null, null);
    }

    /**
     * Starts the rewards activity on the shop page.
     */
    public void openShop() {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra(NotificationActivity.EXTRA_URL, buildShopUrl());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The address of the shop page, with the app id as api_key and the request parameters in
     * its query (a page load can't carry the authorization header).
     */
    private String buildShopUrl() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(ApiRequestExecutor.PARAM_API_KEY, appId == null ? "" : appId));
        addParams(params, optInState.getHasOptedIn());
        return UriUtils.appendQuery(URI.create(apiUrl("/shop")), UriUtils.buildQuery(params, true)).toString();
    }

    private static String apiUrl(String path) {
        return System.getProperty(API_URL_PROPERTY) + path;
    }

    private List<NameValuePair> addParams(List<NameValuePair> params, boolean identified) {
        if (identified) {
            return ApiRequestExecutor.addStandardParams(context, params);
        }
        return ApiRequestExecutor.addParams(context, params, ApiRequestExecutor.ANONYMOUS_PARAMS, null, false);
    }

    /**
     * POSTs params to the API path, identified only if the user has opted in by now.
     */
    private void submitAPIRequest(String path, final List<NameValuePair> params,
                                  JsonResponseHandler jsonResponseHandler, ExceptionHandler exceptionHandler,
                                  Runnable onComplete) {
        final String url = apiUrl(path);
        final boolean identified = optInState.getHasOptedIn();
        apiRequestExecutor.submitAPIRequest(new ApiRequestExecutor.RequestBuilder() {
            @Override
            public HttpUriRequest buildRequest() {
                return ApiRequestExecutor.constructAPIRequest(ApiRequestExecutor.RequestMethod.POST, appId, url,
                        addParams(params, identified));
            }
        }, jsonResponseHandler, exceptionHandler, onComplete);
    }
}
