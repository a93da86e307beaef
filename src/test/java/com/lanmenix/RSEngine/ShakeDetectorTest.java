/*
 * Feeds synthetic accelerometer events to ShakeDetector and checks, event by event, when
 * onSensorChanged reports a shake.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.*;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The shake rule: three jolts above 2.5 g within 500 ms, then a pause of 1 s. */
@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {
	private final ShakeDetector detector = new ShakeDetector();
	private final Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	/** Feeds events (ms, g) and returns the detector's answers as a string of 0 and 1. */
	private String feed(long[] times, float g) {
		StringBuilder answers = new StringBuilder();
		for (long ms : times)
			answers.append(detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(new float[] { g * SensorManager.GRAVITY_EARTH * 0.6f, 0, g * SensorManager.GRAVITY_EARTH * 0.8f })
					.setTimestamp(ms * 1000000L).build()) ? '1' : '0');
		return answers.toString();
	}

	@Test
	public void threeJoltsWithinTheWindowShakeOnceThenPause() {
		assertEquals("001", feed(new long[] { 1000, 1200, 1450 }, 2.6f));
		// The same detector is used across calls. After the shake at 1450 ms, the events at 1500,
		// 1600 and 2400 ms fall within the 1 s pause, because 2400 < 2450.
		assertEquals("000", feed(new long[] { 1500, 1600, 2400 }, 4f));
		assertEquals("001", feed(new long[] { 2500, 2600, 2700 }, 4f));
	}

	@Test
	public void weakEventsNeverShakeAndTheWindowStartsAgainAfter500Ms() {
		assertEquals("00000", feed(new long[] { 0, 10, 20, 30, 40 }, 2.4f));
		// The window opens at 100 ms and 400 falls inside it. 601 is 501 ms after 100, so counting
		// starts again there, and 800 and 1000 then make three jolts within 500 ms.
		assertEquals("00001", feed(new long[] { 100, 400, 601, 800, 1000 }, 3f));
	}
}
