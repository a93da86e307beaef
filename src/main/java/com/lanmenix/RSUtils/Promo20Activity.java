/*
 * Hosts Promo20Fragment in a RelativeLayout built in code. The fragment reads the intent extras
 * named here to build its page address.
 */
package com.lanmenix.RSUtils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RelativeLayout;

public class Promo20Activity extends FragmentActivity {

	static public String LANGUAGE_EXTRA = "LANGUAGE_EXTRA";
	static public String GAME_IDENTIFIER_EXTRA = "GAME_IDENTIFIER_EXTRA";
	static public String PLATFORM_EXTRA = "PLATFORM_EXTRA";
	
	/**
	 * Id given to the root layout so the fragment transaction can use it as the container.
	 */
	private final int CONTENT_CONTAINER_ID = 105105;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    RelativeLayout root = new RelativeLayout(this);
	    root.setId(CONTENT_CONTAINER_ID);
	    setContentView(root);

	    FragmentManager fm = getSupportFragmentManager();
	    Promo20Fragment fragment = new Promo20Fragment();
	    FragmentTransaction ft = fm.beginTransaction();
	    // The tag lets the fragment be looked up later by Promo20Fragment.FRAGMENT_TAG.
	    ft.add(CONTENT_CONTAINER_ID, fragment, Promo20Fragment.FRAGMENT_TAG);
	    ft.commit();
	}

}
