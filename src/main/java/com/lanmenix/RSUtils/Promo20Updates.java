/*
 * Tracks whether promo content has changed since it was last shown, using two integer timestamps
 * stored in private shared preferences. checkForUpdates fetches a JSON file on a new thread and
 * stores its last-update value. promoWasDisplayed copies that value into the display timestamp,
 * and hasUpdates compares the two.
 */
package com.lanmenix.RSUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Promo20Updates {
		
	private static String PREFERENCE_NAME = Promo20Updates.class.getSimpleName() + "-PREFERENCE";
	private static String UPDATE_TIMESTAMP_PREFERENCE = "UPDATE_TIMESTAMP_PREFERENCE";
	private static String DISPLAY_TIMESTAMP_PREFERENCE = "DISPLAY_TIMESTAMP_PREFERENCE";
	
	private static String TAG = "Promo20Updates";
	
	// Written by the update check's thread and by the UI thread.
	private volatile int mUpdateTimestamp = 0;
	private volatile int mDisplayTimestamp = 0;
	
	private Context mApplicationContext;
	
	public Promo20Updates(Context aContext){
		mApplicationContext = aContext;
		loadSettings(mApplicationContext);
	}
	
	private void loadSettings(Context aContext){
		SharedPreferences settings = aContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		mUpdateTimestamp = settings.getInt(UPDATE_TIMESTAMP_PREFERENCE, 0);
		mDisplayTimestamp = settings.getInt(DISPLAY_TIMESTAMP_PREFERENCE, 0);
	}
	
	private int processJSON(String aJSON) throws JSONException{
		// Throws JSONException when the key is missing or not convertible to an int, which leaves
		// the stored timestamp unchanged.
		return new JSONObject(aJSON).getInt("last-update");
	}

	/**
	 * Synchronized so that writes from the worker thread and from the caller's thread do not
	 * interleave through this object. commit writes to storage before returning.
	 */
	private synchronized void saveSettings(Context aContext){
		SharedPreferences settings = aContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor toEdit = settings.edit();
		toEdit.putInt(UPDATE_TIMESTAMP_PREFERENCE, mUpdateTimestamp);
		toEdit.putInt(DISPLAY_TIMESTAMP_PREFERENCE, mDisplayTimestamp);
		toEdit.commit();
	}
	
	public void checkForUpdates(){
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Same base address as the promo page, with a fixed file path appended.
					URL url = new URL(System.getProperty("promo20.url", "http://xpromo-server.example/api/xpromo-2.0/") + "android/last-update.json");
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					try {
					     BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
					     
					     BufferedReader br = new BufferedReader(new InputStreamReader(in));
					     StringBuilder sb = new StringBuilder();
					     String line = null;
					     while((line = br.readLine()) != null)
					    	 sb.append(line);

					     String json = sb.toString();
					     
					     // Parsing happens before saving, so a malformed reply skips saveSettings
					     // entirely.
					     mUpdateTimestamp = processJSON(json);
					     
					     saveSettings(mApplicationContext);
					     
					} catch (JSONException e) {
						Log.w(TAG, "Malformed JSON!");
					} finally {
						// Disconnect runs even after a parse failure. IO errors from reading then
						// reach the outer handler.
						urlConnection.disconnect();
					}        
				} catch (MalformedURLException e) {
					Log.w(TAG, "Malformed url!");
				}catch (IOException e){
					Log.w(TAG, "Cannot connect to update server!");
				}
			}
		});
		t.start();
	}
	
	public boolean hasUpdates(){
		// Example: an update timestamp of 5 and a display timestamp of 3 means there are updates.
		// After promoWasDisplayed both are 5, and this stays false until a larger value is
		// fetched.
		return mUpdateTimestamp > mDisplayTimestamp;
	}
	
	public void promoWasDisplayed(){
		mDisplayTimestamp = mUpdateTimestamp;
		saveSettings(mApplicationContext);
	}
	
	public void reset(){
		// Zeroing both keeps hasUpdates false until a fetched value above zero arrives.
		mUpdateTimestamp = 0;
		mDisplayTimestamp = 0;
		saveSettings(mApplicationContext);
	}
}
