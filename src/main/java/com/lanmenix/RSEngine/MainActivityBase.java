/*
 * Abstract base activity that registers itself as the static shared instance. It builds a content
 * container for the prepare-resources and game fragments, plus a hidden inner container for the
 * resource wizard fragment. onCreate also wires native providers for notifications, purchases,
 * keyboard and game center. Subclasses supply the wizard, the prepare-resources fragment, the
 * purchase and game-center providers, advertising data and the notification receiver class. Wizard
 * callbacks switch the content container between the prepare-resources fragment and
 * GameViewFragment on the UI thread. The activity also forwards activity results, back presses,
 * accelerometer readings and window focus to native code and to GameViewFragment.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pellazo.CrossPromoHelper;

public abstract class MainActivityBase extends FragmentActivity implements IKeyboardControlClient,
        SensorEventListener,
		ResourceWizardBase.IResourceWizardListener {
	private static String TAG = MainActivityBase.class.getSimpleName();
    /**
     * Set in onCreate, so shared() returns the most recently created instance and null before the
     * first onCreate.
     */
    public static MainActivityBase inst;
    private OfferwallManager mOfferwallManager;
    /**
     * Static; onSensorChanged uses it to choose the axis mapping.
     */
    private static boolean mNaturalOrientationPortrait = true;
    /**
     * Time window in milliseconds within which a second back press exits.
     */
    private static long retDelay = 1500;
    private static int CONTENT_FRAGMENT_CONTAINER_ID = RSEngineUtilities.generateViewId();
    private static int PERSISTENT_FRAGMENT_CONTAINER_ID = RSEngineUtilities.generateViewId();
    protected enum ENUM_STRING_IDS{
        STRING_BACK_PRESSED_AGAIN,
    };

    /**
     * Returns "??" for an id that has no case.
     */
    protected String getLocalizedStatusString(ENUM_STRING_IDS id){
        String result = "??";
        switch(id){
            case STRING_BACK_PRESSED_AGAIN:
                result = this.getString(R.string.string_back_pressed_again);
                break;
        }

        return result;
    };

	private SensorManager mSensorManager;
	// Accelerometer
	private Sensor mAccelerometer;
	private ShakeDetector mShakeDetector;
	Toast currentToast;
	protected StatisticsManager mStatisticsManager = null;

    /**
     * Starts true; onWindowFocusChanged updates it before anything else runs.
     */
    private boolean isFocused = true;
    /**
     * Active only when the screen is on, the keyguard is not restricting input and the window has
     * focus. A lit screen showing the lock screen gives false.
     */
    public boolean isWindowActive() {
        boolean isWindowActive = true;
        PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        boolean isPowerScreenOn = powerManager.isScreenOn();
        KeyguardManager keyguardManager = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
        boolean inKeyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();
        isWindowActive = isPowerScreenOn && !inKeyguardRestrictedInputMode;

        if (!isFocused)
            isWindowActive = false;

        return isWindowActive;
    }
    public abstract ResourceWizardBase createResourceWizard(Activity activity);
    public abstract PrepareResourcesFragmentBase createPrepareResourcesFragment();

    public abstract String getAdvertisingId();
    public abstract boolean getAdvertisingTrackingLimited();
    public abstract Class<?> getGameNotificationAlarmReceiverClass();

	/**
	 * A portrait configuration at ROTATION_90 or ROTATION_270, or a landscape one at ROTATION_0 or
	 * ROTATION_180, means the device's natural orientation is landscape.
	 */
	private void detectNaturalOrientation(){
		int orientation = this.getResources().getConfiguration().orientation;
		int rotation= ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		mNaturalOrientationPortrait = true;
		// Detect if the natural orientation is landscape   
		if((orientation== Configuration.ORIENTATION_PORTRAIT&& (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) ||
				(orientation== Configuration.ORIENTATION_LANDSCAPE&& (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))){
			//natural orientation is landscape
			mNaturalOrientationPortrait = false;
		} 
	}
    // open url in an external viewer
    public static void openUrl(final String Url){
    	shared().runOnUiThread(new Runnable() {
            public void run() {
                try{
                    String url = Url;
                    if(!url.startsWith("http://") && !url.startsWith("https://")){
                        url = "http://" + url;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Request code 1112 fits the support library's 16 bits, does not match the
                    // offerwall check in onActivityResult and is only passed on to native.
                    shared().startActivityForResult(intent, 1112);
                }catch(Exception err){
                    err.printStackTrace();
                }
            }
        });
    }


	// shared instance
	public static MainActivityBase shared()
	{
		return inst;
	}
    public View getGameView() {
        View gameView = null;
        try {
            // The game view is the first child of the layout the helper finds; any failure yields
            // null.
            gameView = RSEngineMainActivityHelper.findGameViewLayout(this).getChildAt(0);
        }catch(Exception err){
        }
        return gameView;
    }

    public abstract IGameCenter createGameCenter(Activity activity);
    public abstract IInAppPurchase createInAppPurchases(Activity activity);
    
	/**
	 * The shared instance is set before any code that might call shared(). On recreation,
	 * savedInstanceState is non-null and the fragment manager restores the wizard and content
	 * fragments instead of creating new ones.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// shared instance
		MainActivityBase.inst = this;
        CrossPromoHelper.setCurrentActivity(this);
        mOfferwallManager = new OfferwallManager();
        OfferwallManager.setActivity(this);
        // content layout
        RelativeLayout contentLayout = new RelativeLayout(this);
        contentLayout.setId(CONTENT_FRAGMENT_CONTAINER_ID);
        // persistent layout stores the resource wizard
        RelativeLayout persistentLayout = new RelativeLayout(this);
        persistentLayout.setId(PERSISTENT_FRAGMENT_CONTAINER_ID);
        // persistent layout is not visible
        persistentLayout.setVisibility(View.GONE);

        // add persistent layout to content
        contentLayout.addView(persistentLayout);
        // content layout

        this.setContentView(contentLayout);
        // initialize resource wizard
		if(savedInstanceState == null) {
			// create wizard 
			ResourceWizardBase resourceWizard = createResourceWizard(this);
			// add fragment to view hieararchy
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The tag lets the wizard be found again after the activity is recreated.
            transaction.replace(PERSISTENT_FRAGMENT_CONTAINER_ID, resourceWizard, ResourceWizardBase.FRAGMENT_TAG);
            transaction.disallowAddToBackStack();
            transaction.commit();
		}
		
		if(savedInstanceState == null) {
            // Shows the prepare-resources screen first; the wizard's finish callback later
            // switches to the game.
            this.setPrepareResourcesLayout();
        }
		// Runs on every creation, including recreation.
		NativeInterface.scheduledNotificationsInit(getGameNotificationAlarmReceiverClass());
        IInAppPurchase inAppPurchases = this.createInAppPurchases(this);
        // A subclass returning null skips native purchase setup; the game center provider below is
        // handled the same way.
        if(inAppPurchases != null) {
            NativeInterface.initInAppPurchases(inAppPurchases);
        }
        NativeInterface.setKeyboardProvider(this);
        // game center
        IGameCenter gameCenter = this.createGameCenter(this);
        if(gameCenter != null){
            NativeInterface.setGameCenterProvider(gameCenter);
        }
		// detect orientation
		detectNaturalOrientation();
		
        backPressedMillis = 0;
	}
	// handle return result
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only offerwall results go to the offerwall manager, and checking is enabled only once it
        // is initialised. Every result, including offerwall results, is then forwarded to native.
        if(requestCode == OfferwallManager.OFFERWALL_REQUEST_CODE){
        	mOfferwallManager.onActivityResult(requestCode, resultCode, data);
        	if (mOfferwallManager.is_init == 1)
        		mOfferwallManager.is_can_check = true;
        }	
        // transfer to native
        NativeInterface.handleActivityResult(requestCode, resultCode, data);
   	}
    /**
     * Time of the last unconsumed back press, or 0 when none has happened.
     */
    long backPressedMillis = 0;
    @Override
    public void onBackPressed(){
        // Native code and the cross-promo helper each get first chance to consume the press.
        // Otherwise a toast is shown, and a second press within retDelay exits. Example: a press
        // at 10000 ms and another at 11200 ms gives delta 1200 < 1500, so the activity exits; with
        // the second at 12000 ms, delta is 2000 and the toast and timestamp are renewed instead.
        boolean backPressedResult = NativeInterface.onBackPressed(this);
        if (backPressedResult == true)
            return;
        if (CrossPromoHelper.onBackPressed() == 1 )
            return;
        long current_time = System.currentTimeMillis();
        if(this. backPressedMillis > 0) {
            long currentDeltaTime = current_time - this.backPressedMillis;
            // The delta > 0 check ignores a clock that has stepped backwards.
            if(currentDeltaTime > 0 && currentDeltaTime < retDelay) {
                super.onBackPressed();
                // иначе закроется лишний тост
                try {
                    this.currentToast.cancel();
                }catch(Exception err){
                }
                return;
            }
        }
		this.backPressedMillis = current_time;
        this.currentToast = Toast.makeText(this, getLocalizedStatusString(ENUM_STRING_IDS.STRING_BACK_PRESSED_AGAIN), (int)this.retDelay);
        this.currentToast.show();


    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    public void accelerometerStop(){
        try{
            // This throws if the accelerometer was never started, because the sensor manager is
            // then still null; the exception is logged.
            mSensorManager.unregisterListener(this, mAccelerometer);
        }catch(Exception err){
            Log.w(TAG, "mSensorManager.unregisterListener exception. No accelerometer?!");
        }
    }
    /**
     * Converts the interval from milliseconds to microseconds, so 20 becomes 20000 µs. A fresh
     * ShakeDetector is made on each start, which resets shake state. Returns false if registration
     * fails or throws.
     */
    public boolean accelerometerStart(int interval){
        boolean result = false;
        if(mSensorManager == null)
            mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        if(mSensorManager != null && mAccelerometer == null)
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        try {
            mShakeDetector = new ShakeDetector();
            result = mSensorManager.registerListener(this, mAccelerometer, interval*1000);
        }catch(Exception err){
            Log.w(TAG, "mSensorManager.registerListener exception. No accelerometer?!");
        }
        return result;
    }
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // The timestamp goes from nanoseconds to milliseconds. Each axis is negated and divided by
        // gravity, so a flat portrait-natural device reading z ≈ 9.81 reports about -1.0.
        // Landscape-natural devices swap x and y.
        boolean isShake = mShakeDetector.onSensorChanged(event);

        // adjust values
        if(mNaturalOrientationPortrait)
            NativeInterface.nativeAccelerometerEvent(event.timestamp / 1000000, -event.values[0] / SensorManager.GRAVITY_EARTH, -event.values[1] / SensorManager.GRAVITY_EARTH, -event.values[2] / SensorManager.GRAVITY_EARTH, isShake);
        else
            NativeInterface.nativeAccelerometerEvent(event.timestamp / 1000000, -event.values[1] / SensorManager.GRAVITY_EARTH, -event.values[0] / SensorManager.GRAVITY_EARTH, -event.values[2] / SensorManager.GRAVITY_EARTH, isShake);
    }
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }
    public void onWindowFocusChanged(boolean hasFocus){
        // Set before forwarding, so GameViewFragment's isWindowActive checks see the new focus
        // state.
        this.isFocused = hasFocus;
        super.onWindowFocusChanged(hasFocus);
        try {
            // When no game fragment exists, the null fragment throws and the exception is
            // swallowed.
            GameViewFragment fragment = (GameViewFragment) getSupportFragmentManager().findFragmentByTag(GameViewFragment.FRAGMENT_TAG);
            fragment.onWindowFocusChanged(hasFocus);
        }catch(Exception err){

        }
    }
	public OfferwallManager getOfferwallManager()
	{
		return mOfferwallManager;
	}

	public StatisticsManager getStatisticManager()
	{
		return mStatisticsManager;
	}

	@Override
	public void OnResourceWizardStarted() {
        // Wizard callbacks may arrive off the UI thread, so fragment changes are posted to it.
        runOnUiThread(new Runnable() {
            public void run() {
				setPrepareResourcesLayout();
            }
        });
	}
    @Override
	public void OnResourceWizardFinished(boolean downloadedNewResources, final ResourceContainerInfo[] resourceContainerInfoArray) {
		// New resources lead to the game layout; otherwise the prepare-resources screen is shown.
		if(downloadedNewResources){
			runOnUiThread( new Runnable() {
				public void run() {
			    	setGameLayout(resourceContainerInfoArray);
				}
			});
		}
		else{
			runOnUiThread(new Runnable() {
				public void run() {
			        setPrepareResourcesLayout();
				}});
		}
	}
	
	// SET OPENGL LAYOUT
	public void setGameLayout(ResourceContainerInfo[] resourceContainerInfoArray){
        // A fragment is created only when none with the tag exists, so an existing game fragment
        // keeps its earlier array. A commit after state has been saved throws
        // IllegalStateException, which is logged, and the fragment is then not shown.
        Log.i(TAG, "SET OPENGL VIEW");
        // fragment manager
        FragmentManager fragmentManager = getSupportFragmentManager();
        // search current game view fragment
        GameViewFragment fragment = (GameViewFragment)fragmentManager.findFragmentByTag(GameViewFragment.FRAGMENT_TAG);
        // если обычное состояние
        if(fragment == null)
        {
            // create fragment
            fragment = new GameViewFragment();
            fragment.setResourceContainerInfoArray(resourceContainerInfoArray);
            // begin transaction
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace old fragment
            transaction.replace(CONTENT_FRAGMENT_CONTAINER_ID, fragment, GameViewFragment.FRAGMENT_TAG);
            // commit transaction
            try {
                transaction.commit();
            }catch(IllegalStateException err){
                Log.w(TAG, "setGameLayout for lost activity");
            }
        }
	}

    /**
     * Follows the same pattern as setGameLayout: an existing prepare-resources fragment is kept,
     * and a commit on a stopped activity is logged and dropped.
     */
    public void setPrepareResourcesLayout(){
        Log.i(TAG, "SET PREPARE RESOURCES VIEW");
        // fragment manager
        FragmentManager fragmentManager = getSupportFragmentManager();
        // search current prepare resources fragment
        PrepareResourcesFragmentBase fragment = (PrepareResourcesFragmentBase)fragmentManager.findFragmentByTag(PrepareResourcesFragmentBase.FRAGMENT_TAG);
        // если обычное состояние
        if(fragment == null)
        {
            // create fragment
            fragment = this.createPrepareResourcesFragment();
            // begin transaction
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace old fragment
            transaction.replace(CONTENT_FRAGMENT_CONTAINER_ID, fragment, PrepareResourcesFragmentBase.FRAGMENT_TAG);
            // commit transaction
            try {
                transaction.commit();
            }catch(IllegalStateException err){
                Log.w(TAG, "setPrepareResourcesLayout for lost activity");
            }
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so GameViewFragment.tryToResume reads notification extras
        // from the newest launch.
        super.onNewIntent(intent);
        // keep the latest intent
        this.setIntent(intent);

    }

}
