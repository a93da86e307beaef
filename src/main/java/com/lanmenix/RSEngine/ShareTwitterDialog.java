/*
 * Shows the given sign-in URL in a full-screen web view with a centred spinner. Each navigation is
 * checked for the callback scheme, and a callback, a page error or a cancel is turned into a
 * single onComplete call, after which the dialog dismisses itself. mCompleted makes that single
 * call hold even when several of these paths fire for the same sign-in.
 */
package com.lanmenix.RSEngine;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

// Dialog that shows Twitter's sign-in page and reports the OAuth verifier, or the cancel, to its listener

public class ShareTwitterDialog extends Dialog {
    // The OAuth callback that ShareTwitter asks for; Twitter sends the browser there when the user decides.
    static final String CALLBACK_URL = "tweet-to-twitter-rsengine-android:";

    public interface OnCompleteListener {
        /**
         * values holds oauth_token and oauth_verifier on success; otherwise error is set.
         */
        void onComplete(Bundle values, Exception error);
    }

    private final String mUrl;
    private OnCompleteListener mListener;
    private boolean mCompleted = false;
    private WebView mWebView;
    private ProgressBar mSpinner;

    public ShareTwitterDialog(Context context, String url) {
        super(context);
        mUrl = url;
        // Fires on Back or an outside touch; a dismiss() from complete does not trigger it.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                complete(null, new ShareTwitterExceptions.ShareTwitterOperationCanceledException());
            }
        });
    }

    /**
     * An outcome reached before a listener is set is still recorded as done, so a listener set
     * later hears nothing.
     */
    public void setOnCompleteListener(OnCompleteListener listener) {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        FrameLayout layout = new FrameLayout(getContext());
        mWebView = new WebView(getContext());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // True stops the web view from loading the callback URL itself.
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The callback is checked here too, in case a navigation starts without passing
                // through shouldOverrideUrlLoading; if both see it, mCompleted drops the second
                // report.
                if (!handleUrl(url)) {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hidden after the first finished page and not shown again for later pages.
                mSpinner.setVisibility(android.view.View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error ends sign-in with this exception, not a cancel.
                complete(null, new Exception("Twitter sign-in page failed: " + errorCode + " " + description));
            }
        });
        layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mSpinner = new ProgressBar(getContext());
        layout.addView(mSpinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Loaded only after both views are attached, so the spinner covers the first load.
        mWebView.loadUrl(mUrl);
    }

    /**
     * Takes the callback URL that ends sign-in: with oauth_verifier it completes with the query
     * values, with denied (the user refused) it completes as cancelled. Other URLs load as usual.
     */
    boolean handleUrl(String url) {
        // A plain prefix test: CALLBACK_URL ends in ':', so any URL of that scheme matches
        // whatever follows.
        if (url == null || !url.startsWith(CALLBACK_URL)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (uri.getQueryParameter("oauth_verifier") != null) {
            Bundle values = new Bundle();
            // Every query parameter is copied, so oauth_token arrives alongside the verifier; for
            // a repeated name only its first value is kept.
            for (String name : uri.getQueryParameterNames()) {
                values.putString(name, uri.getQueryParameter(name));
            }
            complete(values, null);
        } else {
            // Any callback without a verifier, the denied one included, is reported as a cancel.
            complete(null, new ShareTwitterExceptions.ShareTwitterOperationCanceledException());
        }
        return true;
    }

    private void complete(Bundle values, Exception error) {
        // The listener hears one outcome only.
        if (mCompleted) {
            return;
        }
        // Set before the listener runs, so a listener that cancels or dismisses the dialog
        // re-enters complete and returns at once.
        mCompleted = true;
        if (mListener != null) {
            mListener.onComplete(values, error);
        }
        // complete can run when the dialog is no longer on screen, and then nothing is dismissed.
        if (isShowing()) {
            dismiss();
        }
    }
}
