package com.lanmenix.RSEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/*
 * To perform measurements and progress bar updates use this Fragment or base it
 * to create similar PrepareResouresFragment.
 */
public abstract class PrepareResourcesFragmentBase extends Fragment {
	private static String TAG = "PrepareResourcesFragmentBase";
	/**
	 * The tag uses the base class name, e.g.
	 * "com.lanmenix.RSEngine.PrepareResourcesFragmentBase-TAG", and is the same for every subclass.
	 */
	public static String FRAGMENT_TAG = PrepareResourcesFragmentBase.class.getName() + "-TAG";

	// Receiving intents from download service and resources unpacker
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every local broadcast matching the filter is passed to the subclass.
			PrepareResourcesFragmentBase.this.onBroadcastReceived(context, intent);
		}
	};

	/**
	 * Everything will be done in BroadcastReceiver
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Register BroadcastReceiver to receive notification about progress
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.mMessageReceiver, new IntentFilter(PrepareResourcesHelper.BROADCAST_INTENT_FILTER));

		// Registration here is paired with unregistration in onDestroyView, so each created view
		// has exactly one active receiver.
		super.onActivityCreated(savedInstanceState);
	}

	protected abstract void onBroadcastReceived(Context context, Intent intent);

	/**
	 * Call createContentView to instantiate proper layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return this.createContentView(inflater, container, savedInstanceState);
	}

	public abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	@Override
	public void onDestroyView() {
		// Unregister since the view is being destroyed.
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.mMessageReceiver);

		// Unregistering happens before super, while the fragment is still attached and getActivity
		// is not null.
		super.onDestroyView();
	}
}
