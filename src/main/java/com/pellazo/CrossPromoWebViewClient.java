/*
 * Decides how links inside the promo WebView load: store links go to an outside viewer, app-gw
 * links close the promo, and the rest load in place.
 */
package com.pellazo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class CrossPromoWebViewClient extends WebViewClient 
{
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) 
	{
		try 
		{
			if (Uri.parse(url).getScheme().equals("market")
					|| Uri.parse(url).getHost() != null && (Uri.parse(url).getHost().contains("play.google.com") 
					|| Uri.parse(url).getHost().contains("play.app.goo.gl")) ) 
			{

				try 
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					((Activity) view.getContext()).startActivity(intent);
					return true;
				} 
				catch (ActivityNotFoundException e) 
				{
					Uri uri = Uri.parse(url);
					view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
				}
				return false;
			}  
			if (Uri.parse(url).getScheme().equals("app-gw")) 
			{
				((FrameLayout) view.getParent().getParent())
				.removeView((View) view.getParent());
				CrossPromoHelper.mWebView = null;
				return false;
			}



			view.loadUrl(url);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Returning true tells the WebView this method handled the URL itself, which also holds
		// after a caught exception.
		return true;
	}

}
