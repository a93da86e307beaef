package com.lanmenix.RSEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.engine.EngineLog;

/** Job 6: the engine starts and stops the accelerometer; events reach it in g units with the shake flag. */
@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceAccelerometerTest {
	private static final float G = SensorManager.GRAVITY_EARTH;
	private ActivityController<GameActivity> controller;
	private SensorManager sensors;
	private Sensor accelerometer;

	@Before
	public void start() {
		controller = EngineCalls.startGame();
		sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
	}

	@After
	public void end() {
		NativeInterface.accelerometerStop();
		GameHost.finish(controller);
	}

	private void send(long ms, float x, float y, float z) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { x, y, z }).setTimestamp(ms * 1000000L).build());
	}

	@Test
	public void eventsReachTheEngineInGUnitsAndAShakeIsFlagged() {
		assertTrue(NativeInterface.accelerometerStart(20));
		send(1000, 0.5f * G, -G, 2 * G);
		assertEquals("[nativeAccelerometerEvent(1000, -0.5, 1, -2, false)]", EngineLog.lines().toString());
		send(2000, 3 * G, 0, 0);
		send(2100, 0, -3 * G, 0);
		send(2200, 0, 0, 3 * G);
		assertEquals("nativeAccelerometerEvent(2200, -0, -0, -3, true)", EngineLog.lines().get(3));

		NativeInterface.accelerometerStop();
		send(3000, G, 0, 0);
		assertEquals(4, EngineCalls.count("nativeAccelerometerEvent("));
	}

	@Test
	public void theIntervalIsKeptOverAPauseAndTheSensorComesBackOnResume() {
		assertTrue(NativeInterface.accelerometerStart(20));
		controller.pause();
		send(1000, G, 0, 0);
		controller.resume();
		send(1500, G, 0, 0);
		assertEquals(1, EngineCalls.count("nativeAccelerometerEvent(1500, -1, -0, -0, false)"));
		assertEquals(1, EngineCalls.count("nativeAccelerometerEvent("));
	}
}
