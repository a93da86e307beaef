/*
 * Callbacks taking a Timer as it is scheduled, fired, suspended, resumed, finished or cancelled.
 */
package com.bradero.crosspromotion.implementation.timers;

public interface TimerListener
{
	void onTimerCancelled(Timer timer);

	void onTimerFinished(Timer timer);

	void onTimerFired(Timer timer);

	void onTimerResumed(Timer timer);

	void onTimerScheduled(Timer timer);

	void onTimerSuspended(Timer timer);
}
