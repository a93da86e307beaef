package com.lanmenix.RSEngine.GooglePlay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.vending.expansion.downloader.Helpers;
import com.lanmenix.RSEngine.PrepareResourcesDefaultFragment;

public abstract class GooglePlayPrepareResourcesFragment extends PrepareResourcesDefaultFragment 
{
	private static String TAG = "GooglePlayPrepareResourcesFragment";

	@Override
	protected void onBroadcastReceived(Context context, Intent intent) 
	{
        if (GooglePlayPrepareResourcesHelper.getDownloadStartedBundle(intent) != null)
        {
    		this.setProgress(PrepareResourcesDefaultFragment.ENUM_STRING_IDS.STRING_RWIZ_DOWNLOAD_START, 0.0f, false);
        }

        Bundle newDownloadState = GooglePlayPrepareResourcesHelper.getNewDownloadStateBundle(intent);
        if (newDownloadState != null) 
        {
        	int iStatusStrId = Helpers.getDownloaderStringResourceIDFromState(newDownloadState.getInt(GooglePlayPrepareResourcesHelper.DS_STATE_ID));
        	try
        	{
        		this.setProgress(this.getString(iStatusStrId), 0.0f, false);
        	}
        	catch (IllegalStateException e)
        	{
        	}
        }

        Bundle progress = GooglePlayPrepareResourcesHelper.getDownloadProgressBundle(intent);
        if (progress != null) 
        {
        	int downloadedMb = progress.getInt(GooglePlayPrepareResourcesHelper.DP_DOWNLOADED_MB_ID);
        	int totalMb = progress.getInt(GooglePlayPrepareResourcesHelper.DP_TOTAL_MB_ID);
        	float fProgress = progress.getFloat(GooglePlayPrepareResourcesHelper.DP_PROGRESS_ID);
        	
        	try
        	{
            	this.setProgress(String.format(this.getLocalizedStatusString(PrepareResourcesDefaultFragment.ENUM_STRING_IDS.STRING_RWIZ_DOWNLOAD_PROGRESS_FORMAT), 
            			downloadedMb, totalMb), fProgress, false);
        	}
        	catch (IllegalStateException e)
        	{
        	}
        }
        
		super.onBroadcastReceived(context, intent);
	}
}
