/*
 * Runs the Play expansion-file stage of resource preparation as a fragment that also acts as the
 * downloader library's client. AddDownloadableXAPK and init must have run before PrepareResources,
 * since it reads the file list and the service class. PrepareResources either hands off to the
 * default wizard when every file is present, or starts the downloader service and creates a client
 * stub whose connection follows onStart and onStop. Service callbacks become progress, started and
 * state broadcasts through GooglePlayPrepareResourcesHelper. Terminal states end the stage through
 * ResourceWizardHelper, either as finished or with an error message.
 */
package com.lanmenix.RSEngine.GooglePlay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.lanmenix.RSEngine.DefaultResourceWizard;
import com.lanmenix.RSEngine.ResourceWizardHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GooglePlayResourceWizard extends DefaultResourceWizard implements IDownloaderClient{
	
	private String TAG = GooglePlayResourceWizard.class.getSimpleName();
	
	private List<XAPKFile> XAPKS = null;
	private Class<?> DownloaderServiceClass = null;
	
	private IStub mDownloaderClientStub;
	IDownloaderService mRemoteService;
	
	/**
	 * Last state handled by onDownloadStateChanged. The value -1 matches no library state, so the
	 * first report after each new stub always passes the change check.
	 */
	int prevState = -1;
	
	/**
	 * One expected expansion file: main or patch, its version code and its expected byte size.
	 */
	class XAPKFile{
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;
		
		private String TAG = "ResourceWizard.XAPKFile";

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
		
		public boolean Delivered(Context context){
			String fileName = getXAPKFileName(context); 
			// A negative size skips the size comparison, so only existence at the library's save
			// path counts.
			if(mFileSize < 0){
				File fileForNewFile =
			            new File(Helpers.generateSaveFileName(context, fileName));
				return fileForNewFile.exists();
			}
			
			Log.i(TAG, "Delivered? FileName="+fileName);
			// The last argument false tells the library not to delete a file whose size does not
			// match.
			return Helpers.doesFileExist(context, fileName, mFileSize, false);
		}
		
		public String getXAPKFileName(Context context) {
			return Helpers.getExpansionAPKFileName(context, mIsMain, mFileVersion);
		}
	}	

	/**
	 * Creates the list on first use and records the file for delivery checks. It also registers
	 * the file's library name with the default wizard as an archive.
	 */
	public void AddDownloadableXAPK(boolean isMain, int fileVersion, long fileSize, boolean useExtExtension){
		if(XAPKS == null)
			XAPKS = new ArrayList<XAPKFile>();
		
		XAPKFile xapk =  new XAPKFile(isMain, fileVersion, fileSize);
		XAPKS.add(xapk);
		AddExtensionResourceArchive(xapk.getXAPKFileName(mApplicationContext), useExtExtension);
	}
	
	@Override
	public void PrepareResources(){
		// Repeated calls while isWorking() reports a running stage return at once.
		if(isWorking())
			return;
		
		// All files are already present, so the download is skipped and the default wizard
		// continues.
		if(ResourcesDelivered(mApplicationContext)){
			super.PrepareResources();
			return;
		}

		FragmentActivity activity = getActivity(); 
		// With no attached activity, neither the service nor the notification intent can be built,
		// so nothing is started.
		if(activity == null)
			return;
		
		startWorking();
		
        // Tapping the download notification reopens this activity class. CLEAR_TOP brings back the
        // existing instance instead of stacking a new one.
        Intent notifierIntent = new Intent(activity, activity.getClass());
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, notifierIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        try {
        	// Start the download service if a download is required
            int packageVersionCode = DownloaderClientMarshaller
                    .startDownloadServiceIfRequired(activity, pendingIntent, DownloaderServiceClass);
            // A nonzero code means the service was started for a download. The stub then waits for
            // onServiceConnected. It connects now only if the fragment is resumed; otherwise
            // onStart makes the connection.
            if (packageVersionCode != 0) {
            	// Download is to be started
            	Log.i(TAG, "Download is to be started");
            	mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloaderServiceClass);
            	prevState = -1;
            	if (isResumed())
            		mDownloaderClientStub.connect(activity);
            	return;
            }
            else{
                // simply move forward - resources should be downloaded
                if(ResourcesDelivered(mApplicationContext)){
                	// Maybe something/somehow has already happened!?
                	Log.i(TAG, "No download required - trying again to PrepareResources");
                	// The files appeared between the two checks, so the stage finishes normally.
                	new ResourceWizardHelper(activity)
                		.finishStage()
                		.send();
                }
                else{
                	Log.i(TAG, "No download required - but resources are not delivered? WTF??");
                	new ResourceWizardHelper(activity)
            			.finishWithError("No download required - but resources are not delivered!")
            			.send();
                }
                
        	}
        } catch (Exception e) {
        	// Any exception from starting the service, not just a missing class, ends the stage
        	// with that exception's message.
        	Log.i(TAG, "No download service class found! WTF??");
        	e.printStackTrace();
        	new ResourceWizardHelper(activity)
        		.finishWithError("No download service class: "+e.getLocalizedMessage())
        		.send();
        }

	}
	
	/**
	 * Returns true when no files were registered. Otherwise it returns false at the first file
	 * that Delivered rejects, and later files are not checked.
	 */
	protected boolean ResourcesDelivered(Context context){
		
		if(XAPKS != null){
			for(XAPKFile xapk: XAPKS)
				if(!xapk.Delivered(context))
					return false;
		}
		return true;
	}

	public Messenger getMessengerForDownloadService(){
		return mDownloaderClientStub != null ? mDownloaderClientStub.getMessenger() : null;
	}
	
	public void init(Class<?> aDownloadServiceClass){
		DownloaderServiceClass = aDownloadServiceClass;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((GooglePlayMainActivity)getActivity()).setupResources(this);
	}

	// DOWNLOAD SERVICE CALLBACKS
	
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
        // Example: 52,428,800 of 104,857,600 bytes gives a fraction of 0.5 and reports 50 of 100
        // MB. The MB values are truncated by integer division.
        float progressFrac = (float)progress.mOverallProgress / progress.mOverallTotal;
        
        new GooglePlayPrepareResourcesHelper(mApplicationContext)
        	.setDownloadProgress(
        			(int)(progress.mOverallProgress / 1024 / 1024), 
        			(int)(progress.mOverallTotal / 1024 / 1024), 
        			progressFrac)
        	.send();
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// Consecutive duplicate reports are dropped, so a terminal state ends the stage only once
		// per change.
		if(prevState != newState){
			if(newState == IDownloaderClient.STATE_COMPLETED){
				Log.i(TAG, String.format("onDownloadStateChanged==IDownloaderClient.STATE_COMPLETED (%d)", newState));
				onFinishedDownload(true, null);
			}
			else{
				
				String message = null;
				try{
					// When the lookup throws, message stays null and the branches below fall back
					// to the state's constant name.
					message = mApplicationContext.getResources().getString(Helpers.getDownloaderStringResourceIDFromState(newState));
				}
				catch(Exception e){
					Log.w(TAG, String.format("State string was not found for state: %d", newState));
				}
				if(newState == IDownloaderClient.STATE_FAILED){
					Log.i(TAG, "onDownloadStateChanged==IDownloaderClient.STATE_FAILED");
					onFinishedDownload(false, message == null ? "STATE_FAILED" : message);
				}
				else if(newState == IDownloaderClient.STATE_FAILED_CANCELED){
					Log.i(TAG, "onDownloadStateChanged==IDownloaderClient.STATE_FAILED_CANCELED");
					onFinishedDownload(false, message == null ? "STATE_FAILED_CANCELED" : message);
				}
				else if(newState == IDownloaderClient.STATE_FAILED_FETCHING_URL){
					Log.i(TAG, "onDownloadStateChanged==IDownloaderClient.STATE_FAILED_FETCHING_URL");
					onFinishedDownload(false, message == null ? "STATE_FAILED_FETCHING_URL" : message);
				}
				else if(newState == IDownloaderClient.STATE_FAILED_SDCARD_FULL){
					Log.i(TAG, "onDownloadStateChanged==IDownloaderClient.STATE_FAILED_SDCARD_FULL");
					onFinishedDownload(false, message == null ? "STATE_FAILED_SDCARD_FULL" : message);
				}
				else if(newState == IDownloaderClient.STATE_FAILED_UNLICENSED){
					Log.i(TAG, "onDownloadStateChanged==IDownloaderClient.STATE_FAILED_UNLICENSED");
					onFinishedDownload(false, message == null ? "STATE_FAILED_UNLICENSED" : message);
				}
				else{
					// Non-terminal states, such as downloading or paused, are only broadcast as
					// state updates.
					new GooglePlayPrepareResourcesHelper(mApplicationContext).setNewDownloadState(newState).send();
				}
			}
		}
	
		// Updated even when the state is unchanged, so the next report is compared against this
		// one.
		prevState = newState;
	}

	public void onFinishedDownload(boolean success, String errorMessage)
	{
		if(success){
			Log.i(TAG, "Download has finished!");
			new ResourceWizardHelper(mApplicationContext).finishStage().send();
		}
		else{
			Log.i(TAG, "Download has failed!");
			try{
				// If no service has connected yet, mRemoteService is null; the resulting exception
				// is printed and ignored like any other.
				mRemoteService.requestAbortDownload();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			
			if(errorMessage == null)
				errorMessage = "Download has failed";
			
			new ResourceWizardHelper(mApplicationContext).finishWithError(errorMessage).send();
		}
	}
	
	@Override
	public void onServiceConnected(Messenger messenger) {
        // Gives the service this client's messenger so that progress and state callbacks reach
        // this object. The started broadcast goes out only after that.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(messenger);
        mRemoteService.onClientUpdated(getMessengerForDownloadService());

    	new GooglePlayPrepareResourcesHelper(mApplicationContext).setDownloadStarted().send();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The stub exists only once PrepareResources has chosen to download. This ties the service
		// connection to the fragment's started state.
		if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(getActivity());
        }
	}

	@Override
	public void onStop() {
		super.onStop();
		if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(getActivity());
        }
	}
	
}
