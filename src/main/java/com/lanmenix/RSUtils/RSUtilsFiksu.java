/*
 * Forwards install and in-app event tracking to a tracking SDK. onCreate initializes the SDK once
 * with the application context and keeps the current activity. setClientId, uploadCustom,
 * uploadPurchase and uploadRegistration then pass that activity to the SDK on the calling thread.
 * Purchase and registration events are chosen by a small integer that maps onto the SDK's enum
 * constants. Any SDK exception is printed rather than thrown.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;

import com.fiksu.asotracking.FiksuTrackingManager;

public class RSUtilsFiksu implements IRSUtilsManagedService
{
    Activity mRefActivity = null;
    /**
     * Once set it stays true for the life of this object, so a recreated activity updates
     * mRefActivity but does not initialize the SDK a second time.
     */
    boolean mInitialized = false;

    public boolean onBackPressed()
    {
        return false;
    }

    public void onCreate(Activity ref)
    {
        mRefActivity = ref;
        if(!mInitialized)
        {
            mInitialized = true;
            //Set the context 
            FiksuTrackingManager.initialize(mRefActivity.getApplication());            
        }
    }

    public void onStart(Activity activity)
    {
    }

    public void onStop(Activity activity)
    {
    }

    public void onDestroy(Activity activity)
    {
        mRefActivity = null;      
    }

    public void onResume(Activity activity)
    {
    }

    public void onPause(Activity activity)
    {
    }

    /**
     * Calls made after onDestroy pass a null activity to the SDK; any exception that results is
     * caught and printed.
     */
    public void setClientId(String clientId)
    {
        try 
        {
            FiksuTrackingManager.setClientId(mRefActivity, clientId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void uploadCustom()
    {
        try 
        {
            //call the custom upload method
            FiksuTrackingManager.uploadCustomEvent(mRefActivity);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * eventNumber 1 to 5 selects EVENT1 to EVENT5. For example, 3 uploads EVENT3 with the given
     * price and currency, while 0 or 6 logs an error and returns without uploading.
     */
    public void uploadPurchase(int eventNumber, double price, String currency)
    {
        try
        {
            FiksuTrackingManager.PurchaseEvent event;
            switch(eventNumber)
            {
             case 1:
                 event = FiksuTrackingManager.PurchaseEvent.EVENT1;
                 break;
             case 2:
                 event = FiksuTrackingManager.PurchaseEvent.EVENT2;
                 break;
             case 3:
                 event = FiksuTrackingManager.PurchaseEvent.EVENT3;
                 break;
             case 4:
                 event = FiksuTrackingManager.PurchaseEvent.EVENT4;
                 break;
             case 5:
                 event = FiksuTrackingManager.PurchaseEvent.EVENT5;
                 break;
             default:
                 Log.e(TAG, String.format("uploadPurchase: Invalid event number %d", eventNumber));
                 return;
            }
            
            FiksuTrackingManager.uploadPurchase(mRefActivity, event, price, currency);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same mapping as uploadPurchase, but only 1 to 3 are accepted; for example 4 logs an error
     * and nothing is sent.
     */
    public void uploadRegistration(int eventNumber)
    {
        try
        {
            FiksuTrackingManager.RegistrationEvent event;
            switch(eventNumber)
            {
             case 1:
                 event = FiksuTrackingManager.RegistrationEvent.EVENT1;
                 break;
             case 2:
                 event = FiksuTrackingManager.RegistrationEvent.EVENT2;
                 break;
             case 3:
                 event = FiksuTrackingManager.RegistrationEvent.EVENT3;
                 break;
             default:
                 Log.e(TAG, String.format("uploadRegistration: Invalid event number %d", eventNumber));
                 return;
            }
            
            FiksuTrackingManager.uploadRegistration(mRefActivity, event);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    private static final String TAG = RSUtilsFiksu.class.getSimpleName();
}
