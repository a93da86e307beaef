/*
 * Shares the current activity and the one open promo WebView between the helpers, and routes back
 * presses to that WebView.
 */
package com.pellazo;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class CrossPromoHelper
{
	public static WebView mWebView = null;
	private static Activity mActivity = null;

	public static void setCurrentActivity(Activity mainActivity)
	{
		CrossPromoHelper.mActivity = mainActivity;
	}

	public static Activity getCurrentActivity()
	{
		return CrossPromoHelper.mActivity;
	}

	public static int onBackPressed() 
	{

		try {

			if (mWebView != null) 
			{
				if (mWebView.canGoBack())
					mWebView.goBack();
				else 
				{
					((FrameLayout) mWebView.getParent().getParent())
							.removeView((View) mWebView.getParent());
					mWebView = null;
				}
				// 1 means the press was handled, by going back or closing; 0 means no WebView is
				// open or removal failed.
				return 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;	
	}

}
