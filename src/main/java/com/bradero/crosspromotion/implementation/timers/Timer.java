/*
 * Runs a callback once or repeatedly on the main thread after a delay, with suspend and resume
 * that keep the remaining time. Public calls and the posted wrapper runnable change shared state
 * under one mutex, and state changes are reported to an optional listener. A run clears scheduled,
 * skips the target if canceled or suspended, and then either reposts itself for repeats or leaves
 * its group once finished or canceled. Suspend and resume do nothing until schedule has posted the
 * timer.
 */
package com.bradero.crosspromotion.implementation.timers;

import android.os.Handler;
import android.os.Looper;

import com.bradero.crosspromotion.implementation.utils.Debug;

public class Timer
{
	/**
	 * Incremented on each construction, so ids run 0, 1, 2 in creation order.
	 */
	private static int nextTimerId;
	
	private int id;
	private Runnable target;
	private final long delayMillis;
	private boolean repeated;
	private boolean suspended;
	private boolean ticksWhenSuspended;
	private boolean scheduled;
	private boolean canceled;
	/**
	 * Milliseconds left when suspend ran; resume posts this value unless ticksWhenSuspended is
	 * set.
	 */
	private long remainAfterSuspendMillis;
	/**
	 * Together with currentDelayMillis this describes the latest post, and getRemainingMillis is
	 * computed from the two.
	 */
	private long scheduledTimestamp;
	private long currentDelayMillis;
	private Handler handler;
	private Runnable wrapperRunnable;
	private TimerGroup group;
	private TimerListener listener;
	private final Object mutex = new Object();
	private String name;

	public Timer(long delayMillis, Runnable target, boolean repeated, String name)
	{
		this(delayMillis, target, repeated, name, false);
	}
	
	public Timer(long delayMillis, Runnable target, boolean repeated, String name, boolean ticksWhenSuspended)
	{
		if (target == null)
		{
			throw new IllegalArgumentException("Target is null");
		}
		this.target = target;
		// Negative delays are clamped to zero, so the callback is posted for the next looper pass.
		this.delayMillis = delayMillis >= 0 ? delayMillis : 0;
		this.repeated = repeated;
		this.id = getNextTimerId();
		this.name = name != null ? name : "Timer-" + id;
		this.ticksWhenSuspended = ticksWhenSuspended;
	}

