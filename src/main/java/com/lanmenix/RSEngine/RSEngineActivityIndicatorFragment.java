/*
 * Shows and hides a centered spinning ProgressBar over the game view by adding or removing this
 * fragment under a fixed tag. Both static methods accept any Activity but act only when it is a
 * FragmentActivity; otherwise the failed cast is printed and the call does nothing. The work runs
 * on the UI thread. There the game view layout is looked up through RSEngineMainActivityHelper and
 * the fragment manager is queried by tag. A second show while an indicator is attached therefore
 * only logs an error, and a hide with none attached does nothing.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class RSEngineActivityIndicatorFragment extends Fragment
{
    /**
     * Show and hide both find the single indicator by this tag, so they must share the value.
     */
    private static String ACTIVITY_INDICATOR_TAG = "activity_indicator";
    private static String TAG = RSEngineActivityIndicatorFragment.class.getSimpleName();
    
    /**
     * Kept public and empty so the framework can recreate the fragment when it restores state.
     */
    public RSEngineActivityIndicatorFragment()
    {
        
    }
    
    public static void showActivityIndicator(Activity parentActivity)
    {
        FragmentActivity activity = null;
        try {
            // A non-FragmentActivity throws ClassCastException here, which leaves activity null so
            // that nothing is scheduled.
            activity = (FragmentActivity)parentActivity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (activity != null)
        {
            final FragmentActivity finalActivity = activity;
            parentActivity.runOnUiThread(new Runnable ()
            {
                @Override
                public void run() 
                {
                    // The game view's id serves as the fragment container; without the layout no
                    // indicator is added.
                    RelativeLayout gameview = RSEngineMainActivityHelper.findGameViewLayout(finalActivity);
                    if (gameview != null)
                    {
                        FragmentManager fragmentsManager = finalActivity.getSupportFragmentManager();
                        Fragment activityIndicatorFragment = fragmentsManager.findFragmentByTag(ACTIVITY_INDICATOR_TAG);
                        if (activityIndicatorFragment != null)
                        {
                            Log.e(TAG, "Avtivity indicator fragment is already attached!");
                        }
                        else
                        {
                            FragmentTransaction transaction = fragmentsManager.beginTransaction();
                            // The fragment's view goes into the game view RelativeLayout, which is
                            // why onCreateView sets RelativeLayout parameters.
                            transaction.add(gameview.getId(), new RSEngineActivityIndicatorFragment(), ACTIVITY_INDICATOR_TAG);
                            // commit() throws once the activity has saved its state. The exception
                            // is printed and the indicator is simply not shown. Executing it at once
                            // lets the next show or hide find it by its tag.
                            try
                            {
                                transaction.commit();
                                fragmentsManager.executePendingTransactions();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }
    
    public static void hideActivityIndicator(Activity parentActivity)
    {
        FragmentActivity activity = null;
        try {
            activity = (FragmentActivity)parentActivity;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (activity != null)
        {
            final FragmentActivity finalActivity = activity;
            // Removal is done on the UI thread, just like the add in show, so callers on worker
            // threads can hide the indicator too.
            parentActivity.runOnUiThread(new Runnable () 
            {
                @Override
                public void run() 
                {
                    RelativeLayout gameview = RSEngineMainActivityHelper.findGameViewLayout(finalActivity);
                    if (gameview != null)
                    {
                        FragmentManager fragmentsManager = finalActivity.getSupportFragmentManager();
                        Fragment activityIndicatorFragment = fragmentsManager.findFragmentByTag(ACTIVITY_INDICATOR_TAG);
                        if (activityIndicatorFragment != null)
                        {
                            FragmentTransaction transaction = fragmentsManager.beginTransaction();
                            transaction.remove(activityIndicatorFragment);
                            // As in show, a commit after state is saved throws; the exception is
                            // printed and the indicator stays on screen.
                            try
                            {
                                transaction.commit();
                                fragmentsManager.executePendingTransactions();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is built in code rather than inflated, and the container argument is not used.
        ProgressBar view = new ProgressBar(inflater.getContext());
        // Wrap-content size with both centering rules places the spinner in the middle of the game
        // view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        view.setLayoutParams(params);
        return view;
    }
}
