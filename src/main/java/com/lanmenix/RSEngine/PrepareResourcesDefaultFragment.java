package com.lanmenix.RSEngine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/*
 * To perform measurements and progress bar updates use this Fragment or base it
 * to create similar PrepareResouresFragment.
 */
public abstract class PrepareResourcesDefaultFragment extends PrepareResourcesFragmentBase implements View.OnClickListener {
	private static String TAG = "PrepareResourcesDefaultFragment";

	public enum ENUM_STRING_IDS {
		STRING_RWIZ_START, STRING_RWIZ_UNPACKING_RESOURCES, STRING_RWIZ_ERASING_OLD_RESOURCES, STRING_RWIZ_FAILED, STRING_RWIZ_RESOURCES_READY, STRING_RWIZ_DOWNLOAD_START, STRING_RWIZ_DOWNLOAD_PROGRESS_FORMAT, STRING_RWIZ_TRY_AGAIN,
	}

	private int mTryAgainButtonId = 0;
	private int mProgressTextId = 0;
	private int mProgressBarId = 0;

	private Button mTryAgainButton = null;
	private TextView mProgressText = null;
	private ProgressBar mProgressBarView = null;

	/* Create view by inflating child fragment layout. */
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout comes from the subclass and is inflated without attaching, because the
		// Fragment attaches the returned view itself.
		View fragmentView = inflater.inflate(this.getContentViewId(), container, false);
		Resources resources = this.getActivity().getResources();
		String packageName = this.getActivity().getPackageName();

		//
		// Find ID's for elements we need.
		//
		try {
			// Find id for "Try again" button.
			this.mTryAgainButtonId = resources.getIdentifier("btTryAgain", "id", packageName);

			// getIdentifier returns 0 when the package has no such id, so 0 means the view is
			// missing.
			if (this.mTryAgainButtonId != 0) {
				// Button is found, get the reference to the element and set onClic listener to it.
				this.mTryAgainButton = (Button) fragmentView.findViewById(this.mTryAgainButtonId);

				this.mTryAgainButton.setOnClickListener(this);
			}

			// Are we sure we have button with required id?
			if ((this.mTryAgainButtonId == 0) || (this.mTryAgainButton == null)) {
				throw new Exception("PrepareResourcesView MUST contain Button with btTryAgain identifier!");
			}

			// Find id
			this.mProgressTextId = resources.getIdentifier("tvProgress", "id", packageName);

			if (this.mProgressTextId != 0) {
				// TextView is found, get the reference to the element.
				this.mProgressText = (TextView) fragmentView.findViewById(this.mProgressTextId);
			}

			// Are we sure we have text view with required id?
			if ((this.mProgressTextId == 0) || (this.mProgressText == null)) {
				throw new Exception("PrepareResourcesView MUST contain TextView with tvProgress identifier!");
			}

			// Find id
			this.mProgressBarId = resources.getIdentifier("pbProgress", "id", packageName);

			if (this.mProgressBarId != 0) {
				// ProgresBar is found, get the reference to the element.
				this.mProgressBarView = (ProgressBar) fragmentView.findViewById(this.mProgressBarId);
			}

			// Are we sure we have progress bar with required id?
			if ((this.mProgressBarId == 0) || (this.mProgressBarView == null)) {
				throw new Exception("PrepareResourcesView MUST contain ProgressBar with pbProgress identifier!");
			}
		} catch (Exception e) {
			// A missing view is only logged and the view is still returned. An exception skips the
			// lookups after it, so those fields stay null, and setProgress checks each one for
			// null.
			Log.e(TAG, e.getMessage());
		}

