/*
 * Polls on a repeating timer whether the app's own process is in the foreground and posts a
 * notification each time that state flips. It holds only a weak reference to the application
 * context and stops itself once that context is gone. start records the initial state and creates
 * the timer; suspend, resume and stop forward to it and do nothing before start.
 */
package com.bradero.crosspromotion.implementation.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.bradero.crosspromotion.implementation.timers.Timer;
import com.bradero.crosspromotion.implementation.utils.observing.NotificationService;

import java.lang.ref.WeakReference;
import java.util.List;

public class ForegroundChecker
{
	private Timer timer;
	private WeakReference<Context> contextRef;
	private long delayMillis;
	private boolean runsInForeground;

	public ForegroundChecker(Context context, long delayMillis)
	{
		if (context == null)
		{
			throw new NullPointerException("context is null");
		}
		this.delayMillis = delayMillis;
		this.contextRef = new WeakReference<Context>(context.getApplicationContext());
	}
	
	private Runnable createTarget()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				final Context context = getContext();
				if (context != null)
				{
					final boolean foreground = isAppOnForeground(context);
					// XOR is true only when the state changed: a stored true and a current false
					// posts false, while equal states post nothing.
					if (runsInForeground ^ foreground)
					{
						runsInForeground = foreground;
						notifyChange(runsInForeground);
					}
				}
				else
				{
					Log.w("Stop foreground checker: context is lost");
					stop();
				}
			}
		};
	}
	
	private Context getContext()
	{
		return contextRef != null ? contextRef.get() : null;
	}
	
	/**
	 * Checks if application runs in foreground.
	 */
	private boolean isAppOnForeground(Context context)
	{
		try
		{
			final ActivityManager activityManager = ServiceUtils.getActivityManager(context);
			if (activityManager != null)
			{
				final List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
				if (appProcesses != null)
				{
					final String packageName = context.getPackageName();
					for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
					{
						// Only an entry with foreground importance whose process name equals the
						// package name counts; processes with other names are ignored.
						if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName))
						{
							return true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while querying is logged and treated as background.
			Log.logException(e, "Unable to detect application foreground state");
		}
		
		return false;
	}
	
	private void notifyChange(boolean foreground)
	{
		NotificationService.instance().postNotification("com.bradero.SuspendResumeNotification", foreground);
	}
	
	public synchronized void resume()
	{
		if (timer != null)
		{
			Log.d("Foreground checker resumed");
			timer.resume();
		}
	}
	
	public synchronized void start()
	{
		final Context context = getContext();
		if (context == null)
		{
			Log.w("Unable to start foreground checker: context is lost");
			return;
		}

		Debug.assertNull(timer, "timer");
		
		if (timer == null)
		{
			// Taking the initial state here means the first tick notifies only if the state
			// changed after start.
			this.runsInForeground = isAppOnForeground(context.getApplicationContext());
			// The timer repeats and ticks while suspended, so after resume the next check comes
			// once the rest of the current interval has passed, with suspended time counted toward
			// it.
			this.timer = new Timer(delayMillis, createTarget(), true, null, true);
			this.timer.schedule();

			Log.d("Foreground checker started");
		}
		else
		{
			Log.w("Foreground checker already started");
		}
	}
	
	public synchronized void stop()
	{
		if (timer != null)
		{
			Log.d("Foreground checker stopped");
			timer.cancel();
			// Clearing the field lets a later start create a new timer.
			timer = null;
		}
	}
	
	public synchronized void suspend()
	{
		if (timer != null)
		{
			Log.d("Foreground checker suspended");
			timer.suspend();
		}
	}
}