	private Runnable createRunnable()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// Ensure that target is not called when cancel is called immediately after firing (but prior to runnable method is executed).
				synchronized (mutex)
				{
					// Cleared before the checks so that a canceled or suspended firing still
					// leaves the timer unscheduled.
					scheduled = false;
					
					if (canceled || suspended)
					{
						return;
					}
					
					target.run();
					notifyFired();

					// The target or a listener may call cancel during this run; that case is
					// reported as a cancellation instead of finishing or repeating.
					if (canceled)
					{
						setGroup(null);
						notifyCancelled();
					}
					else if (!repeated)
					{
						setGroup(null);
						notifyFinished();
					}
					else if (!suspended)
					{
						// If repeated timer is suspended in fired callback, keep it suspended.
						schedule(wrapperRunnable, delayMillis);
					}
				}
			}
		};
	}
	
	private int getNextTimerId()
	{
		return nextTimerId++;
	}

	private void notifyCancelled()
	{
		if (listener != null)
		{
			listener.onTimerCancelled(this);
		}
	}

	private void notifyFinished()
	{
		if (listener != null)
		{
			listener.onTimerFinished(this);
		}
	}

	private void notifyFired()
	{
		if (listener != null)
		{
			listener.onTimerFired(this);
		}
	}

	private void notifyResumed()
	{
		if (listener != null)
		{
			listener.onTimerResumed(this);
		}
	}

	private void notifyScheduled()
	{
		if (listener != null)
		{
			listener.onTimerScheduled(this);
		}
	}

	private void notifySuspended()
	{
		if (listener != null)
		{
			listener.onTimerSuspended(this);
		}
	}
	
	private boolean postCallback(Runnable runnable, long delayMillis)
	{
		boolean result = false;
		
		if (handler != null)
		{
			currentDelayMillis = delayMillis;
			scheduledTimestamp = System.currentTimeMillis();
			result = handler.postDelayed(runnable, delayMillis);
		}
		
		return result;
	}
	
	private void removeCallback(Runnable runnable)
	{
		if (handler != null && runnable != null)
		{
			handler.removeCallbacks(runnable);
		}
	}
	
	private void schedule(Runnable runnable, long delayMillis)
	{
		boolean result = postCallback(runnable, delayMillis);
		Debug.assertion(result, "Unable to queue runnable object");

		// Both flags are set whether or not the post succeeded; a failed post is reported only
		// through the assertion.
		canceled = false;
		scheduled = true;
	}
	
	public void cancel()
	{
		synchronized (mutex)
		{
			// Listeners hear of cancellation only while a post is pending, so canceling an idle
			// timer sends no notification.
			if (scheduled)
			{
				notifyCancelled();
			}

			canceled = true;
			scheduled = false;
			suspended = false;
			setGroup(null);
			// removeCallback skips a null runnable, so canceling before the first schedule only
			// updates the flags.
			removeCallback(wrapperRunnable);
		}
	}
	
	public float getDelay()
	{
		return getDelayMillis() * 0.001f;
	}

	public long getDelayMillis()
	{
		return delayMillis;
	}

	public TimerGroup getGroup()
	{
		return group;
	}

	public int getId()
	{
		return id;
	}

	protected TimerListener getListener()
	{
		return listener;
	}
	
	public String getName()
	{
		return name;
	}
	
	public float getRemaining()
	{
		return getRemainingMillis() * 0.001f;
	}
	
	public long getRemainingMillis()
	{
		// Example: a delay of 1000 posted at t=0 and queried at t=300 gives 700; queried at t=1500
		// it gives 0 because the result is clamped.
		final long deltaMillis = System.currentTimeMillis() - scheduledTimestamp; 
		final long result = currentDelayMillis - deltaMillis;
		return result > 0 ? result : 0;
	}
	
	public boolean isScheduled()
	{
		return scheduled;
	}
	
	public boolean isSuspended()
	{
		return suspended;
	}
	
	public boolean isTicksWhenSuspended()
	{
		return ticksWhenSuspended;
	}

	public void resume()
	{
		synchronized (mutex)
		{
			if (!scheduled || !suspended)
			{
				return;
			}

			// Pass remaining time when timer is suspended unless ticksWhenSuspended is enabled. When true, all suspended time is subtracted from delay.
			suspended = false;
			
			// Example: delay 1000, suspended at t=300 (700 stored), resumed at t=500. Without
			// ticking the post uses 700; with ticking getRemainingMillis still measures from the
			// t=0 post and gives 500, so suspended time counts toward the delay.
			final long delayMillis = ticksWhenSuspended ? getRemainingMillis() : remainAfterSuspendMillis;
			postCallback(wrapperRunnable, delayMillis);
			
			notifyResumed();
		}
	}

	public void schedule()
	{
		synchronized (mutex)
		{
			if (scheduled)
			{
				return;
			}
			
			// A new main-looper handler is created on each schedule, so the target always runs on
			// the main thread.
			handler = new Handler(Looper.getMainLooper());
			
			// The wrapper and the onTimerScheduled notification happen only on the first schedule;
			// later posts reuse the same runnable so removeCallbacks can find it.
			if (wrapperRunnable == null)
			{
				wrapperRunnable = createRunnable();
				notifyScheduled();
			}
			
			schedule(wrapperRunnable, delayMillis);
		}
		
	}

	public void setGroup(TimerGroup group)
	{
		// Keeps group membership in step: the old group drops this timer and the new one adds it,
		// and passing the current group changes nothing.
		if (this.group != group)
		{
			if (this.group != null)
			{
				this.group.remove(this);
			}
			if (group != null)
			{
				group.add(this);
			}
		}
		this.group = group;
	}

	protected void setListener(TimerListener listener)
	{
		this.listener = listener;
	}
	
	public void suspend()
	{
		synchronized (mutex)
		{
			if (!scheduled || suspended)
			{
				return;
			}
			
			// Stops scheduled timer and keep number of milliseconds until timer will be fired.
			suspended = true;
			// Read before the callback is removed, from the latest post's timestamp and delay.
			remainAfterSuspendMillis = getRemainingMillis();
			removeCallback(wrapperRunnable);
			
			notifySuspended();
		}
	}
}
