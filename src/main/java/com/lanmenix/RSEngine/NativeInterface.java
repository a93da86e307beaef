/*
 * Connects an Android activity to a native game engine through JNI. Lifecycle methods from
 * onCreate to onDestroy forward to the native entry points and to RSUtils. Static helpers supply
 * paths, device facts and version data, and start platform services such as HTTP requests,
 * dialogs, sharing, purchases, notifications, the keyboard and image saving, whose outcomes return
 * through the native callback methods. All state is static: the activity and context set by
 * onCreate, the pause flag and accelerometer interval shared by lifecycle and sensor methods, and
 * optional providers whose wrappers do nothing while null. onCreate must run first, and onResume
 * and onPause are expected to alternate.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.lanmenix.RSUtils.RSUtils;

import java.util.Locale;
import java.util.UUID;

public class NativeInterface {

	private static String TAG = "NativeInterface";
	/**
	 * Set by onCreate and cleared by onDestroy; most helpers dereference it directly, so they
	 * assume onCreate has run.
	 */
	public static Activity activity = null;
	/**
	 * Assigned only when onCreate receives a non-null activity; the identifier, network and
	 * keyboard helpers read it.
	 */
	private static Context mApplicationContext;
	/**
	 * Requested sensor interval, where 0 means the accelerometer is off; it survives onPause so
	 * that onResume can restart the sensor.
	 */
	private static int mAccelerometerUpdateInterval = 0;
	/**
	 * Starts true so the first onResume sees the expected paused state; only onResume and onPause
	 * change it.
	 */
	private static boolean bPaused = true;
	private static ShareFacebook facebook;
	/**
	 * Installed by initInAppPurchases; while null, every purchase wrapper returns without doing
	 * anything.
	 */
	private static IInAppPurchase iab;
	static ShareTwitter twitter;
	static RSEngineScheduledNotifications scheduledNotifications;
	static Class<?> notificationAlarmClass;
	/**
	 * While null, the gc methods do nothing and gcIsAuth returns false.
	 */
	static IGameCenter gameCenterProvider;
	private static IKeyboardControlClient keyboardProvider;

	/**
	 * The native methods are bound from the libraries loaded in onCreate; calling one before those
	 * loadLibrary calls throws UnsatisfiedLinkError.
	 */
	public native static void nativeCreate(Activity act, Context context, String dataPath);

	public native static void nativeStart();

	public native static void nativeResume();

	public native static void nativePause();

	public native static void nativeDestroy(Activity act);

	public native static void nativeRender();

	public native static void nativeStop();

	public native static void nativeSaveInstanceState();

	public native static void nativeTouch(int touchType, int pointerId, int x, int y, boolean isPenInput);

	protected native static void nativeAccelerometerEvent(long time, float x, float y, float z, boolean isShake);

	public native static void nativeOGLCreated();

	public native static void nativeResize(int new_width, int new_height, int screen_orientation);

	public native static void nativeCharacter(char character);

	public native static void nativeKey(int key, boolean isPressed);

	public native static void nativeAddResourceContainer(int containerId, String path, int priority, int platform);

	public native static void nativeHttpRequestHandler(boolean success, String reqId, int httpResultCode, String resultText, byte[] resultData, String filePath);

	public native static void nativeGameOnShareDoneResult(String requestId, String ResultText, boolean isError, boolean isCancelled, String ErrorText);

	public native static void nativeInAppPurchaseResult(String requestId, String purchaseData, String signature, String restoredUnixTimeStamp);

	public native static void nativeReceivedNotification(String data, String userData);

	protected native static void nativeSaveImageToMediaStoreResult(boolean isSuccessful, String url, String taskId);

	/**
	 * Receives the button index computed in showMessageBox along with the pointer handed to
	 * showMessageBox, passed through unchanged.
	 */
	public native static void nativeMessageBoxCallback(int buttonIndex, long nativePointer);

	public native static void nativeAvailableProductsFinished(RSEngineInAppProductInfo[] infos, String[] productIds);

	public native static void nativeAvailableProductsFailed(String requestId, String errorMessage);

	public native static void nativeComposingText(String text);
	
	public native static void nativeSetWindowVisibleDisplayFrame(int left, int top, int right, int bottom);
	
	public native static void nativeGameCenterAuthCallback(boolean success, String username, String requestId);
	public native static void nativeGameCenterRankCallback(boolean success, String errorText, String resultText, long rank, int total);	

	/**
	 * Codes returned by getInterfaceOrientation; 0 covers a missing activity or a configuration
	 * that is neither portrait nor landscape.
	 */
	private static int JNI_InterfaceOrientation_Portrait = 1;
	private static int JNI_InterfaceOrientation_PortraitFlipped = 2;
	private static int JNI_InterfaceOrientation_Landscape = 3;
	private static int JNI_InterfaceOrientation_LandscapeFlipped = 4;

	private static int JNI_InterfaceOrientation_Unknown = 0;

	public static int Touch_Begin = 1;
	public static int Touch_Move = 2;
	public static int Touch_End = 3;
	public static int Touch_Cancel = 4;

	/**
	 * The app's private data directory, not its cache.
	 */
	public static String GetProfilesPath() {
		return activity.getApplicationInfo().dataDir;
	}

	/**
	 * A shared public pictures folder on external storage, resolved without the activity.
	 */
	public static String GetPicturesPath() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}

	public static String GetCachesPath() {
		return activity.getCacheDir().getAbsolutePath();
	}

	/**
	 * Returns the same cache directory as GetCachesPath, so temporary and cached files share one
	 * folder.
	 */
	public static String GetTempPath() {
		return activity.getCacheDir().getAbsolutePath();
	}

	/**
	 * Each identifier getter catches any failure, such as a missing service or permission, logs a
	 * warning and returns null instead of throwing.
	 */
	public static String getAndroidId() {
		String ret;
		try {
			ret = Settings.Secure.getString(mApplicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			ret = null;
			Log.w(TAG, "Failed to obtain Android Id!");
		}
		return ret;
	}

	public static String getDeviceId() {
		String ret;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
			ret = telephonyManager.getDeviceId();
		} catch (Exception e) {
			ret = null;
			Log.w(TAG, "Failed to obtain Device Id!");
		}

		return ret;
	}

	public static String getMacAddress() {
		String ret;
		try {
			WifiManager wifiMan = (WifiManager) mApplicationContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			ret = wifiInfo.getMacAddress();
		} catch (Exception e) {
			ret = null;
			Log.w(TAG, "Failed to obtain Mac Address!");
		}
		return ret;
	}

	/**
	 * True only when an active network exists and reports itself connected; a null active network
	 * counts as offline.
	 */
	public static boolean checkInternetConnection() {
		ConnectivityManager cm = (ConnectivityManager) mApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public static int getDPI() {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi;
	}

	/**
	 * Manufacturer and model joined by a single space.
	 */
	public static String getDeviceModelString() {
		return String.format("%s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL);
	}

	/**
	 * Formats the release and incremental build as "release (Build incremental)".
	 */
	public static String getAndroidVersionString() {
		return String.format("%s (Build %s)", android.os.Build.VERSION.RELEASE, android.os.Build.VERSION.INCREMENTAL);
	}

	public static int getAndroidSDK() {
		return Build.VERSION.SDK_INT;
	}

	// compound: 0xhhhhwwww
	public static long getDeviceResolution() {
		// Example: 1080 wide and 1920 high pack to (1920 << 16) | 1080 = 0x07800438; a reader
		// recovers the width with & 0xFFFF and the height with >> 16.
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = 0;
		int heigth = 0;

		// Display.getSize(Point) first appears at API level 13; earlier releases offer only
		// getWidth and getHeight.
		if (android.os.Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			heigth = size.y;
		} else {
			width = display.getWidth(); // deprecated
			heigth = display.getHeight(); // deprecated
		}

		return width | (heigth << 16);
	}

	/**
	 * Plain holder filled by getProductVersionInformation; any field it leaves unset stays null or
	 * 0.
	 */
	public static class VersionInformation {
		private String mProductId;
		private String mVersionString;
		private long mVersion;
		private int mBuildNumber;
		private String mProductName;

		public void setProductId(String s) {
			mProductId = s;
		}

		public String getProductId() {
			return mProductId;
		}

		public String getVersionString() {
			return mVersionString;
		}

		/**
		 * Stores only the display string; the numeric version comes from the three-int overload
		 * below.
		 */
		public void setVersion(String v) {
			mVersionString = v;
		}

		// compound: Major*65536 + Minor*256 + patch
		public void setVersion(int major, int minor, int revision) {
			// Example: 2.5.13 gives (2<<16)|(5<<8)|13 = 131072 + 1280 + 13 = 132365; minor and
			// revision stay in their own bits only while below 256.
			mVersion = (major << 16) | (minor << 8) | revision;
		}

		public long getVersion() {
			return mVersion;
		}

		public int getBuildNumber() {
			return mBuildNumber;
		}

		public void setBuildNumber(int buildNumber) {
			mBuildNumber = buildNumber;
		}

		public String getProductName() {
			return mProductName;
		}

		public void setProductName(String productName) {
			mProductName = productName;
		}
	}

	/**
	 * Collects the package id, the version name and code, a parsed numeric version, and the
	 * optional build number and product name resources. A failure anywhere in the outer block is
	 * printed, and the partly filled result is still returned; a null versionName, for example,
	 * stores "null[code]" as the string but leaves the numeric version, build number and product
	 * name unset.
	 */
	public static VersionInformation getProductVersionInformation() {

		VersionInformation result = new VersionInformation();

		try {
			String productId = activity.getPackageName();
			result.setProductId(productId);

			PackageInfo pi = activity.getPackageManager().getPackageInfo(productId, 0);

			{
				// Example: versionName 1.4.2 with versionCode 57 stores "1.4.2[57]".
				result.setVersion(pi.versionName + "[" + String.valueOf(pi.versionCode) + "]");

				// try to parse version string; missing or non-numeric parts count as 0
				String[] versionParts = pi.versionName.split("\\.");

				// Each part is parsed on its own, so "1.4" gets revision 0 from the index
				// exception, and "1.4b.2" gets minor 0 but revision 2.
				int major = 0;
				try {
					major = Integer.parseInt(versionParts[0]);
				} catch (Exception e) {
				}
				int minor = 0;
				try {
					minor = Integer.parseInt(versionParts[1]);
				} catch (Exception e) {
				}
				int revision = 0;
				try {
					revision = Integer.parseInt(versionParts[2]);
				} catch (Exception e) {
				}

				result.setVersion(major, minor, revision);
			}

			// get build number if available
			{
				// getIdentifier returns 0 when the app defines no integer resource
				// app_build_number; the build number then stays 0.
				int resourceId = activity.getResources().getIdentifier("app_build_number", "integer", productId);
				if (resourceId != 0) {
					result.setBuildNumber(activity.getResources().getInteger(resourceId));
				}
			}

			// get product name if available
			{
				// Same lookup for a string resource; without it the product name stays null.
				int resourceId = activity.getResources().getIdentifier("app_product_name", "string", productId);
				if (resourceId != 0) {
					result.setProductName(activity.getResources().getString(resourceId));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Delegates to MainActivityBase; a null activity, or one of another class whose
	 * ClassCastException is caught here, yields null.
	 */
	public static String getAdvertisingId() {
		try {
			MainActivityBase activity = (MainActivityBase) NativeInterface.activity;
			if (activity != null)
				return activity.getAdvertisingId();
		} catch (Exception e) {
			Log.w(TAG, "getAdvertisingId exception!");
		}
		return null;
	}

	/**
	 * Same delegation as getAdvertisingId, returning false when no MainActivityBase is available.
	 */
	public static boolean getAdvertisingTrackingLimited() {
		try {
			MainActivityBase activity = (MainActivityBase) NativeInterface.activity;
			if (activity != null)
				return activity.getAdvertisingTrackingLimited();
		} catch (Exception e) {
			Log.w(TAG, "getAdvertisingTrackingLimited exception!");
		}
		return false;
	}

	/**
	 * The default locale's lowercase language code, e.g. "en".
	 */
	public static String GetCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Created once on first use but rebound to the current activity on every access, so it follows
	 * a recreated activity; getTwitter works the same way.
	 */
	static ShareFacebook getFacebook() {
		if (facebook == null) {
			facebook = new ShareFacebook();
		}
		facebook.setActivity(activity);
		return facebook;
	}

	static ShareTwitter getTwitter() {
		if (twitter == null) {
			twitter = new ShareTwitter();
		}
		twitter.setActivity(activity);
		return twitter;
	}

	/**
	 * Combines the configuration orientation with the display rotation. Example: portrait at
	 * ROTATION_0 or ROTATION_90 gives 1, and at ROTATION_180 or ROTATION_270 gives 2; landscape
	 * splits into 3 or 4 the same way, and anything else gives 0.
	 */
	public static int getInterfaceOrientation() {
		if (activity == null)
			return JNI_InterfaceOrientation_Unknown;

		int orient = activity.getResources().getConfiguration().orientation;

		Display disp = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rot = disp.getRotation();

		if (orient == Configuration.ORIENTATION_PORTRAIT) {
			if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_90) {
				return JNI_InterfaceOrientation_Portrait;
			} else {
				return JNI_InterfaceOrientation_PortraitFlipped;
			}
		} else if (orient == Configuration.ORIENTATION_LANDSCAPE) {
			if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_90) {
				return JNI_InterfaceOrientation_Landscape;
			} else {
				return JNI_InterfaceOrientation_LandscapeFlipped;
			}
		}

		return JNI_InterfaceOrientation_Unknown;
	}

	/**
	 * Starts the request from the UI thread. If building or executing HttpDataRequest throws
	 * there, native code hears of the failure at once under the same requestId, with result code 0
	 * and null text, data and path.
	 */
	public static void performHttpDataRequest(final String verb, final String url, final String headers, final byte[] requestData, final String requestId) {
		Log.i(TAG, "performHttpDataRequest. verb=" + verb + " url=" + url + " rid=" + requestId);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					new HttpDataRequest(requestId, headers, requestData).execute(verb, url);
				} catch (Exception ex) {
					nativeHttpRequestHandler(false, requestId, 0, null, null, null);
				}
			}
		});
	}

	/**
	 * Same pattern for HttpFileRequest, with the identical failure callback.
	 */
	public static void performHttpFileRequest(final String verb, final String url, final String requestId) {
		Log.i(TAG, "performHttpFileRequest. verb=" + verb + " url=" + url + " rid=" + requestId);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					new HttpFileRequest(requestId).execute(verb, url);
				} catch (Exception ex) {
					nativeHttpRequestHandler(false, requestId, 0, null, null, null);
				}
			}
		});
	}

	/**
	 * The dialog is built on the calling thread and created and shown on the UI thread.
	 */
	public static void showMessageBox(String title, String message, String positiveButton, String nagativeButton, String neutralButton, long native_pointer) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		// The button index passed to native code is derived from the dialog's button constant:
		// 0 the positive button has been pressed
		// 1 the negative button has been pressed
		// 2 the neutral button has been pressed
		final OnClickListener result = new OnClickListener() {
			long nativePointer = 0;

			// init lets the anonymous listener capture the pointer when it is created and return
			// itself for chaining.
			public OnClickListener init(long pointer) {
				nativePointer = pointer;
				return this;
			}

			// which is DialogInterface.BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) or
			// BUTTON_NEUTRAL (-3), so Math.abs(which) - 1 yields 0, 1 or 2; the callback runs on a
			// new thread, not on the UI thread.
			public void onClick(DialogInterface dialog, int which) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						nativeMessageBoxCallback(Math.abs(which) - 1, nativePointer);
					}
				}).start();
			}
		}.init(native_pointer);

		if (title != null) {
			alertDialogBuilder.setTitle(title);
		}
		if (message != null) {
			alertDialogBuilder.setMessage(message);
		}

		// With cancel disabled, back presses and outside taps cannot close the dialog; it closes
		// only through a button, and each button reports its index.
		alertDialogBuilder.setCancelable(false);
		if (positiveButton != null) {
			alertDialogBuilder.setPositiveButton(positiveButton, result);
		}
		if (nagativeButton != null) {
			alertDialogBuilder.setNegativeButton(nagativeButton, result);
		}
		if (neutralButton != null) {
			alertDialogBuilder.setNeutralButton(neutralButton, result);
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * Stores the interval first so onResume can start the sensor later. While paused, or with no
	 * activity, it returns true without starting anything; only a resumed MainActivityBase returns
	 * its own result.
	 */
	public static boolean accelerometerStart(int updateInterval) {
		mAccelerometerUpdateInterval = updateInterval;
		if (bPaused == false) {
			MainActivityBase activity = (MainActivityBase) NativeInterface.activity;
			if (activity != null) {
				return activity.accelerometerStart(mAccelerometerUpdateInterval);
			} else {
				return true;
			}
		} else {
			return true;
		}
	}

	/**
	 * Resetting the interval to 0 keeps onResume from restarting the sensor; the sensor is stopped
	 * right away only when resumed.
	 */
	public static void accelerometerStop() {
		mAccelerometerUpdateInterval = 0;
		if (bPaused == false) {
			MainActivityBase activity = (MainActivityBase) NativeInterface.activity;
			if (activity != null) {
				activity.accelerometerStop();
			}
		}
	}

	/**
	 * Only the first call creates the helper; later calls, even with another class, keep the
	 * existing one.
	 */
	public static void scheduledNotificationsInit(Class<?> notificationAlarmClass) {
		if (scheduledNotifications == null) {
			scheduledNotifications = new RSEngineScheduledNotifications(notificationAlarmClass);
		}
	}

	/**
	 * Uses the activity title as the game name; without a prior scheduledNotificationsInit it only
	 * logs a warning.
	 */
	public static void createScheduledNotification(String title, int badgeNumber, int uniqueId, String text, String soundName, String userInfo) {
		if (scheduledNotifications != null) {
			String game_name = activity.getTitle().toString();
			scheduledNotifications.createScheduledNotification(activity, game_name, title, badgeNumber, uniqueId, text, soundName, userInfo);
		} else {
			Log.w(TAG, "scheduledNotifications==null. Scheduled notifications are disabled! Call scheduledNotificationsInit first!");
		}
	}

	public static void cancelAllNotifications() {
		if (scheduledNotifications != null) {
			if (activity != null) {
				scheduledNotifications.cancelAllNotifications(activity);
			}
		} else {
			Log.w(TAG, "scheduledNotifications==null. Scheduled notifications are disabled! Call scheduledNotificationsInit first!");
		}
	}

	/**
	 * The purchase helper sees the result first, and Facebook sees it only if purchases did not
	 * claim it; true means one of them handled it.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean iabResult = false;
		boolean fbResult = false;

		if (iab != null) {
			iabResult = iab.handleActivityResult(requestCode, resultCode, data);
		}

		if (facebook != null && !iabResult) {
			fbResult = facebook.handleActivityResult(requestCode, resultCode, data);
		}

		return iabResult || fbResult;
	}

	/**
	 * Each Facebook wrapper copies its string arguments with new String before passing them on;
	 * new String(null) throws NullPointerException, so only the three optional arguments checked
	 * in facebookSendRequestToUsers may be null.
	 */
	public static void facebookInit(String app_id) {
		getFacebook().init(new String(app_id));
	}

	public static void facebookLogout() {
		getFacebook().logout();
	}

	public static void facebookRequestMyCredentials(String requestId) {
		getFacebook().requestMyCredentials(new String(requestId));
	}

	public static void facebookRequestFriends(String requestId) {
		getFacebook().requestFriends(new String(requestId));
	}

	public static void facebookCheckLike(String object_url, String requestId) {
		getFacebook().checkLike(new String(object_url), new String(requestId), null);
	}

	public static void facebookShareLike(String object_url, boolean like, String requestId) {
		getFacebook().shareLike(new String(object_url), like, new String(requestId));
	}

	public static void facebookRequestFriendPicture(String userId, String path, int width, int height, String requestId) {
		getFacebook().requestFriendPicture(new String(userId), new String(path), width, height, new String(requestId));
	}

	public static void facebookSendRequestToUsers(String message, String invited_userIds, String invited_userInfo, String filters, String requestId) {
		String requestIds = (invited_userIds != null ? new String(invited_userIds) : null);
		String requestUserInfo = (invited_userInfo != null ? new String(invited_userInfo) : null);
		String requestFilters = (filters != null ? new String(filters) : null);
		getFacebook().sendRequestToUsers(new String(message), requestIds, requestUserInfo, requestFilters, new String(requestId));
	}

	public static void facebookPublishLinkViaDialog(ShareFacebookFeed feed, String requestId) {
		getFacebook().publishLinkViaDialog(feed, new String(requestId));
	}

	public static void facebookUploadPictureWithFeed(String requestId, byte[] pngData, boolean force_dialog, ShareFacebookFeed feed, String feed_requestId) {
		getFacebook().uploadPictureWithFeed(new String(requestId), pngData, force_dialog, feed, new String(feed_requestId));
	}

	public static void facebookShareFeed(ShareFacebookFeed feed, String requestId) {
		getFacebook().postFeed(feed, new String(requestId));
	}

	public static void twitterInit(final String consumerKey, final String consumerSecret, final String callBackURL) {
		getTwitter().init(consumerKey, consumerSecret, callBackURL);
	}

	public static void twitterLogout() {
		getTwitter().logout();
	}

	/**
	 * message is copied and so must be non-null, while url may be null; ShareTwitter.shareURL
	 * receives the link first and then the text.
	 */
	public static void twitterShareURL(final String message, final String url) {
		String text = new String(message);
		String link = (url != null ? new String(url) : null);
		getTwitter().shareURL(link, text);
	}

	/**
	 * Purchase calls do nothing until initInAppPurchases installs a provider, and again after
	 * onDestroy clears it.
	 */
	public static void requestAvailableProducts(String requestId) {
		if (iab != null) {
			iab.requestAvailableProducts(requestId);
		}
	}

	public static void restorePurchases() {
		if (iab != null) {
			iab.restorePurchases();
		}
	}

	public static void makePurchase(String productId) {
		if (iab != null) {
			iab.makePurchase(new String(productId));
		}
	}

	public static void consumePurchase(String purchaseId) {
		if (iab != null) {
			iab.consumePurchase(new String(purchaseId));
		}
	}

	/**
	 * Replaces any earlier provider without destroying it; destroy is called only in onDestroy.
	 */
	public static void initInAppPurchases(IInAppPurchase purchases) {
		iab = purchases;
	}

	public static void simulatorMode() {
		if (iab != null) {
			iab.simulatorMode();
		}
	}

	public static void showActivityIndicator() {
		RSEngineActivityIndicatorFragment.showActivityIndicator(activity);
	}

	public static void hideActivityIndicator() {
		RSEngineActivityIndicatorFragment.hideActivityIndicator(activity);
	}

	/*
	 * For debugging purposes
	 */
	public static IInAppPurchase debugGetIab() {
		return iab;
	}

	public static ShareFacebook debugGetFacebook() {
		return getFacebook();
	}

	/**
	 * Opens the URL with ACTION_VIEW; a malformed URL or a missing handler app is only logged, so
	 * callers get no error.
	 */
	public static void launchUrl(String url) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
		} catch (Exception e) {
			Log.i(TAG, "Failed to launch URL. Reason=" + e.toString());
		}
	}

	/**
	 * Each gc call is skipped until setGameCenterProvider supplies a provider and passes along the
	 * current activity.
	 */
	public static void gcShowAchievements() {
		if (gameCenterProvider != null)
			gameCenterProvider.showAchievements(activity);
	}

	public static void gcShowScores(String category) {
		if (gameCenterProvider != null)
			gameCenterProvider.showScores(activity, category);

	}

	public static void gcSubmitScore(long score, String category) {
		if (gameCenterProvider != null)
			gameCenterProvider.submitScore(activity, score, category);
	}

	public static void gcSubmitAchievement(int percentage, String achievement_identifier, boolean showsCompletionBanner) {
		if (gameCenterProvider != null)
			gameCenterProvider.submitAchievement(activity, percentage, achievement_identifier, showsCompletionBanner);
	}

	public static boolean gcIsAuth() {
		if (gameCenterProvider != null) {
			return gameCenterProvider.isAuth(activity);
		}
		return false;
	}

	public static void gcQueryAuth() {
		if (gameCenterProvider != null) {
			gameCenterProvider.gcQueryAuth(activity);
		}
	}

	public static void gcRequestRank(String category) {
		if (gameCenterProvider != null) {
			gameCenterProvider.requestRank(activity, category);
		}
	}

	/**
	 * Called from onPause to release the provider; gcResumeActivity initializes it again from
	 * onResumeChecked, so the two pair with resume and pause.
	 */
	private static void gcPauseActivity() {
		if (gameCenterProvider != null) {
			gameCenterProvider.release(activity);
		}
	}

	private static void gcResumeActivity() {
		if (gameCenterProvider != null) {
			gameCenterProvider.initialize(activity);
		}
	}

	public static void setGameCenterProvider(IGameCenter provider) {
		gameCenterProvider = provider;
	}

	public static void setKeyboardProvider(IKeyboardControlClient provider) {
		keyboardProvider = provider;
	}

	/**
	 * Must run before any native call. It sets the activity and context, loads RSEngineShared and
	 * then LanmenixGame so the native methods bind, and only then calls nativeCreate with the
	 * unpacked data path.
	 */
	public static void onCreate(final Activity cact) {

		activity = cact;
		if (activity != null) {
			mApplicationContext = activity.getApplicationContext();
		}

		System.loadLibrary("RSEngineShared");
		System.loadLibrary("LanmenixGame");

		String resourcesLocalStoragePath = DefaultResourceWizard.getUnpackedDataPath(activity);
		nativeCreate(cact, mApplicationContext, resourcesLocalStoragePath);
		RSUtils.instance().onCreate(cact);
	}

	/**
	 * Informs RSUtils only; native start happens in onStartChecked.
	 */
	public static void onStart(final Activity cact) {
		RSUtils.instance().onStart(cact);
	}
	
	public static void onStartChecked(final Activity cact) {
		nativeStart();
	}
	
	/**
	 * Warns with a toast when no onPause came since the last resume, restarts the accelerometer if
	 * an interval was requested, and marks the state resumed. Native resume happens in
	 * onResumeChecked, not here.
	 */
	public static void onResume(final Activity cact) {

		if (bPaused == false) {
			Toast.makeText(cact, "called NativeInterface.onResume without onPause. Make sure onPause/onResume are scheduled to NativeInterface", Toast.LENGTH_LONG).show();
		}

		if (mAccelerometerUpdateInterval > 0) {
			MainActivityBase activity = (MainActivityBase) cact;
			if (activity != null) {
				activity.accelerometerStart(mAccelerometerUpdateInterval);
			}
		}

		RSUtils.instance().onResume(cact);

		bPaused = false;
	}

	/**
	 * Resumes purchases, then game center, then the native engine.
	 */
	public static void onResumeChecked(final Activity cact) {
		resumePurchases();
		gcResumeActivity();
		nativeResume();		
	}
	
	protected static void resumePurchases() {
		if (iab != null) {
			iab.onResume();
		}
	}

	/**
	 * Pauses native code without touching bPaused, so a later onPause still sees the resumed
	 * state.
	 */
	public static void onFocusLost(final Activity cact) {
		nativePause();
	}

	/**
	 * Mirror of onResume: the interval is kept so the next resume can restart the sensor, and
	 * bPaused is set before nativePause.
	 */
	public static void onPause(final Activity cact) {

		if (bPaused) {
			Toast.makeText(cact, "called NativeInterface.onPause without onResume. Make sure onPause/onResume are scheduled to NativeInterface", Toast.LENGTH_LONG).show();
		}

		if (mAccelerometerUpdateInterval > 0) {
			MainActivityBase activity = (MainActivityBase) cact;
			if (activity != null) {
				activity.accelerometerStop();
			}
		}

		gcPauseActivity();

		RSUtils.instance().onPause(cact);
			
		bPaused = true;

		nativePause();
	}
	
	public static void onStop(final Activity cact) {	
		nativeStop();

		RSUtils.instance().onStop(cact);
	}

	/**
	 * Destroys and drops the purchase provider, then clears activity before nativeDestroy. Helpers
	 * that check activity for null, such as getInterfaceOrientation, cancelAllNotifications and
	 * saveImageToMediaStore, fall back to their defaults once it is cleared.
	 */
	public static void onDestroy(final Activity cact) {

		if (iab != null) {
			iab.destroy();
			iab = null;
		}

		// clear activity reference
		activity = null;

		nativeDestroy(cact);
		
		RSUtils.instance().onDestroy(cact);		
	}

	/**
	 * Does nothing without a keyboard provider. On the UI thread the view is made focusable before
	 * showSoftInput, because the input method attaches to a focusable view.
	 */
	public static void showKeyboard() {
		if (keyboardProvider == null)
			return;

		final View gameView = keyboardProvider.getGameView();

		if (gameView != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					gameView.setFocusableInTouchMode(true);
					gameView.setFocusable(true);
					InputMethodManager mgr = (InputMethodManager) mApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(gameView, 0);
				}
			});
		} else {
			Log.i(TAG, "showKeyboard: gameView==null");
		}
	}

	/**
	 * Reverse of showKeyboard: hides the input through the view's window token, then drops
	 * focusability.
	 */
	public static void hideKeyboard() {
		if (keyboardProvider == null)
			return;

		final View gameView = keyboardProvider.getGameView();

		if (gameView != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					InputMethodManager mgr = (InputMethodManager) mApplicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(gameView.getWindowToken(), 0);
					gameView.setFocusableInTouchMode(false);
					gameView.setFocusable(false);
				}
			});
		} else {
			Log.i(TAG, "hideKeyboard: gameView==null");
		}
	}

	/**
	 * A random UUID in the 36-character 8-4-4-4-12 form, or null if generation throws.
	 */
	public static String generateNewGuid() {
		String ret = null;
		try {
			ret = UUID.randomUUID().toString();
		} catch (Exception ex) {
		}
		return ret;
	}

	/**
	 * Returns whatever RSUtils.onBackPressed reports; the activity argument is not used.
	 */
	public static boolean onBackPressed(Activity activity) {

		boolean result;
		result = RSUtils.instance().onBackPressed();
		if (result == true) {
			return true;
		}
		return false;
	}

	public static void onReceivedNotification(String message, String userInfo) {
		nativeReceivedNotification(message, userInfo);
	}

	/**
	 * Captures the activity at call time, then decodes and inserts the PNG on a new thread. The
	 * native result callback runs on that worker thread with the URI string from insertImage, or
	 * with success false and a null URL when there is no activity or the insertion returns null.
	 */
	public static void saveImageToMediaStore(final String taskId, final byte[] pngData) {

		final Activity currentActivity = activity;

		new Thread(new Runnable() {
			@Override
			public void run() {

				boolean success = false;
				if (currentActivity != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(pngData, 0, pngData.length);
					String result = MediaStore.Images.Media.insertImage(currentActivity.getContentResolver(), bitmap, "Image", null);
					success = (result != null);

					nativeSaveImageToMediaStoreResult(success, result, taskId);
				} else {

					Log.e(TAG, "saveImageToMediaStore: _activity is null!");
					nativeSaveImageToMediaStoreResult(false, null, taskId);

				}
			}

		}).start();
	}	
	
}
