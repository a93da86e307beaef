/*
 * Builds intents for the Google Play expansion-file download stage. Each setter replaces the
 * inherited mIntent with a fresh intent on BROADCAST_INTENT_FILTER that carries a single extras
 * bundle under its own key. The static getters read that bundle back on the receiving side and
 * return null when the intent carries a different kind of update.
 */
package com.lanmenix.RSEngine.GooglePlay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanmenix.RSEngine.PrepareResourcesHelper;

public class GooglePlayPrepareResourcesHelper extends PrepareResourcesHelper {

	static public String DP_DOWNLOADED_MB_ID = "DP_DOWNLOADED_MB_ID";
	static public String DP_TOTAL_MB_ID = "DP_TOTAL_MB_ID";
	static public String DP_PROGRESS_ID = "DP_PROGRESS_ID";
	
	static public String DS_STATE_ID = "DS_STATE_ID";
	
	/**
	 * A receiver tells the three kinds of update apart by which static getter returns non-null.
	 */
	static public String DOWNLOAD_PROGRESS_EXTRA = "DOWNLOAD_PROGRESS_EXTRA";
	static public String DOWNLOAD_STATE_EXTRA = "DOWNLOAD_STATE_EXTRA";
	static public String DOWNLOAD_STARTED_EXTRA = "DOWNLOAD_STARTED_EXTRA";
	
	public GooglePlayPrepareResourcesHelper(Context context){
		super(context);
	}

	/**
	 * Returns this so the call chains straight into the inherited send(). A second setter called
	 * before send() replaces this progress intent.
	 */
	public GooglePlayPrepareResourcesHelper setDownloadProgress(int aDownloadedMB, int aTotalMB, float aProgress){
		mIntent = new Intent(BROADCAST_INTENT_FILTER);
		Bundle extras = new Bundle();
		extras.putInt(DP_DOWNLOADED_MB_ID, aDownloadedMB);
		extras.putInt(DP_TOTAL_MB_ID, aTotalMB);
		extras.putFloat(DP_PROGRESS_ID, aProgress);
		mIntent.putExtra(DOWNLOAD_PROGRESS_EXTRA, extras);
		return this;
	}
	
	/**
	 * The bundle is left empty because its presence alone marks the start.
	 */
	GooglePlayPrepareResourcesHelper setDownloadStarted(){
		mIntent = new Intent(BROADCAST_INTENT_FILTER);
		Bundle extras = new Bundle();
		mIntent.putExtra(DOWNLOAD_STARTED_EXTRA, extras);
		return this;
	}
	
	GooglePlayPrepareResourcesHelper setNewDownloadState(int newState){
		mIntent = new Intent(BROADCAST_INTENT_FILTER);
		Bundle extras = new Bundle();
		extras.putInt(DS_STATE_ID, newState);
		mIntent.putExtra(DOWNLOAD_STATE_EXTRA, extras);
		return this;
	}
	
	static Bundle getNewDownloadStateBundle(Intent aIntent){
		return aIntent.getBundleExtra(DOWNLOAD_STATE_EXTRA);
	}
	
	static Bundle getDownloadStartedBundle(Intent aIntent){
		return aIntent.getBundleExtra(DOWNLOAD_STARTED_EXTRA);
	}
	
	static Bundle getDownloadProgressBundle(Intent aIntent){
		return aIntent.getBundleExtra(DOWNLOAD_PROGRESS_EXTRA);
	}
}
