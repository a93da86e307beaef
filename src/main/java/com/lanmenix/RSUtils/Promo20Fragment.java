/*
 * Shows a promo page in a WebView with a close button, a title that follows the page's title and a
 * shade that fades in while a page loads. The first load builds the address from the promo20.url
 * system property or a built-in default, plus the platform, the language and an optional
 * URL-encoded game id from Promo20Activity's intent. After that, the last finished URL is kept in
 * mCachedURL and survives recreation through the saved state. Links are routed by substring checks
 * to the browser, the Play Store app or the Amazon app store. Orientation is locked to portrait on
 * phones and restored when the fragment is removed.
 */
package com.lanmenix.RSUtils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Promo20Fragment extends Fragment  implements View.OnClickListener{

	private static String TAG = "Promo20Fragment";
	
	public static String FRAGMENT_TAG = Promo20Fragment.class.getName() + "-FRAGMENT_TAG"; 
	
    private ImageButton mBackButton;
    private TextView mTitle;
    private WebView mBrowser;
    private View mShade;
    
    /**
     * URL of the last finished page. It stays null until a page completes, and while it is null
     * onCreateView builds the address from the intent.
     */
    private String mCachedURL;
    
    @Override
	public void onClick(View v) {
		if(v.getId() == R.id.close_action){
			getActivity().finish();
		}
	}

    /**
     * True for large and xlarge screens. The masked size class is compared as a number: LARGE is 3
     * and XLARGE is 4.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
    	// Applied only on first creation and only on phones; after recreation the activity keeps
    	// the orientation it already requested.
    	if(savedInstanceState == null && !isTablet(getActivity())) 
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	
    	View view = inflater.inflate(R.layout.promo20_layout, container, false);

    	mBackButton = view.findViewById(R.id.close_action);
    	mBackButton.setOnClickListener(this);
    	
    	mTitle = view.findViewById(R.id.title_text);
    	mTitle.setText("Example Games");
    	
    	mShade = view.findViewById(R.id.shade);
    	
    	mBrowser = view.findViewById(R.id.browser);
    	mBrowser.setWebViewClient(new WebViewClientController());
    	mBrowser.setWebChromeClient(new WebChromeClientController());
    	
    	// A saved URL takes priority over the intent, so a recreated fragment reopens the page the
    	// user had reached.
    	if(savedInstanceState != null)
    		mCachedURL = savedInstanceState.getString("mCachedURL");
    	
    	if(mCachedURL == null){
    		
    		String language = getActivity().getIntent().getStringExtra(Promo20Activity.LANGUAGE_EXTRA);
    		
    		String gameID = getActivity().getIntent().getStringExtra(Promo20Activity.GAME_IDENTIFIER_EXTRA);
    		
    		String platform = getActivity().getIntent().getStringExtra(Promo20Activity.PLATFORM_EXTRA);
    		
    		// Example: platform "android" and language "en" give the base plus "android/?lang=en".
    		// A missing extra is inserted as the text null.
    		String address = System.getProperty("promo20.url", "http://xpromo-server.example/api/xpromo-2.0/")+platform+"/";
    		
    		String url = address+"?lang="+language;
    		
    		if(gameID != null){
    			try {
    				// Only the game id is URL-encoded; language and platform go in as given.
    				url += "&game="+URLEncoder.encode(gameID, "UTF-8");
    			} catch (UnsupportedEncodingException e) {
    				Log.e(TAG, "Game identifier skipped - cannot urlencode!");
    			}    						
    		}
		
    		mBrowser.loadUrl(url);
    	}
    	else{
    		mBrowser.loadUrl(mCachedURL);
    	}
    	
		return view;
    }
    
    @Override
    public void onDestroy(){
        // Only when the fragment is really being removed, not recreated, is the orientation reset
        // to the one the manifest declares for the activity.
        if(isRemoving()){
	        try {
				ActivityInfo info = getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(), PackageManager.GET_META_DATA);
				getActivity().setRequestedOrientation(info.screenOrientation);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        }
        
    	super.onDestroy();
    }
    
	@Override
	public void onSaveInstanceState (Bundle outState){
		
		// Nothing is saved before the first page finishes, so a recreation at that point rebuilds
		// the address from the intent.
		if(mCachedURL != null)
			outState.putString("mCachedURL", mCachedURL);
		
		super.onSaveInstanceState(outState);
	}
    
	class WebChromeClientController extends WebChromeClient{
		
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The page's title replaces the fixed heading once it arrives.
            mTitle.setText(title);
            super.onReceivedTitle(view, title);
        }
	}
	
	class WebViewClientController extends WebViewClient{
		
		private void showActivityIndicator(boolean show){
			if(show){
				// Older platforms lack ViewPropertyAnimator, so there the shade is simply shown or
				// hidden.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {

					mShade.setVisibility(View.VISIBLE);
					mShade.animate().alpha(0.6f).setDuration(200).setListener(
							new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
									mShade.setAlpha(0.6f);
								}
							});

				} else {
					mShade.setVisibility(View.VISIBLE);
				}
			}
			else{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {

					mShade.animate().alpha(0.0f).setDuration(200).setListener(
							new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
									mShade.setAlpha(0.0f);
									// The shade is set to GONE only after the fade ends, so the
									// fade stays visible.
									mShade.setVisibility(View.GONE);
								}
							});

				} else {
					mShade.setVisibility(View.GONE);
				}
			}
		}
		
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	        // Remembers the finished page for onSaveInstanceState and for the next onCreateView.
	        mCachedURL = url;
	        showActivityIndicator(false);
	    }

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	super.onPageStarted(view, url, favicon);
	        showActivityIndicator(true);
	    }

	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        // On an error the shade is hidden at once, without fading.
	        mShade.setVisibility(View.GONE);
	        super.onReceivedError(view, errorCode, description, failingUrl);
	    }
	    
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true keeps each handled link out of the WebView. URLs that match none of
            // the checks get the default handling.
            if (url.contains("xpromo_target=browser")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else if (url.contains("play.google.com/store/apps")) {
                String appId = null;
                // Example: "...details?id=com.example.game&hl=en" yields the appId
                // "com.example.game&hl=en", because everything after "details?id=" is kept.
                int idx = url.indexOf("details?id=");
                if (idx >= 0) {
                    appId = url.substring(idx + "details?id=".length());
                }

                if (appId != null) {
                    try {
                        // Tries the store app's market scheme first. If no app handles it, the web
                        // URL opens instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
                        return true;
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    }
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else if (url.contains("www.amazon.com/gp/mas/dl/android?")) {
                // Moves the query string onto the amzn scheme. Any failure there falls through to
                // opening the original web URL.
                int queryStart = url.indexOf('?');
                if (queryStart != -1) {
                    String query = url.substring(queryStart + 1);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?" + query)));
                        return true;
                    } catch (Exception e) {
                    }
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }
	}
}
