/*
 * Builds and sends the result broadcasts that ResourceWizardBase listens for. Each finish method
 * replaces mIntent with a fresh intent holding a bundle of finished, successful and optional
 * reason values, then returns this. Calls therefore chain, as in new
 * ResourceWizardHelper(ctx).finishStage().send(). send must follow one of the finish methods,
 * since mIntent starts null.
 */
package com.lanmenix.RSEngine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class ResourceWizardHelper {
	
	/**
	 * Action string shared by the sender and the receiver's IntentFilter, built from the class
	 * name plus -BROADCAST.
	 */
	public static String BROADCAST_INTENT_FILTER = ResourceWizardHelper.class.getName() + "-BROADCAST";
	public static String OPERATION_RESULT_BUNDLE_EXTRA = "OPERATION_RESULT_BUNDLE_EXTRA";
	public static String OR_WAS_FINISHED_ID = "OR_WAS_FINISHED_ID";
	public static String OR_WAS_SUCCESSFUL_ID = "OR_WAS_SUCCESSFUL_ID";
	public static String OR_ERROR_REASON_ID = "OR_ERROR_REASON_ID";

	Intent mIntent;
	private Context mContext;
	
	public ResourceWizardHelper(Context applicationContext) {
		mContext = applicationContext;
		mIntent = null;
	}
	
	public Intent getIntent() {
		return mIntent;
	}
	
	public void send() {		
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIntent);
	}

	public ResourceWizardHelper finishEntireProcess() {
		mIntent = new Intent(BROADCAST_INTENT_FILTER);
		Bundle bundle = new Bundle();
		bundle.putBoolean(OR_WAS_FINISHED_ID, true);
		bundle.putBoolean(OR_WAS_SUCCESSFUL_ID, true);
		mIntent.putExtra(OPERATION_RESULT_BUNDLE_EXTRA, bundle);
		return this;
	}
		
	public ResourceWizardHelper finishWithError(String reason) {
		mIntent = new Intent(BROADCAST_INTENT_FILTER);
		Bundle bundle = new Bundle();
		bundle.putBoolean(OR_WAS_FINISHED_ID, true);
		// Marked finished but unsuccessful, so the receiver reports failure to the listener with
		// this reason.
		bundle.putBoolean(OR_WAS_SUCCESSFUL_ID, false);
		bundle.putString(OR_ERROR_REASON_ID, reason);
		mIntent.putExtra(OPERATION_RESULT_BUNDLE_EXTRA, bundle);
		return this;
	}
	
	public ResourceWizardHelper finishStage() {
		mIntent = new Intent(BROADCAST_INTENT_FILTER);
		Bundle bundle = new Bundle();
		// Not finished tells the receiver to start another preparation round instead of reporting
		// to the listener.
		bundle.putBoolean(OR_WAS_FINISHED_ID, false);
		bundle.putBoolean(OR_WAS_SUCCESSFUL_ID, true);
		mIntent.putExtra(OPERATION_RESULT_BUNDLE_EXTRA, bundle);
		return this;
	}

}
