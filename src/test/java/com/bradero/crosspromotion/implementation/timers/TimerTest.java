/*
 * Both tests move the main looper's clock forward with idleFor and count callbacks in
 * AtomicIntegers, so no real time passes.
 */
package com.bradero.crosspromotion.implementation.timers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Timers on the main looper: suspending keeps the time left, and a group suspends, resumes and
 * cancels its timers together.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	@Test
	public void aSuspendedTimerWaitsAndFiresAfterTheTimeThatWasLeftOnResume() {
		AtomicInteger fired = new AtomicInteger();
		// A one-shot 10000 ms timer, suspended right after scheduling; 60000 ms of idling fire
		// nothing.
		Timer timer = new Timer(10000, fired::incrementAndGet, false, "t");
		timer.schedule();
		timer.suspend();
		idle(60000);
		assertEquals(0, fired.get());
		assertTrue(timer.isSuspended());

		timer.resume();
		idle(5000);
		assertEquals(0, fired.get());
		// 5000 + 5100 = 10100 ms since resume, past the 10000 ms that were left, so it fires once
		// and, being one-shot, is no longer scheduled.
		idle(5100);
		assertEquals(1, fired.get());
		assertFalse(timer.isScheduled());
	}

	@Test
	public void aGroupSuspendsResumesAndCancelsItsTimersTogether() {
		AtomicInteger repeated = new AtomicInteger();
		AtomicInteger once = new AtomicInteger();
		TimerGroup group = new TimerGroup();
		Timer ticker = new Timer(1000, repeated::incrementAndGet, true, "ticker");
		Timer single = new Timer(3000, once::incrementAndGet, false, "single");
		ticker.setGroup(group);
		single.setGroup(group);
		ticker.schedule();
		single.schedule();

		group.suspendAll();
		idle(10000);
		assertEquals(0, repeated.get() + once.get());

		group.resumeAll();
		// 3100 ms after resuming: the ticker fires at 1000, 2000 and 3000 ms, the single once at
		// 3000, and the fired one-shot leaves its group.
		idle(3100);
		assertEquals(3, repeated.get());
		assertEquals(1, once.get());
		assertEquals(null, single.getGroup());

		// Cancelling stops the repeating ticker, whose count stays 3, and detaches it from the
		// group.
		group.cancelAll();
		idle(10000);
		assertEquals(3, repeated.get());
		assertEquals(null, ticker.getGroup());
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
