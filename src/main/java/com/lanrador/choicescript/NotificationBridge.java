/*
 * Lets the page schedule a one-off notification. It packs the message and this activity's class
 * name into a broadcast intent for AlarmNotification, then sets a wall-clock alarm that wakes the
 * device delayMillis from now.
 */
package com.lanrador.choicescript;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.lanrador.versus2.AlarmNotification;

/**
 * Exposed to the page as "notificationBridge": schedules a notification, which AlarmNotification
 * posts when the alarm fires and which opens this activity again.
 */
public class NotificationBridge {
    private final Activity activity;

    public NotificationBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void scheduleNotification(String message, long delayMillis) {
        Intent intent = new Intent(activity, AlarmNotification.class);
        intent.putExtra("alarm_message", message);
        intent.putExtra("original_activity", activity.getClass().getName());
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one pending intent. A
        // new schedule therefore replaces the previous alarm and its message.
        PendingIntent operation = PendingIntent.getBroadcast(activity, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, operation);
    }
}
