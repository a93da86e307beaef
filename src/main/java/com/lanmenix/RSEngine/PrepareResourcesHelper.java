/*
 * Builds local broadcast intents that report resource preparation status (erasing a directory,
 * unpacking an archive entry with progress, or a failure) and lets receivers read them back. Each
 * setter replaces the held intent with a fresh one that carries one bundle under its status key,
 * then returns the helper for chaining. send() then broadcasts that intent through
 * LocalBroadcastManager inside the app process. The static getters take a received intent and
 * return the bundle for one status, or null when that status is absent, so a receiver can test
 * each in turn. A setter must be called before send(), because mIntent stays null until one is.
 */
package com.lanmenix.RSEngine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class PrepareResourcesHelper
{
    // BROADCAST MESSAGES

    public static String F_ERROR_REASON_ID = "F_ERROR_REASON_ID";
   
    /**
     * Key inside the erasing bundle for the directory path.
     */
    public static String EP_DIRECTORY_ID = "EP_DIRECTORY_ID";

    /**
     * The three UP_ keys sit inside the unpacking bundle: archive name, current file name and a
     * float progress.
     */
    public static String UP_ARCHIVE_NAME_ID = "UP_ARCHIVE_NAME_ID";
    public static String UP_FILENAME_ID = "UP_FILENAME_ID";
    public static String UP_PROGRESS_ID = "UP_PROGRESS_ID";
    
    /**
     * Used only by send() to obtain the LocalBroadcastManager instance.
     */
    protected Context mContext;
    /**
     * Only the most recent status is held, because every setter overwrites this with a new intent.
     */
    protected Intent mIntent;
    
    public PrepareResourcesHelper(Context context)
    {
        mContext = context;
    }
    
    /**
     * Action of every status intent, for example
     * "com.lanmenix.RSEngine.PrepareResourcesHelper-BROADCAST". Receivers register for this action.
     */
    public static String BROADCAST_INTENT_FILTER = PrepareResourcesHelper.class.getName() + "-BROADCAST";

    /**
     * Keys of intent extra bundles containing initialization status message.
     */
 
    public static String WORKING_EXTRA = "WORKING_EXTRA";
    public static String ERASING_PROGRESS_EXTRA = "ERASING_PROGRESS_EXTRA";
    public static String UNPACKING_PROGRESS_EXTRA = "UNPACKING_PROGRESS_EXTRA";
    public static String FAILED_EXTRA = "FAILED_EXTRA";
 
    public PrepareResourcesHelper setErasingProgress(String directoryPath)
    {
        mIntent = new Intent(BROADCAST_INTENT_FILTER);
        Bundle bundle = new Bundle();
        bundle.putString(EP_DIRECTORY_ID, directoryPath);
        mIntent.putExtra(ERASING_PROGRESS_EXTRA, bundle);
        return this;
    }
    
    public PrepareResourcesHelper setFailed(String errorReason)
    {
        mIntent = new Intent(BROADCAST_INTENT_FILTER);
        Bundle bundle = new Bundle();
        bundle.putString(F_ERROR_REASON_ID, errorReason);
        mIntent.putExtra(FAILED_EXTRA, bundle);
        return this;
    }
    
    /**
     * The progress value is stored exactly as given; no range is enforced here.
     */
    public PrepareResourcesHelper setUnpackingProgress(String archiveFileName, String unpackedFileName, float unpackingProgress)
    {
        mIntent = new Intent(BROADCAST_INTENT_FILTER);
        Bundle bundle = new Bundle();
        bundle.putString(UP_ARCHIVE_NAME_ID, archiveFileName);
        bundle.putString(UP_FILENAME_ID, unpackedFileName);
        bundle.putFloat(UP_PROGRESS_ID, unpackingProgress);
        mIntent.putExtra(UNPACKING_PROGRESS_EXTRA, bundle);
        return this;
    }
    
    /**
     * Returns null for an intent that was built by a different setter, which lets a receiver tell
     * which status arrived.
     */
    public static Bundle getErasingProgressBundle(Intent intent)
    {
        return intent.getBundleExtra(ERASING_PROGRESS_EXTRA);
    }
    
    public static Bundle getUnpackingProgressBundle(Intent intent)
    {
        return intent.getBundleExtra(UNPACKING_PROGRESS_EXTRA);
    }
    
    public static Bundle getFailedBundle(Intent intent)
    {
        return intent.getBundleExtra(FAILED_EXTRA);
    }

    public Intent getIntent()
    {
        return mIntent;
    }
    
    /**
     * Sends whatever intent the last setter built, so a repeated send() rebroadcasts the same
     * status.
     */
    public void send()
    {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);
    }

}
