/*
 * Retained fragment that runs resource preparation as a broadcast loop over LocalBroadcastManager.
 * onStart calls PrepareResources, which, unless a stage is in progress, broadcasts a finished and
 * successful result through ResourceWizardHelper. The receiver registered in onCreate passes each
 * result to onBroadcastReceived. An unfinished result starts another PrepareResources round. A
 * finished one hands the outcome, plus the subclass's container list on success, to the hosting
 * activity as IResourceWizardListener. Subclasses supply getResourceContainerInfoList and use
 * startWorking and isWorking to mark a stage in progress.
 */
package com.lanmenix.RSEngine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

abstract public class ResourceWizardBase extends Fragment {
	
	public static String FRAGMENT_TAG = "com.lanmenix.RSEngine.ResourceWizardBase";
	
	/**
	 * True between startWorking and the next received result; while it is set, PrepareResources
	 * sends nothing.
	 */
	private boolean mWorking;
	protected Context mApplicationContext;
	
    public interface IResourceWizardListener {
    	public void OnResourceWizardStarted();
    	public void OnResourceWizardFinished(boolean wasSuccessful, ResourceContainerInfo[] resourceContainerInfo);
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain this fragment
        setRetainInstance(true);
        
        // get application context for receiver registration
		mApplicationContext = getActivity().getApplicationContext();
        mWorking = false;
        
        // Paired with the unregister in onDestroy; both use the same stored application context.
        LocalBroadcastManager.getInstance(mApplicationContext).registerReceiver(mMessageReceiver,
        	      new IntentFilter(ResourceWizardHelper.BROADCAST_INTENT_FILTER));
    }
    
    @Override
    public void onDestroy() {
    	
        LocalBroadcastManager.getInstance(mApplicationContext).unregisterReceiver(mMessageReceiver);
    	
        super.onDestroy();
    }
    
    protected void onBroadcastReceived(Context context, Intent intent) { 
    	
    	Bundle bundle = intent.getBundleExtra(ResourceWizardHelper.OPERATION_RESULT_BUNDLE_EXTRA);
    	if (bundle != null) {

    		// Any result clears the working flag, so a later PrepareResources call can broadcast
    		// again.
    		mWorking = false;
    		boolean wasFinished = bundle.getBoolean(ResourceWizardHelper.OR_WAS_FINISHED_ID);
    		boolean wasSuccessfull = bundle.getBoolean(ResourceWizardHelper.OR_WAS_SUCCESSFUL_ID);
    		String errorReason = bundle.getString(ResourceWizardHelper.OR_ERROR_REASON_ID);

    		if (!wasFinished) {
    			// An unfinished result, as built by ResourceWizardHelper.finishStage, leads
    			// straight into the next PrepareResources round.
    			PrepareResources();
    		}
    		else {
    			// A missing reason gets a default text matching the outcome.
    			if (errorReason == null) {
					if (wasSuccessfull) {
	    				errorReason = "Resources were prepared successfully";
					}
					else {
						errorReason = "Resources were not prepared";
					}
    			}
    			// If the activity is gone or does not implement the listener, the exception is
    			// caught and recorded in the reason, and the result is broadcast as failed.
    			try {
    		        ((IResourceWizardListener)getActivity()).OnResourceWizardFinished(
    		        		wasSuccessfull, wasSuccessfull ? getResourceContainerInfoList(context) : null);
    			}
    			catch (Exception e) {
    				e.printStackTrace();
    				errorReason += "/Failed to deliver result to the listener";
    				wasSuccessfull = false;
    			}
    			// Only failures, including a listener that could not be reached, are broadcast
    			// again as failed, carrying the accumulated reason.
    			if (!wasSuccessfull)
    	    		new PrepareResourcesHelper(context).setFailed(errorReason).send();
    		}
    	}
    }
    
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	onBroadcastReceived(context, intent);
        }
      };
    
    @Override
    public void onStart() {
    	super.onStart();
        PrepareResources();
    }
    
    protected void startWorking() {
        // The cast throws if the activity does not implement IResourceWizardListener; a null
        // activity only skips the callback.
        IResourceWizardListener listener = ((IResourceWizardListener)getActivity());
        if (listener != null) {
        	listener.OnResourceWizardStarted();
        }
        mWorking = true;
    }
    
    protected boolean isWorking() {
       	return mWorking;
    }

    abstract protected ResourceContainerInfo[] getResourceContainerInfoList(Context applicationContext);

    public void PrepareResources() {
        if (!isWorking()) {
        	// With no stage running, this immediately broadcasts a finished, successful result.
        	new ResourceWizardHelper(mApplicationContext).finishEntireProcess().send();
        }
    }
	
}
