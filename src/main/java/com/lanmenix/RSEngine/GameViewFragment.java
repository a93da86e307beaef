/*
 * Hosts the game surface in a fragment and forwards each lifecycle callback to NativeInterface. It
 * adds "checked" start and resume calls only when the hosting activity reports an active window.
 * onCreateView wraps an RSEngineSurface in a RelativeLayout. The surface is built from the
 * resource container array, which comes from setResourceContainerInfoArray before the fragment is
 * attached or from the saved-state bundle. On resume or regained focus, tryToResume reads a local
 * notification id and payload from the activity's intent. It reports them to native only when the
 * id differs from the last one seen, and that id is kept across saved state.
 */
package com.lanmenix.RSEngine;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class GameViewFragment extends Fragment {
	/**
	 * MainActivityBase looks the fragment up by this tag in setGameLayout and
	 * onWindowFocusChanged.
	 */
	public static String FRAGMENT_TAG = GameViewFragment.class.getName() + "-FRAGMENT_TAG";
	public static String LAYOUT_TAG = GameViewFragment.class.getName() + "-LAYOUT_TAG";
	private static String TAG = GameViewFragment.class.getSimpleName();
    private static String LAST_NOTIFICATION_ID_TAG="LAST_NOTIFICATION_ID_TAG";
    private static String RESOURCE_CONTAINER_INFO_ARRAY_ID_TAG="RESOURCE_CONTAINER_INFO_ARRAY_ID_TAG";

	/**
	 * Static, so it is generated once when the class loads and every instance's layout gets the
	 * same id.
	 */
	private static int LAYOUT_ID = RSEngineUtilities.generateViewId();
    private ResourceContainerInfo []mResourceContainerInfoArray;
    private int mLastNotificationId = 0;
	public GameViewFragment(){
	}

    /**
     * Falls back to true when the activity is null or not a MainActivityBase, because the cast or
     * call throws and is caught. The checked native calls then still happen.
     */
    private boolean isWindowActive() {
        boolean isWindowActive = true;
        try {
            MainActivityBase mainActivityBase = (MainActivityBase)this.getActivity();
            isWindowActive = mainActivityBase.isWindowActive();
        } catch (Exception err) {
            // something wrong. For debug print to logcat that means
            Log.w(TAG, "Failed to query MainActivityBase.isWindowActive(). Assuming YES.");
        }
        return isWindowActive;
    }
    /**
     * Builds a semicolon-separated list of notification types, which can only hold
     * "local_notification" here. Example: extras carry the local-notification flag with id 7, and
     * the first resume reports it with its payload. A later resume with the same intent sees
     * mLastNotificationId == 7 and sends nothing.
     */
    private void tryToResume() {
        if (isWindowActive()) {
            NativeInterface.onResumeChecked(this.getActivity());
            String notificationTypeString = "";
            String receivedUserNotificationMessage = null;
            int notificationId = 0;
            // With no extras, getExtras gives null and the resulting exception is swallowed, so
            // notificationId stays 0 and nothing is reported.
            try
            {
                Bundle bundle = this.getActivity().getIntent().getExtras();
                // Извлекаем сообщение
                boolean isScheduledNotification = bundle.getBoolean(RSEngineNotificationAlarmReceiver.LOCAL_NOTIFICATION_TAG, false);
                if(isScheduledNotification){
                    notificationId = bundle.getInt("id");
                    receivedUserNotificationMessage = bundle.getString("payload");
                }
            }
            catch (Exception err)
            {
            }
            // An id of 0 is stored but never reported, so a notification id seen before is
            // reported again after an intent without one.
            if(mLastNotificationId != notificationId){
                if(notificationId != 0){
                    if(!notificationTypeString.isEmpty())
                        notificationTypeString += ";";
                    notificationTypeString += "local_notification";
                }
                mLastNotificationId = notificationId;
            }
            if(!notificationTypeString.isEmpty()){
                NativeInterface.onReceivedNotification(notificationTypeString, receivedUserNotificationMessage);
            }

        }
    }
    private void tryToStart() {
        if (isWindowActive())
            NativeInterface.onStartChecked(this.getActivity());
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        NativeInterface.onCreate(this.getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the last notification id so the intent that relaunched the activity is not
        // reported twice after recreation.
        if(savedInstanceState != null) {
            mLastNotificationId = savedInstanceState.getInt(LAST_NOTIFICATION_ID_TAG, 0);
            Parcelable[]parcelableArray = savedInstanceState.getParcelableArray(RESOURCE_CONTAINER_INFO_ARRAY_ID_TAG);
            if (parcelableArray != null) {
                @SuppressWarnings("unchecked")
                ResourceContainerInfo[]resourceContainerInfoArray = Arrays.copyOf(parcelableArray, parcelableArray.length, ResourceContainerInfo[].class);
                mResourceContainerInfoArray = resourceContainerInfoArray;
            }
        }

		RelativeLayout layout = new RelativeLayout(this.getActivity());
		layout.setTag(LAYOUT_TAG);
		layout.setId(LAYOUT_ID);
		// The array may be null here if it was neither set before attach nor restored.
		RSEngineSurface surface = new RSEngineSurface(this.getActivity(), this.mResourceContainerInfoArray);
		// Stops the screen from dimming while the game surface is shown.
		surface.setKeepScreenOn(true);
		layout.addView(surface);
        return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();	
		NativeInterface.onDestroy(this.getActivity());
	}

    @Override
    public void onPause() {
        super.onPause();
        NativeInterface.onPause(this.getActivity());
    }
    @Override
    public void onResume() {
        super.onResume();
        NativeInterface.onResume(this.getActivity());
        // The plain native resume is always sent; the checked variant and notification delivery
        // follow only if the window is active.
        tryToResume();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // сохранить чтобы проверить
        outState.putInt(LAST_NOTIFICATION_ID_TAG, this.mLastNotificationId);
        // Saves the array so onCreateView can rebuild the surface with the same containers after
        // recreation.
        outState.putParcelableArray(RESOURCE_CONTAINER_INFO_ARRAY_ID_TAG, this.mResourceContainerInfoArray);
        // Native state is saved at the same point as the fragment's own bundle.
        NativeInterface.nativeSaveInstanceState();

    }

    @Override
	public void onStart() {
		super.onStart();
		NativeInterface.onStart(this.getActivity());
        tryToStart();
	}

    @Override
    public void onStop() {
        super.onStop();
        NativeInterface.onStop(this.getActivity());
    }

    /**
     * Not a Fragment callback; MainActivityBase calls it after updating its focus flag. On gaining
     * focus it replays the checked start and resume, which may have been skipped while the window
     * was inactive.
     */
    public void onWindowFocusChanged(boolean hasFocus){
        if (hasFocus) {
            tryToStart();
            tryToResume();
        }else{
            NativeInterface.onFocusLost(this.getActivity());
        }

    }

    public void setResourceContainerInfoArray(ResourceContainerInfo[] resourceContainerInfoArray) {
        this.mResourceContainerInfoArray = resourceContainerInfoArray;
    }
}
