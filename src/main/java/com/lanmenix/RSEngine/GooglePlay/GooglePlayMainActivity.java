package com.lanmenix.RSEngine.GooglePlay;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.lanmenix.RSEngine.IInAppPurchase;
import com.lanmenix.RSEngine.MainActivityBase;
import com.lanmenix.RSEngine.ResourceWizardBase;
import com.savegame.SavesRestoringPortable;

public abstract class GooglePlayMainActivity extends MainActivityBase
{
	private static String TAG = "GooglePlayMainActivity";
	  
    private AdvertisingIdClient.Info mAdvertisingInfo;

	public abstract Class<?> getGameDownloaderServiceClass();
	public abstract void setupResources(GooglePlayResourceWizard resourceWizard);
	public abstract String getGPLicenceKey(); 
	
	@Override
	public abstract Class<?> getGameNotificationAlarmReceiverClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		SavesRestoringPortable.DoSmth(this);
		
	    super.onCreate(savedInstanceState);
	    if (savedInstanceState == null)
	    {
	        (new Thread(new Runnable()
	        {
	            @Override
	            public void run()
	            {
                    try {
                        mAdvertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
	            }
	        })).start();
	    }
	}

	@Override
	public ResourceWizardBase createResourceWizard(Activity activity)
	{
		GooglePlayResourceWizard wizard = new GooglePlayResourceWizard();
		wizard.init(this.getGameDownloaderServiceClass());
		
		return wizard;
	}

	@Override
	public IInAppPurchase createInAppPurchases(Activity activity)
	{
		IInAppPurchase inAppPurchase = null;
		
		String licenceKey = this.getGPLicenceKey();
		
		if (licenceKey != null)
		{
			GooglePlayInAppPurchase purchaseExpansion = new GooglePlayInAppPurchase(this);
			purchaseExpansion.initGooglePlayPurchases0("");
			purchaseExpansion.initGooglePlayPurchases1(licenceKey);
			
			inAppPurchase = purchaseExpansion;
		}
		
		return inAppPurchase;
	}
	
	@Override
	public String getAdvertisingId() 
	{
		return this.mAdvertisingInfo != null ? this.mAdvertisingInfo.getId() : null;
	}

	@Override
	public boolean getAdvertisingTrackingLimited() 
	{
		return this.mAdvertisingInfo != null ? this.mAdvertisingInfo.isLimitAdTrackingEnabled() : false;
	}
}
