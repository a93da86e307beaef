/*
 * Tests scheduled local notifications under Robolectric from end to end. A native call schedules
 * an RTC_WAKEUP alarm. fire() hands that alarm's saved intent to the receiver and drains the main
 * looper so the notification is posted. The tests then read the posted notification and send its
 * content intent back to the running game. start() takes the AlarmManager and NotificationManager
 * from the started activity, and the shadows of those are what every assertion inspects. The last
 * test checks that cancelling everything empties both shadows, while the request code of the next
 * alarm does not start over.
 */
package com.lanmenix.RSEngine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lanmenix.game.GameActivity;
import com.lanmenix.game.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Scheduled notifications, the alarm receiver's notification, and opening it. */
@RunWith(RobolectricTestRunner.class)
public class RSEngineScheduledNotificationsTest {
	private ActivityController<GameActivity> controller;
	private AlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void start() {
		controller = EngineCalls.startGame();
		alarms = (AlarmManager) controller.get().getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void end() {
		GameHost.finish(controller);
	}

	/** Fires the next alarm as the system would, and returns the intent it carried. */
	private Intent fire() {
		// peekNextScheduledAlarm leaves the alarm queued. The saved intent is read before
		// fireAlarm, which removes the alarm from the scheduled list, as the count of one left in
		// the cancel test shows.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		shadowOf(alarms).fireAlarm(alarm);
		// Idling the main looper runs any work the receiver posted, so the notification is in the
		// NotificationManager shadow before the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
		return intent;
	}

	@Test
	public void aScheduledNotificationIsPostedAndOpeningItReportsThePayloadOnce() throws Exception {
		// The trigger time must be the delay argument, 60 s, times 1000 after the call. Checking
		// between before + 60000 and now + 60000 brackets the clock reading taken inside the call.
		long before = System.currentTimeMillis();
		// The arguments are message, badge number, delay in seconds, button text, sound name and
		// payload, as the other tests also use them.
		NativeInterface.createScheduledNotification("Come back", 3, 60, "Play", null, "lvl=5");
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
		fire();

		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// The title is fixed by the app and is not passed in. The message becomes the text, and
		// the second argument (3) becomes notification.number.
		assertEquals("Lanmenix Game", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(3, notification.number);

		notification.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The activity started by the content intent is handed to the running game through
		// onNewIntent, as the system does for an activity already on top.
		controller.pause().newIntent(opened).resume();
		assertEquals("nativeReceivedNotification(\"local_notification\", \"lvl=5\")", EngineCalls.line("nativeReceivedNotification("));
		// A second pause and resume must not report the same notification again, so exactly one
		// nativeReceivedNotification line is logged.
		controller.pause().resume();
		assertEquals(1, EngineCalls.count("nativeReceivedNotification("));
	}

	@Test
	public void theEnginesButtonTextIsTheNotificationsActionOpeningTheGame() {
		NativeInterface.createScheduledNotification("Come back", 0, 60, "Play now", null, null);
		fire();
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// When button text is given, the notification carries exactly one action with that title,
		// and it fires the same PendingIntent as tapping the notification.
		assertEquals(1, notification.actions.length);
		assertEquals("Play now", notification.actions[0].title);
		assertEquals(notification.contentIntent, notification.actions[0].actionIntent);
	}

	@Test
	public void theAlarmCarriesTheExtrasAndTheNotificationOpensTheGameWithTagIdAndPayload() {
		NativeInterface.createScheduledNotification("Your crops are ready", 0, 30, null, "chime", "farm");
		Intent alarm = fire();
		Bundle extras = alarm.getExtras();
		int id = extras.getInt("id");
		// A null button text reaches the alarm as null in btn_text2. The sound name chime becomes
		// a raw resource URI inside the app package.
		assertEquals("Your crops are ready|null|android.resource://com.lanmenix.game/raw/chime",
				extras.getString("message") + "|" + extras.getString("btn_text2") + "|" + extras.getString("sound"));

		// The receiver posts under the shared notificationTAG and the id the alarm carried, so
		// that pair finds exactly this notification.
		Notification notification = shadowOf(notifications).getNotification(RSEngineScheduledNotifications.notificationTAG, id);
		assertNotNull(notification);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
		// Exactly these three flags are set. CLEAR_TOP with SINGLE_TOP makes an existing game
		// activity receive the intent rather than a new instance being created.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
		assertTrue(open.getBooleanExtra(RSEngineNotificationAlarmReceiver.LOCAL_NOTIFICATION_TAG, false));
		assertEquals(id, open.getIntExtra("id", 0));
		assertEquals("farm", open.getStringExtra("payload"));
	}

	@Test
	public void cancelAllCancelsAlarmsAndNotificationsAndTheNextCodeFollowsOn() {
		NativeInterface.createScheduledNotification("One", 1, 10, null, null, null);
		NativeInterface.createScheduledNotification("Two", 2, 20, null, null, null);
		// The alarms are due at 10 s and 20 s. Firing the earlier one leaves one alarm and one
		// notification, so cancelAllNotifications is checked against both kinds at once.
		fire();
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(1, shadowOf(notifications).size());

		NativeInterface.cancelAllNotifications();
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(0, shadowOf(notifications).size());

		NativeInterface.createScheduledNotification("Three", 3, 30, null, null, null);
		PendingIntent next = shadowOf(alarms).peekNextScheduledAlarm().operation;
		// After two alarms and a cancel, the third alarm gets request code 2, so
		// cancelAllNotifications does not reset the code sequence.
		assertEquals(2, shadowOf(next).getRequestCode());
	}
}
