/*
 * Loads the page named by the EXTRA_URL extra in a full-screen web view with Javascript on, and
 * connects the page to PCSingleton through a bridge object. The singleton hears once per instance
 * that the activity was shown (onStart) and, on every finish, that it closed. A progress dialog
 * covers each page load, and cancelling it closes the activity. When the web view can't be
 * created, an error dialog with no retry is shown and the page is never loaded. When a page fails
 * to load, the error dialog offers a reload instead. All dialog texts are looked up by resource
 * name at run time, so the host app must define those strings.
 */
package com.evsavio.android.rewards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.evsavio.android.PCSingleton;
import com.evsavio.android.optin.OptInResponse;
import com.evsavio.android.webkit.WebView;
import com.evsavio.android.webkit.WebViewClientWithJSInterfaceAndControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an SDK page (the shop, a web opt-in prompt) full screen in a web view, given by the "url"
 * extra. The page talks back through the Javascript object "EvsaVio" (or the same methods as
 * native://method?args urls): setOptInResponse(json) with an OptInResponse JSON object, and
 * close().
 */
public class NotificationActivity extends Activity {

    public static final String EXTRA_URL = "url";

    /** The name of the page's Javascript object. */
    public static final String JS_INTERFACE_NAME = "EvsaVio";

    private static final String TAG = "NotificationActivity";

    /**
     * The page's way back to this activity. Javascript calls it on a thread of its own, so the
     * work moves to the UI thread.
     */
    private static class JsInterface {

        /**
         * Both bridge methods post their work to this activity's UI thread.
         */
        private final NotificationActivity activity;

        private JsInterface(NotificationActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void setOptInResponse(final String responseJson) {
            // Hands the answer to PCSingleton on the main thread, the same thread the singleton's
            // other notification callbacks run on.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Malformed JSON and an IllegalStateException from building or storing the
                        // response are only logged; the page stays open.
                        activity.setOptInResponse(new OptInResponse(new JSONObject(responseJson)));
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid opt-in response [" + responseJson + "]", e);
                    } catch (IllegalStateException e) {
                        Log.e(TAG, "Invalid opt-in response [" + responseJson + "]", e);
                    }
                }
            });
        }

        @JavascriptInterface
        public void close() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Goes through the overridden finish below, so a close from the page is
                    // reported to the singleton as well.
                    activity.finish();
                }
            });
        }
    }

    /**
     * Taken from PCSingleton.getInstance at the start of onCreate; it is protected so subclasses
     * can reach it.
     */
    protected PCSingleton mSingleton;

    private WebView webView;
    private ProgressDialog loadingDialog;
    /**
     * Set on the first onStart, so the display is counted once per activity instance.
     */
    private boolean started;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = PCSingleton.getInstance();

        try {
            // The catches go from most to least specific: out of memory, then a failing web view
            // database, then anything else, and each one picks its own message.
            webView = new WebView(this);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Error creating web view", e);
            showErrorDialog("pc_rewards_error_dialog_insufficient_memory_error_message", false);
            // Returns before any content view is set, leaving webView null; for that reason the
            // dialog is shown without retry, since there is nothing to reload.
            return;
        } catch (SQLiteException e) {
            // The web view could not open its database.
            Log.e(TAG, "Error creating web view", e);
            showErrorDialog("pc_rewards_error_dialog_webview_db_error_message", false);
            return;
        } catch (Throwable t) {
            Log.e(TAG, "Error creating web view", t);
            showErrorDialog("pc_rewards_error_dialog_internal_error_message", false);
            return;
        }

        JsInterface jsInterface = new JsInterface(this);
        // Javascript must be on for the page to call the bridge object.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(jsInterface, JS_INTERFACE_NAME);
        webView.setWebViewClient(new WebViewClientWithJSInterfaceAndControl(jsInterface, null) {
            @Override
            public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Fires for every page start, redirects included; showLoading does nothing while
                // the dialog is already up.
                showLoading();
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                Log.e(TAG, "Error " + errorCode + " loading [" + failingUrl + "]: " + description);
                // The loading dialog goes first so that only the error dialog is left on screen;
                // its retry reloads the page.
                hideLoading();
                showErrorDialog("pc_rewards_error_dialog_content_error_message", true);
            }
        });
        setContentView(webView);

        // Shows the dialog at once instead of waiting for onPageStarted; the later call from
        // onPageStarted then finds it already showing.
        showLoading();
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reported once per instance, as onStart repeats on every return to the foreground.
        if (!started) {
            started = true;
            // Gets the launch intent, by which the singleton tells an opt-in prompt (it carries
            // the serialized opt-in extra) from other pages.
            mSingleton.onNotificationDisplayed(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing before the window goes away, so it is not left
        // attached to a destroyed activity.
        hideLoading();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Reports the close before finishing; the page's close(), cancelling the loading dialog
        // and the error dialog's cancel button all reach this method.
        mSingleton.onNotificationClosed(getIntent());
        super.finish();
    }

    /**
     * Passes the page's answer to an opt-in prompt on.
     */
    protected void setOptInResponse(OptInResponse response) {
        mSingleton.setOptInResponse(response);
    }

    private String getStringResource(String name) {
        // getIdentifier returns 0 for a name the app doesn't define, and getString then throws
        // Resources.NotFoundException.
        return getString(getResources().getIdentifier(name, "string", getPackageName()));
    }

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(getStringResource("pc_rewards_loading"));
            loadingDialog.setIndeterminate(true);
            // Back on a slow page cancels the dialog, and the listener below then closes the whole
            // activity.
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
        // showLoading may be called again while the dialog is still showing; this check makes
        // those calls do nothing.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * An error dialog with the message of the given string resource. Cancel closes the activity;
     * retry (if offered) loads the page again.
     */
    private void showErrorDialog(String messageName, boolean retry) {
        // Not cancelable, so back can't dismiss the dialog; only its buttons close it, and both of
        // them act.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getStringResource("pc_rewards_error_dialog_title"))
                .setMessage(getStringResource(messageName))
                .setCancelable(false)
                .setNegativeButton(getStringResource("pc_rewards_error_dialog_cancel_button"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
        if (retry) {
            // Retry is offered only from onReceivedError, where webView exists, so reload always
            // has a view to act on.
            builder.setPositiveButton(getStringResource("pc_rewards_error_dialog_retry_button"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            webView.reload();
                        }
                    });
        }
        builder.show();
    }
}
