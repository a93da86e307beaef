/*
 * Connects native code to the Fyber SDK for offer walls and rewarded video. Static entry points
 * forward to the OfferwallManager held by the activity given to setActivity. init starts Fyber on
 * the UI thread and sets is_init to 1. It then schedules a timer that requests a rewarded video,
 * and check_video_delegate keeps the returned intent in adsIntent or clears it. doShowVideo
 * launches that cached intent. onActivityResult then reports the close to native code and calls
 * checkReward. Coins from a currency response reach native code through mVCSListener.
 */
package com.lanmenix.RSEngine;

import android.content.Intent;
import android.util.Log;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.fyber.utils.FyberLogger;
import com.fyber.utils.LoggerListener;

import java.util.Timer;
import java.util.TimerTask;

public class OfferwallManager {
	public static int has_video = 0;
	
	/**
	 * Set to true once a video activity has been launched, and set to false when a result with
	 * OFFERWALL_REQUEST_CODE comes back.
	 */
	private static boolean videoActive = false;

	/**
	 * The video and the offer wall are both launched with this code, so onActivityResult handles
	 * both results the same way.
	 */
	public static int OFFERWALL_REQUEST_CODE = 13;

	/**
	 * TimerTask runs on the timer's own thread, so each tick posts its SDK work to the UI thread.
	 */
	Timer mTimer = new Timer();
	Intent adsIntent = null;
	
	/**
	 * Receives virtual currency notifications and forwards the received coins to native code.
	 */
	public VirtualCurrencyCallback mVCSListener = new VirtualCurrencyCallback() {

		@Override
		public void onRequestError(RequestError error) {

		}

		@Override
		public void onSuccess(VirtualCurrencyResponse response) {
			Log.d("", "VCS coins received - " + response.getDeltaOfCoins());
			
			// The coin delta is cast to int on the callback thread, then captured for the
			// UI-thread runnable.
			final int coins = (int) response.getDeltaOfCoins();
			
			OfferwallManager.m_activity.runOnUiThread(new Runnable() {
		
				@Override
				public void run() {
					nativeOnReceiveReward(30, coins);
					
				}
				
			});
		}

		@Override
		public void onError(VirtualCurrencyErrorResponse error) {

		}
	};
	static MainActivityBase m_activity;
	
	public native static void nativeOnVideoOpened();
	public native static void nativeOnVideoClosed(boolean ok);
	public native static void nativeOnReceiveReward(int type, int value);
	
