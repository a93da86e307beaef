/*
 * Opens and closes a full-screen promo WebView on the UI thread, wrapped in a RelativeLayout laid
 * over the activity content. show stores the WebView in CrossPromoHelper, so that hide, the back
 * key and CrossPromoWebViewClient can later remove the wrapper and clear that reference.
 */
package com.pellazo;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class WebViewHelper {

	public native static void nativeOnUrlLoad(String url);
	public native static void nativeOnCloseClick();
	
	public static void show(final String url) {
		CrossPromoHelper.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				try {
					RelativeLayout rel = new RelativeLayout(
							CrossPromoHelper.getCurrentActivity());
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);

					rel.setLayoutParams(params);

					WebView webView = new WebView(
							CrossPromoHelper.getCurrentActivity());

					webView.setScrollContainer(true);
					RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT);
					webViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					webView.setLayoutParams(webViewParams);
					webView.setId(666);

					// The wrapper must stay the WebView's direct parent, because back handling, hide and
					// the app-gw link remove the WebView's parent from its own FrameLayout parent.
					rel.addView(webView);

					CrossPromoHelper.getCurrentActivity().addContentView(rel,
							params);

					webView.loadUrl(url);
					webView.getSettings().setJavaScriptEnabled(true);
					// With this client set, link taps in the page go through
					// CrossPromoWebViewClient instead of an outside browser.
					webView.setWebViewClient(new CrossPromoWebViewClient());
					// Only the latest WebView is kept here, and hide and back both act on that
					// one.
					CrossPromoHelper.mWebView = webView;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	public static void hide() {
		CrossPromoHelper.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView webView = CrossPromoHelper.mWebView;
				// A null reference means nothing is shown, so a repeated hide does nothing.
				if (webView != null) {
					((FrameLayout) webView.getParent().getParent()).removeView((View) webView.getParent());
					CrossPromoHelper.mWebView = null;
				}
			}
		});
	}

}
