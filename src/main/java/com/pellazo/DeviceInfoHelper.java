/*
 * Answers device and app queries for the game, mostly as strings or numbers that fall back to an
 * empty or default value when a read throws. Most reads go through the activity held by
 * CrossPromoHelper, so setCurrentActivity has to run first; without it they return their fallback.
 * openUrl is the exception, because it reads the activity outside its try block.
 */
package com.pellazo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfoHelper {

	/**
	 * Returned as-is by getIsConnect; it stays 0 until something assigns it.
	 */
	static int mLastConnectState = 0;
	static Boolean mIsLockBackBtn = true;
	
	public static void unlockBackBtn()
	{
		mIsLockBackBtn = false;
	}
	
	/**
	 * Upper-cases only the first character, e.g. "model x" gives "Model x"; null or empty input
	 * gives an empty string.
	 */
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public static void startPushInit() { }
	
	public static void pushNotification(String count) { }
	
	public static String getAdvertisingId()
	{
		// The advertising ID reported here is the same ANDROID_ID value that getUDID reads.
		return getUDID();
	}

	public static long getLastRebootTime() 
	{
		long lastRebootTime = 0;
		try
		{
			// elapsedRealtime counts milliseconds since boot, so this is uptime in whole seconds
			// rather than a boot timestamp, e.g. 3600500 ms gives 3600.
			lastRebootTime = SystemClock.elapsedRealtime() / 1000;
		}                        

		catch(Exception e)
		{
			e.printStackTrace();
		}

		return lastRebootTime;
	}

	public static int getIsObbDownloaded() 
	{
		return 0;
	}

	public static String getMacAddress() 
	{
		String macString = "";
		try
		{
			int oldPriority = -1;
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for(NetworkInterface networkInterface : interfaces)
			{                       
				byte[] mac = networkInterface.getHardwareAddress();
				if(mac == null)
				{
					continue;
				}

				StringBuilder sb = new StringBuilder();  

				for (int i = 0; i < mac.length; i++) 
				{                               
					// Each byte becomes two upper-case hex digits and a colon, e.g. bytes 0x0A and
					// 0x1B give "0A:1B:", and the trailing colon is then dropped.
					sb.append(String.format("%02X:", mac[i]));                      
				}       
				if (sb.length() > 0)
				{
					sb.deleteCharAt(sb.length() - 1);
				}              
				// prefer wlan0 over eth0 over any other interface
				int curPriority = 0;
				if(networkInterface.getName().compareTo("wlan0") == 0)
				{
					curPriority = 2;
				}
				else if(networkInterface.getName().compareTo("eth0") == 0)
				{
					curPriority = 1;
				}
				// Strict greater-than keeps the first interface seen at each priority, and the -1
				// start lets any interface with an address replace the empty default; e.g. eth0
				// then wlan0 ends on wlan0, while two other names keep the first.
				if(curPriority > oldPriority)
				{
					macString = sb.toString();
					oldPriority = curPriority;
				}
			}
		}

		catch(Exception e) 
		{ 

		}

		Log.d("cocos2dx", "mac address: " + macString);
		return macString;
	}

	
	public static String getTimeZone() 
	{
		String timeZoneString = "";

		try
		{
			timeZoneString = TimeZone.getDefault().getID();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return timeZoneString;
	}

	
	public static String getDeviceModel() 
	{
		String modelString = "";

		try
		{
			modelString = getDeviceName();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return modelString;
	}

	
	public static String getDeviceOS() 
	{
		String osString = "";
		try
		{
			osString = Build.VERSION.RELEASE;
		}
		catch (Exception e)
		{
			e.printStackTrace();     
		}

		return osString;
	}

	
	public static String getSystemLocale() 
	{
		String localeString = "en";
		try{
			localeString = Locale.getDefault().getLanguage();
		}

		catch (Exception e)
		{
			e.printStackTrace();     
		}

		return localeString;
	}

	
	public static String getUDID() 
	{
		String deviceID = "";

		try
		{
			// Stays empty when no activity is set or the lookup throws, since the exception is
			// caught here.
			deviceID = Settings.Secure.getString(CrossPromoHelper.getCurrentActivity().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return deviceID;
	}

	public static String getOpenUDID() 
	{
		// Returns the telephony device ID from getIDTelefonia.
		return getIDTelefonia();
	}

	
	public static String getDeviceName() 
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;    
		String deviceName = "";

		try
		{
			// The startsWith check is case-sensitive; e.g. manufacturer "acme" and model "X1" give
			// "Acme X1", while model "acme X1" is used alone as "Acme X1".
			if (model.startsWith(manufacturer)) {
				deviceName = capitalize(model);
			} else {
				deviceName = capitalize(manufacturer) + " " + model;
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();           
		}
		return deviceName;
	}

	public static String getPushId() 
	{
		return "";
	}

	public static boolean hasTelephony(Context context)
	{
		final TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		if (manager == null)
			return false;

		// handle most "normal" phones
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			return true;
		}

		// handle tablets and some weird phones
		PackageManager packageManager = context.getPackageManager();

		if (packageManager == null)
			return false;

		try {
			// hasSystemFeature is looked up by reflection; a failed lookup or call, or a result
			// that is not a Boolean, falls through to false.
			Method method = packageManager.getClass().getMethod("hasSystemFeature", String.class);

			final Object result = method.invoke(packageManager, PackageManager.FEATURE_TELEPHONY);

			if ((result instanceof Boolean))
				return ((Boolean)result).booleanValue();
		}
		catch (Exception localException) {
		}

		return false;
	}
	
	public static String getIDTelefonia() 
	{
		TelephonyManager telManager = null;
		String telefonia = "";
		try 
		{
			telManager = (TelephonyManager) CrossPromoHelper.getCurrentActivity().getSystemService(Context.TELEPHONY_SERVICE);
			
			// The device ID is read only when a TelephonyManager exists and the telephony feature
			// is present; any exception leaves the empty string.
			if (telManager != null && hasTelephony(CrossPromoHelper.getCurrentActivity()) ) {
				telefonia = telManager.getDeviceId();
			}
		} catch (Exception e) 
			{
			e.printStackTrace();
			}
		return telefonia;    
	}

	public static String getOS() 
	{
		String osString = "";
		try
		{
			osString = Build.VERSION.RELEASE;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return osString;
	}

	public static String getSysLocale() 
	{
		String localeString = "en";
		try
		{
			localeString = Locale.getDefault().getLanguage();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return localeString;
	}


	public static String getRegistrationId() 
	{
		return "";
	}

	public static String getScreenResolution() 
	{
		int width, height;
		String screenResolution = "";
		try
		{
			Display display = CrossPromoHelper.getCurrentActivity().getWindowManager().getDefaultDisplay();
			DisplayMetrics displayMetrics = new DisplayMetrics();            
			display.getMetrics(displayMetrics);

			width = displayMetrics.widthPixels;
			height = displayMetrics.heightPixels;
			
			// Pixel size of the default display as width x height, e.g. "1080x1920".
			screenResolution = "" + width + "x" + height;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return screenResolution;
	}
	
	public static float isTablet() 
    {  
        float tablet = 0;

        try 
        {
	        Display display = CrossPromoHelper.getCurrentActivity().getWindowManager().getDefaultDisplay();
	        DisplayMetrics displayMetrics = new DisplayMetrics();
	        display.getMetrics(displayMetrics);
	        // Inches come from pixels over densityDpi, e.g. 1200x1920 at 240 dpi is 5 by 8 inches,
	        // a diagonal of about 9.43, so the result is 1.0.
	        float widthInches = (float) displayMetrics.widthPixels/displayMetrics.densityDpi;
	        float heightInches = (float) displayMetrics.heightPixels/displayMetrics.densityDpi;
	        float screenInches = (float) Math.sqrt((widthInches*widthInches)+(heightInches*heightInches));
	        
	        // screens with a diagonal of 7 inches or more count as tablets
	        if(screenInches >= 7.0)
	        {
	            tablet = 1.0f;
	        }  
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
        }
        
        return tablet;  
    }
	
	public static void openEmail(final String alertTitle)
	{
		
	}
	
	public static void openUrl(final String url)
	{
		// Runs on the UI thread; a null activity here throws to the caller instead of being
		// caught.
		CrossPromoHelper.getCurrentActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{	
					String urlFinal = url;
					if (!urlFinal.startsWith("http://") && !urlFinal.startsWith("https://"))
					{
						urlFinal = "http://" + urlFinal;
					}
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFinal));
					CrossPromoHelper.getCurrentActivity().startActivityForResult(intent, 1441);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	public static int getIsConnect()
	{
		return mLastConnectState;
	}

	
	public static String getAppVersion()
	{
		String result = new String("1.0.0");
		try
		{
			result = CrossPromoHelper.getCurrentActivity().getPackageManager().getPackageInfo(CrossPromoHelper.getCurrentActivity().getPackageName(), 0).versionName;
			// "1.0.0" is kept both when versionName is null and when the lookup throws, since the
			// catch below is empty.
			if(result == null)
			{
				Log.e("AppActivity", "getAppVersion NULL error");
				result = "1.0.0";
			}
		}
		catch (Exception e)
		{
			
		}
		return result;
		
	}
	
}