	/**
	 * Must be called before any static entry point, because each one dereferences m_activity.
	 */
	public static void setActivity(MainActivityBase activity)
	{
		m_activity = activity;
	}

	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
	    // Results with any other request code are ignored.
	    if (requestCode == OFFERWALL_REQUEST_CODE)
	    {
	    	final MainActivityBase act = m_activity;
	    	// The flag is cleared at once on this thread, while the native close notice is posted
	    	// to the UI thread.
	    	OfferwallManager.videoActive = false;
	    	act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					OfferwallManager.nativeOnVideoClosed(true);
				}
			});	    	
	    	
	    	// Asks again for a video and currency after the close, so coins earned in the activity
	    	// can arrive through mVCSListener.
	    	checkReward();
	    }
	    
	}
	
	/**
	 * Forwards to the instance held by the activity, so native code never holds a Java reference.
	 */
	public static void nativeInit(String appId, String token)
	{
		m_activity.getOfferwallManager().init(appId, token);
	}
	
	public static void nativeCheckReward()
	{
		m_activity.getOfferwallManager().checkReward();
	}
	
	public int is_init = 0;
	
	public void checkReward()
	{
		// Returns without effect until init's posted runnable has set is_init to 1. A call made
		// right after nativeInit may still land here.
		if (this.is_init != 1)
		{	  	
			return;
		}
		
		OfferwallManager.m_activity.runOnUiThread(
			  	new Runnable() {
			  		
			  		@Override
			  		public void run()
			  		{
						VirtualCurrencyRequester virtualCurrencyRequester;
						try 
						{
						// The currency requester carries mVCSListener, and check_video_delegate
						// receives the video result and updates adsIntent.
						virtualCurrencyRequester = VirtualCurrencyRequester.create(OfferwallManager.this.mVCSListener);
						RewardedVideoRequester.create(OfferwallManager.this.check_video_delegate).withVirtualCurrencyRequester(virtualCurrencyRequester).request(m_activity);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
			  });		
	}
	
	/**
	 * Gates the timer's requests. doShowVideo clears it, and after that the timer stops
	 * requesting.
	 */
	public Boolean is_can_check = true;
	
	public void init(final String appId, final String token)
	{		
		try {
			OfferwallManager.m_activity.runOnUiThread(
				  	new Runnable() {
				  		
				  		@Override
				  		public void run()
				  		{
					try {
				
						// If Fyber fails to start or the logger setup fails, the exception skips
						// the is_init assignment, so is_init stays 0 and checkReward stays inert.
						Fyber.Settings settings = Fyber.with(appId, m_activity).withSecurityToken(token).start();

						// With both notices off, the SDK stays silent, and rewards reach the
						// player only through native code.
						settings.notifyUserOnReward(false);
						settings.notifyUserOnCompletion(false);
						
						FyberLogger.enableLogging(true);
			            FyberLogger.addLoggerListener(new LoggerListener(){
			                @Override
			                public void log(FyberLogger.Level logLevel, String source, String message, Exception exception){
			                  Log.e("OFFER_LISTENER", source + message);
			                }                
			            });
			            
			            is_init = 1;
			            
						// The first tick runs 5000 ms after scheduling and then every 60000 ms.
						// Each init call adds another task to the same timer.
						try
						{					
							// Periodically check for an available rewarded video while none is cached.
							mTimer.scheduleAtFixedRate(new TimerTask() {

				
								@Override
								public void run()
								{
									if (is_init == 1 && is_can_check)
									{
										m_activity.runOnUiThread(new Runnable() {

											@Override
											public void run()
											{
												try							
												{
													// A cached video is kept and not replaced, so the
													// timer only requests while adsIntent is null.
													if (adsIntent != null)
													{
														return;
													}
											        
													VirtualCurrencyRequester virtualCurrencyRequester = VirtualCurrencyRequester.create(OfferwallManager.this.mVCSListener);
													RewardedVideoRequester.create(OfferwallManager.this.check_video_delegate).withVirtualCurrencyRequester(virtualCurrencyRequester).request(m_activity);
												}
												catch (Exception e)
												{
													e.printStackTrace();
												}
											}
										});
									}
								}
								
							}, 5000, 60000);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

					} catch (Exception e)
					{
						e.printStackTrace();
					}	
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static float nativeIsHasVideo(int arg0)
	{
		// Returns 1 when a video intent is cached and 0 otherwise.
		return m_activity.getOfferwallManager().isHasVideo(arg0);
	}
	
	public static float nativeIsHasOfferwall(int arg0)
	{
		return m_activity.getOfferwallManager().isHasOfferwall(arg0);
	}
	
	public static float nativeGetAvailableReward(int arg0)
	{
		return m_activity.getOfferwallManager().getAvailableReward(arg0);
	}
	
	public static void nativeDoShowOfferwall(int arg0)
	{
		m_activity.getOfferwallManager().doShowOfferwall(arg0);
	}
	
	public static void nativeDoShowVideo(int arg0)
	{
		m_activity.getOfferwallManager().doShowVideo(arg0);
	}
	
	/**
	 * arg0 is ignored, and the result depends only on whether adsIntent is set.
	 */
	public float isHasVideo(int arg0) {
		if (adsIntent != null)
		{
			return 1;
		}
		
		return 0;
	}

	public float isHasOfferwall(int arg0) {
		// Returns 1 for any argument, so native code is always told an offer wall exists.
		return 1;
	}

	public float getAvailableReward(int arg0) {
		return 0;
	}

	/**
	 * A fresh offer wall is requested on each call. Only onAdAvailable acts, and it launches the
	 * intent with OFFERWALL_REQUEST_CODE.
	 */
	public void doShowOfferwall(int arg0) {
		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try							
				{
					MainActivityBase act = m_activity;
					OfferWallRequester.create(new RequestCallback() {
						@Override
						public void onAdAvailable(Intent intent) {
							m_activity.startActivityForResult(intent, OFFERWALL_REQUEST_CODE);
						}
						
						@Override
						public void onAdNotAvailable(AdFormat adFormat) {
						}
						
						@Override
						public void onRequestError(RequestError requestError) {
						}
					}).request(act);		
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
		});
	}

	public void doShowVideo(int arg0)
	{
		// Does nothing when no video is cached, and does not notify native code in that case.
		if (adsIntent == null)
		{
			return;
		}
		
		is_can_check = false;
			
		has_video = 0;
		
		final OfferwallManager self = this;
		// The intent checked above is the one shown, even if a refresh drops the cache meanwhile.
		final Intent intent = adsIntent;
		
		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try							
				{
					NativeInterface.activity.startActivityForResult(intent, self.OFFERWALL_REQUEST_CODE);
					OfferwallManager.videoActive = true;
					OfferwallManager.nativeOnVideoOpened();
					// The cache is cleared only after the launch succeeds. If the launch throws,
					// the intent stays cached while is_can_check stays false.
					self.adsIntent = null;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
	

	/**
	 * Holds only the newest result: an available ad replaces adsIntent, and no ad or a request
	 * error sets it to null.
	 */
	public RequestCallback check_video_delegate = new RequestCallback(){

		@Override
		public void onAdAvailable(Intent intent) {
			adsIntent = intent;
		}
		
		@Override
		public void onAdNotAvailable(AdFormat adFormat) {
			adsIntent = null;
		}
		
		@Override
		public void onRequestError(RequestError requestError) {
			adsIntent = null;
		}
	};

	private RequestCallback offerwallCallback = new RequestCallback() {

		@Override
		public void onAdAvailable(Intent intent) {
			Log.d("", "Ad is available");
			m_activity.startActivityForResult(intent, OFFERWALL_REQUEST_CODE);
		}

		@Override
		public void onAdNotAvailable(AdFormat adFormat) {
			Log.d("", "No ad available");
		}

		@Override
		public void onRequestError(RequestError requestError) {
			Log.d("", "Something went wrong with the request: " + requestError.getDescription());
		}
	};
}
