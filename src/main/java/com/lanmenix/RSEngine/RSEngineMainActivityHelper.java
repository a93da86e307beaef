/*
 * Finds the RelativeLayout tagged LAYOUT_TAG inside the view of the fragment tagged FRAGMENT_TAG.
 * A failure along the way is printed and yields null, such as a non-FragmentActivity, a missing
 * fragment or view, or a view of another type.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;

public class RSEngineMainActivityHelper {
	public static RelativeLayout findGameViewLayout(Activity activity) {
		RelativeLayout layout = null;
		try {
			FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
			Fragment f = fm.findFragmentByTag(GameViewFragment.FRAGMENT_TAG);
			View view = f.getView();
			layout = (RelativeLayout)view.findViewWithTag(GameViewFragment.LAYOUT_TAG);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return layout;
	}
}
