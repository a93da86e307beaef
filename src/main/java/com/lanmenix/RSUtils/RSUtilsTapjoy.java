/*
 * Exposes a rewards-offer SDK to native code: setting the user id, reporting completed actions,
 * showing the offer wall, and awarding, spending or querying currency points. Each public request
 * posts its SDK call to the UI thread of the activity stored by onCreate and reaches the SDK
 * through its shared connect instance. Award, spend and balance requests are asynchronous: the
 * SDK's notifier answers later, and the result goes to nativeCallback on a new thread as a type
 * string, a success flag and a points value. onPause and onResume forward lifecycle changes to the
 * same instance.
 */
package com.lanmenix.RSUtils;

import android.app.Activity;
import android.util.Log;

import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

public class RSUtilsTapjoy implements IRSUtilsManagedService
{
    private Activity mRefActivity = null;
    private String mTapjoyConnectId = null;
    private String mTapjoyConnectSecret = null;

    public RSUtilsTapjoy(String tapjoyConnectId, String tapjoyConnectSecret)
    {
        mTapjoyConnectId = tapjoyConnectId;
        mTapjoyConnectSecret = tapjoyConnectSecret;
    }

    /**
     * Two try blocks guard each request. The outer one catches a failed post, such as a null
     * activity before onCreate or after onDestroy. The inner one catches exceptions the SDK throws
     * on the UI thread, where an uncaught exception would otherwise end the app.
     */
    public void setUserId(final String userId)
    {
        Log.i(TAG, String.format("setUserId: %s", userId));
        try 
        {
            mRefActivity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    try 
                    {
                        TapjoyConnect.getTapjoyConnectInstance().setUserID(userId);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * engagementId goes to the SDK unchanged; nothing is reported back to native code for this
     * call.
     */
    public void actionComplete(final String engagementId)
    {
        Log.i(TAG, "actionComplete: " + engagementId);
        try 
        {
            mRefActivity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    try 
                    {
                        TapjoyConnect.getTapjoyConnectInstance().actionComplete(engagementId);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A null currency opens the default offer wall; any other value opens the wall for that
     * currency id.
     */
    public void showOffers(final String currency)
    {
        Log.i(TAG, String.format("showOffers: %s", currency));
        try 
        {
            mRefActivity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    try 
                    {
                        if (currency == null)
                        {
                            TapjoyConnect.getTapjoyConnectInstance().showOffers();
                        }
                        else
                        {
                            TapjoyConnect.getTapjoyConnectInstance().showOffersWithCurrencyID(currency, false);
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks the SDK to add amount points. On success native code receives ("award", true, the
     * points the SDK reports); on failure it receives ("award", false, 0). Native code must check
     * the success flag, because 0 is also a possible point count. If the post or the SDK call
     * throws, no event is sent at all.
     */
    public void requestAward(final int amount)
    {
        Log.i(TAG, String.format("requestAward: %d", amount));
        try 
        {
            mRefActivity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    try 
                    {
                        TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(amount, new TapjoyAwardPointsNotifier() 
                        {
                            public void getAwardPointsResponse(String currencyName, final int currentPoints)
                            {
                                Log.i(TAG, String.format("getAwardPointsResponse: %d %s",currentPoints, currencyName));
                                new Thread(new Runnable() 
                                {
                                    public void run() 
                                    {
                                        // currentPoints is declared final so this runnable can
                                        // capture it.
                                        RSUtilsTapjoy.nativeCallback("award", true, currentPoints);
                                    }
                                }).start();
                            }
                            
                            public void getAwardPointsResponseFailed(String error)
                            {
                                Log.i(TAG, String.format("getAwardPointsResponseFailed: %s",error));
                                new Thread(new Runnable() 
                                {
                                    public void run() 
                                    {
                                        RSUtilsTapjoy.nativeCallback("award", false, 0);
                                    }
                                }).start();
                            }
                         });
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as requestAward with the "spend" type. For example, spending 30 points reports
     * ("spend", true, value), where value is whatever point count the SDK returns, and a failure
     * reports ("spend", false, 0).
     */
    public void requestSpend(final int amount)
    {
        Log.i(TAG, String.format("requestSpend: %d", amount));
        try 
        {
            mRefActivity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    try 
                    {
                        TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(amount, new TapjoySpendPointsNotifier() 
                        {
                            public void getSpendPointsResponse(String currencyName, final int currentPoints)
                            {
                                Log.i(TAG, String.format("getSpendPointsResponse: %d %s",currentPoints, currencyName));
                                new Thread(new Runnable() 
                                {
                                    public void run() 
                                    {
                                        RSUtilsTapjoy.nativeCallback("spend", true, currentPoints);
                                    }
                                }).start();
                            }
                            
                            public void getSpendPointsResponseFailed(String error)
                            {
                                Log.i(TAG, String.format("getSpendPointsResponseFailed: %s",error));
                                new Thread(new Runnable() 
                                {
                                    public void run() 
                                    {
                                        RSUtilsTapjoy.nativeCallback("spend", false, 0);
                                    }
                                }).start();
                            }
                         });
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Queries the point total without changing it and reports ("balance", true, total), or
     * ("balance", false, 0) when the query fails.
     */
    public void requestBalance()
    {
        Log.i(TAG, "requestBalance");
        try 
        {
            mRefActivity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                    try 
                    {
                        TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier() 
                        {
                            public void getUpdatePoints(String currencyName, final int pointTotal)
                            {
                                Log.i(TAG, String.format("getUpdatePoints: %d %s",pointTotal, currencyName));
                                new Thread(new Runnable() 
                                {
                                    public void run() 
                                    {
                                        RSUtilsTapjoy.nativeCallback("balance", true, pointTotal);
                                    }
                                }).start();
                            }
                            
                            public void getUpdatePointsFailed(String error)
                            {
                                Log.i(TAG, String.format("getUpdatePointsFailed: %s",error));
                                new Thread(new Runnable() 
                                {
                                    public void run() 
                                    {
                                        RSUtilsTapjoy.nativeCallback("balance", false, 0);
                                    }
                                }).start();
                            }
                         });
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    // native functions
    protected static native void
            nativeCallback(String type, boolean success, int value);

    // IRSUtilsManagedService implementation
    public boolean onBackPressed()
    {  
        return false;
    }

    /**
     * Must run before every other request, since they all reach the SDK through
     * getTapjoyConnectInstance and this is where the connection is requested with the stored id
     * and secret. It is not wrapped in a try, so an exception here reaches the caller.
     */
    public void onCreate(Activity ref)
    {
        mRefActivity = ref;

        Log.i(TAG, "RSUtils: TapjoyConnect");
        TapjoyConnect.requestTapjoyConnect(mRefActivity, mTapjoyConnectId, mTapjoyConnectSecret);
    }

    public void onStart(Activity activity)
    { 
    }

    public void onStop(Activity activity)
    { 
    }

    public void onDestroy(Activity activity)
    {
        // Requests made after this find a null activity and stop in the outer catch without
        // posting anything. Responses to requests already posted still reach nativeCallback,
        // because the notifiers do not use the activity.
        mRefActivity = null;
    }

    /**
     * Exceptions are printed so the activity's resume carries on even if the SDK call fails.
     */
    public void onResume(Activity activity)
    {
        try 
        {
            TapjoyConnect.getTapjoyConnectInstance().appResume();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors onResume for pauses; exceptions are printed and not rethrown.
     */
    public void onPause(Activity activity)
    {
        try 
        {
            TapjoyConnect.getTapjoyConnectInstance().appPause();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }    }


    private static String TAG = RSUtilsTapjoy.class.getSimpleName();
}
