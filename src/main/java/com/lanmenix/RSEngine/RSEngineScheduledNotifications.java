/*
 * Schedules local notifications as wall-clock alarms and cancels them in bulk, keeping its
 * bookkeeping in a private SharedPreferences file. createScheduledNotification uses the stored
 * max_intent_id as the PendingIntent request code, records the notification id under
 * notification_id_<n>, and advances max_intent_id. cancelAllNotifications walks every code in
 * [min_intent_id, max_intent_id), cancels each alarm and shown notification, then empties the
 * range. Both methods share a static application context, so the first call needs a non-null
 * activity.
 */
package com.lanmenix.RSEngine;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class RSEngineScheduledNotifications {

    // public
    public static String notificationTAG = "RSEngineScheduledNotifications";

    /**
     * Receiver component every alarm intent targets; cancellation rebuilds an intent to this same
     * class so the PendingIntent lookup matches the ones created earlier.
     */
    Class<?> notificationAlarmClass;

    /**
     * Static, so a context captured by either method is reused, across all instances, by later
     * calls that pass a null activity.
     */
    private static Context mApplicationContext;
    static private String namePreferences = "notifications_prefs";
    static private String keyMaxIntentId = "max_intent_id";
    static private String keyMinIntentId = "min_intent_id";
    static private String keyNotificationIdBase = "notification_id_";
    private static String TAG = "RSEngineScheduledNotifications";

    public RSEngineScheduledNotifications(Class<?> notificationRegistrationClass) {
        notificationAlarmClass = notificationRegistrationClass;
    }

    void cancelAllNotifications(Activity activity) {
        Log.i(TAG, "cancelAllNotifications");
        if (activity != null) {
            mApplicationContext = activity.getApplicationContext();
        }
        SharedPreferences prefs = mApplicationContext.getSharedPreferences(namePreferences, Context.MODE_PRIVATE);
        // Defaults of 0 make the range empty when nothing was ever scheduled, and the method then
        // does nothing.
        int minIntentId = prefs.getInt(keyMinIntentId, 0);
        int maxIntentId = prefs.getInt(keyMaxIntentId, 0);
        if (maxIntentId > minIntentId) {
            Intent notificationIntent = new Intent(mApplicationContext, notificationAlarmClass);
            AlarmManager alarmManager = (AlarmManager) mApplicationContext.getSystemService(Context.ALARM_SERVICE);
            NotificationManager notificationService =
                    (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

            for (int intentId = minIntentId; intentId < maxIntentId; intentId++) {
                int notificationId = prefs.getInt(String.format("%s%d", keyNotificationIdBase, intentId), 0);
                {
                    // The same request code and an intent to the same class match the scheduled
                    // PendingIntent, because extras are ignored in that comparison, so
                    // alarmManager.cancel removes that alarm.
                    PendingIntent intent = PendingIntent.getBroadcast(mApplicationContext, intentId,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(intent);
                    notificationService.cancel(notificationTAG, notificationId);
                }
                Log.i(TAG, String.format("cancelAllNotifications: intentId=%d notificationId=%d", intentId, notificationId));
            }
            // Past 100000 the counter restarts at 0; otherwise min and max both become the old
            // max. For example, cancelling codes 0 to 2 leaves min=max=3, and the next schedule
            // uses code 3.
            if (maxIntentId > 100000) {
                maxIntentId = 0;
            }
            SharedPreferences.Editor editor = prefs.edit();
            // clear() also drops every notification_id_ entry for the codes just cancelled, before
            // the range bounds are written back.
            editor.clear();
            editor.putInt(keyMinIntentId, maxIntentId);
            editor.putInt(keyMaxIntentId, maxIntentId);
            editor.commit();
            Log.i(TAG, String.format("cancelAllNotifications: maxIntentId=%d", maxIntentId));
        }
    }

    void createScheduledNotification(Activity activity, String nalert, String nbody, int nbadge,
                                     int numberOfSeconds, String btn_text, String nsound, String payload) {
        if (activity != null) {
            mApplicationContext = activity.getApplicationContext();
        }
        SharedPreferences prefs = mApplicationContext.getSharedPreferences(namePreferences, Context.MODE_PRIVATE);
        // The next free request code; distinct codes stop FLAG_UPDATE_CURRENT from overwriting an
        // earlier pending alarm's extras.
        int intentId = prefs.getInt(keyMaxIntentId, 0);

        // The 1000L operand makes the multiplication long, so large second counts do not overflow
        // int.
        long futureInMillis = System.currentTimeMillis() + numberOfSeconds * 1000L;
        AlarmManager alarmManager = (AlarmManager) mApplicationContext.getSystemService(Context.ALARM_SERVICE);
        // Truncated clock value minus a random amount from 0 to 256; it is sent as the id extra
        // and stored so cancellation can find the shown notification.
        Integer notificationId = Math.abs((int) System.currentTimeMillis()) - (int) Math.round(Math.random() * 256);

        Intent notificationIntent = new Intent(mApplicationContext, notificationAlarmClass);
        notificationIntent.putExtra("id", notificationId);
        notificationIntent.putExtra("title", nalert);
        if (nbody != null) {
            notificationIntent.putExtra("message", nbody);
        }
        if (btn_text != null) {
            notificationIntent.putExtra("btn_text2", btn_text);
        }
        notificationIntent.putExtra("nbadge", nbadge);
        if (nsound != null && nsound.length() > 0) {
            notificationIntent.putExtra("sound", "android.resource://" + mApplicationContext.getPackageName() + "/raw/" + nsound);
        }
        if (payload != null && payload.length() > 0) {
            notificationIntent.putExtra("payload", payload);
        }

        PendingIntent alarmIntent = PendingIntent.getBroadcast(mApplicationContext, intentId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP fires at the wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, alarmIntent);

        SharedPreferences.Editor editor = prefs.edit();
        // The id is stored under this intent's request code before max is advanced, which is how
        // cancelAllNotifications pairs each alarm with its notification.
        editor.putInt(String.format("%s%d", keyNotificationIdBase, intentId), notificationId);
        editor.putInt(keyMaxIntentId, intentId + 1);
        editor.commit();

        Log.i(TAG, String.format("Notification set: intentId=%d notificationId=%d maxIntentId=%d", intentId, notificationId, intentId + 1));
    }
}
