package com.bradero.crosspromotion.implementation.timers;

import java.util.ArrayList;
import java.util.List;

/**
 * Timers that are suspended, resumed or cancelled together. Membership is kept by
 * Timer.setGroup(), which calls add() and remove(); a timer leaves its group when it finishes or
 * is cancelled.
 */
public class TimerGroup
{
	private final List<Timer> timers = new ArrayList<Timer>();

	void add(Timer timer)
	{
		synchronized (timers)
		{
			if (!timers.contains(timer))
			{
				timers.add(timer);
			}
		}
	}

	void remove(Timer timer)
	{
		synchronized (timers)
		{
			timers.remove(timer);
		}
	}

	// The loops below work on a copy, because cancel() removes the timer from this group.
	private List<Timer> copyTimers()
	{
		synchronized (timers)
		{
			return new ArrayList<Timer>(timers);
		}
	}

	public void cancelAll()
	{
		for (Timer timer : copyTimers())
		{
			timer.cancel();
		}
	}

	public void resumeAll()
	{
		for (Timer timer : copyTimers())
		{
			timer.resume();
		}
	}

	public void suspendAll()
	{
		for (Timer timer : copyTimers())
		{
			timer.suspend();
		}
	}
}
