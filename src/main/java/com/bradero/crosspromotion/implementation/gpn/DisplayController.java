/*
 * Drives an HtmlAdView used as an interstitial. present launches InterstitialActivity and marks
 * the view Presented, close hides it and broadcasts a closed notification, and
 * initializeJavaScriptState seeds the page with the screen size and a Hidden state.
 */
package com.bradero.crosspromotion.implementation.gpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;

import com.bradero.crosspromotion.implementation.ads.interstitial.InterstitialActivity;
import com.bradero.crosspromotion.implementation.gpn.properties.ScreenSizeProperty;
import com.bradero.crosspromotion.implementation.gpn.properties.StateProperty;
import com.bradero.crosspromotion.implementation.utils.DisplayUtils;
import com.bradero.crosspromotion.implementation.utils.observing.NotificationService;

import java.util.ArrayList;

public class DisplayController extends Controller {
	
	public DisplayController(HtmlAdView view) {
		super(view);
	}
	
	public void close() {
		getView().onModalViewHide();
		getView().hide();
		// Posted only after hiding, with this controller as sender, so observers see the view
		// already hidden.
		NotificationService.instance().postNotification("com.bradero.InterstitialClosed", this);
	}
	
	protected void initializeJavaScriptState() {
		Point displaySize = DisplayUtils.getDisplaySize(getContext());		
	
		ArrayList<JavaScriptProperty> properties = new ArrayList<JavaScriptProperty>();
		properties.add(new ScreenSizeProperty(displaySize.x, displaySize.y));
		properties.add(new StateProperty(HtmlAdViewState.Hidden));
		// Both properties go out in one change event rather than one event each.
		getView().fireChangeEventForProperties(properties);
	}

	public void onBackPressed() {
		getView().onBackPressed();
	}

	public void present(Activity activity) {
		activity.startActivity(new Intent(activity, InterstitialActivity.class));
		// startActivity returns before the activity is shown, so the page sees Presented slightly
		// before the interstitial is actually visible.
		getView().fireChangeEventForProperty(new StateProperty(HtmlAdViewState.Presented));
	}
	
}