		return fragmentView;
	}

	public abstract int getContentViewId();

	/**
	 * The default branch is needed because Java requires a return on every path. It yields "??".
	 */
	protected String getLocalizedStatusString(ENUM_STRING_IDS statusId) {
		switch (statusId) {
		case STRING_RWIZ_START:
			return this.getString(R.string.string_rwiz_start);

		case STRING_RWIZ_UNPACKING_RESOURCES:
			return this.getString(R.string.string_rwiz_unpacking_resources);

		case STRING_RWIZ_ERASING_OLD_RESOURCES:
			return this.getString(R.string.string_rwiz_erasing_old_resources);

		case STRING_RWIZ_FAILED:
			return this.getString(R.string.string_rwiz_failed);

		case STRING_RWIZ_RESOURCES_READY:
			return this.getString(R.string.string_rwiz_resources_ready);

		case STRING_RWIZ_DOWNLOAD_START:
			return this.getString(R.string.string_rwiz_download_start);

		case STRING_RWIZ_DOWNLOAD_PROGRESS_FORMAT:
			return this.getString(R.string.string_rwiz_download_progress_format);

		case STRING_RWIZ_TRY_AGAIN:
			return this.getString(R.string.string_rwiz_try_again);

		default:
			return "??";
		}
	}

	@Override
	protected void onBroadcastReceived(Context context, Intent intent) {
		// One intent may carry several bundles. Each is handled in turn and later ones overwrite
		// the text, so erasing wins over failure and failure wins over unpacking.
		Bundle unpackingBundle = PrepareResourcesHelper.getUnpackingProgressBundle(intent);

		if (unpackingBundle != null) {
			// Progress is expected in the range 0.0 to 1.0.
			float progress = unpackingBundle.getFloat(PrepareResourcesHelper.UP_PROGRESS_ID);
			this.setProgress(ENUM_STRING_IDS.STRING_RWIZ_UNPACKING_RESOURCES, progress, false);
		}

		Bundle failureBundle = PrepareResourcesHelper.getFailedBundle(intent);
		if (failureBundle != null) {
			String errorReason = failureBundle.getString(PrepareResourcesHelper.F_ERROR_REASON_ID);
			if (errorReason == null) {
				this.setProgress(this.getLocalizedStatusString(ENUM_STRING_IDS.STRING_RWIZ_FAILED), 0.0f, true);
			} else {
				// The reason goes on its own line in parentheses, e.g. the failed text, then
				// "\r\n(disk full)".
				this.setProgress(this.getLocalizedStatusString(ENUM_STRING_IDS.STRING_RWIZ_FAILED) + "\r\n" + "(" + errorReason + ")", 0.0f, true);
			}
		}

		Bundle erasingBundle = PrepareResourcesHelper.getErasingProgressBundle(intent);
		if (erasingBundle != null) {
			String directoryBeingErased = erasingBundle.getString(PrepareResourcesHelper.EP_DIRECTORY_ID);
			// A null directory shows as "(null)" through string concatenation.
			this.setProgress(this.getLocalizedStatusString(ENUM_STRING_IDS.STRING_RWIZ_ERASING_OLD_RESOURCES) + " (" + directoryBeingErased + ")", 0.0f, false);
		}
	}

	@Override
	public void onClick(View v) {
		// We have only one button which is "Try again",
		// so if any click event comes we can handle it immediately.
		if (v == this.mTryAgainButton) {
			FragmentActivity supportFragmentActivity = this.getActivity();
			// A detached fragment ignores the click. The fragment tagged FRAGMENT_TAG must exist
			// and be a ResourceWizardBase, or this line throws.
			if (supportFragmentActivity != null) {
				((ResourceWizardBase) supportFragmentActivity.getSupportFragmentManager().findFragmentByTag(ResourceWizardBase.FRAGMENT_TAG)).PrepareResources();
			}
		}
	}

	/**
	 * Set State and progress
	 * 
	 * @param enumStringId
	 *            String ID from the strings.xml through
	 *            ENUM_STRING_IDS.STRING_RWIZ_...
	 * @param progress
	 *            - progress from 0.0 to 1.0
	 * @param tryAgainEnable
	 *            - true to make Try again button visible, false to make it
	 *            invisible (but keep place occupied, same as
	 *            View.INVISIBLE)
	 */
	protected void setProgress(ENUM_STRING_IDS enumStringId, final float progress, final boolean tryAgainEnable) {
		this.setProgress(this.getLocalizedStatusString(enumStringId), progress, tryAgainEnable);
	}

	protected void setProgress(final String textToPresent, final float progress, final boolean tryAgainEnable) {
		// After detach getActivity is null and the update is dropped.
		final Activity activity = this.getActivity();

		if (activity != null) {
			// Widgets are changed only on the UI thread, because callers may run on any thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (PrepareResourcesDefaultFragment.this.mProgressText != null) {
						PrepareResourcesDefaultFragment.this.mProgressText.setText(textToPresent);
					} else {
						Log.e(TAG, "TextView with id=tvProgress not found in PrepareResourcesView");
					}

					if (PrepareResourcesDefaultFragment.this.mProgressBarView != null) {
						// The value is scaled to a bar with a maximum of 100 and truncated: 0.375
						// becomes 37.
						PrepareResourcesDefaultFragment.this.mProgressBarView.setProgress((int) (progress * 100));
					} else {
						Log.e(TAG, "ProgressBar with id=pbProgress not found in PrepareResourcesView");
					}

					if (PrepareResourcesDefaultFragment.this.mTryAgainButton != null) {
						// INVISIBLE keeps the button's space in the layout, so the text and bar do
						// not shift.
						PrepareResourcesDefaultFragment.this.mTryAgainButton.setVisibility(tryAgainEnable == true ? View.VISIBLE : View.INVISIBLE);
					} else {
						Log.e(TAG, "Button with id=btTryAgain not found in PrepareResourcesView");
					}
				}
			});
		}
	}
}
