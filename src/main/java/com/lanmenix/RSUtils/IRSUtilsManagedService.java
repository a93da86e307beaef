package com.lanmenix.RSUtils;

import android.app.Activity;

/**
 * A service the engine registers with RSUtils.addManagedService. RSUtils forwards the host
 * activity's lifecycle to it and asks it about the back key.
 */
public interface IRSUtilsManagedService {
	
	/**
	 * True if the service consumed the back press.
	 */
	public boolean onBackPressed();
	
	public void onCreate(Activity activity);
	
	public void onStart(Activity activity);
	
	public void onResume(Activity activity);
	
	public void onPause(Activity activity);
	
	public void onStop(Activity activity);
	
	public void onDestroy(Activity activity);
}
