package com.lanmenix.RSEngine;

import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Tells a shake from accelerometer events: SHAKE_JOLTS readings above SHAKE_THRESHOLD_GRAVITY g
 * within SHAKE_WINDOW_MS make a shake. After a shake, jolts are ignored for SHAKE_PAUSE_MS. Times
 * come from the events' own timestamps (ns).
 */
public class ShakeDetector {
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
	private static final long SHAKE_WINDOW_MS = 500;
	private static final long SHAKE_PAUSE_MS = 1000;
	private static final int SHAKE_JOLTS = 3;

	private int mJolts = 0;
	private long mFirstJoltTime = 0;
	private boolean mShaken = false;
	private long mShakeTime = 0;

	/** Returns true on the event that completes a shake. */
	public boolean onSensorChanged(SensorEvent event) {
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		if (gForce < SHAKE_THRESHOLD_GRAVITY)
			return false;

		long now = event.timestamp / 1000000;
		if (mShaken && now - mShakeTime < SHAKE_PAUSE_MS)
			return false;
		if (mJolts == 0 || now - mFirstJoltTime > SHAKE_WINDOW_MS) {
			mFirstJoltTime = now;
			mJolts = 0;
		}
		mJolts++;
		if (mJolts < SHAKE_JOLTS)
			return false;

		mJolts = 0;
		mShaken = true;
		mShakeTime = now;
		return true;
	}
}
