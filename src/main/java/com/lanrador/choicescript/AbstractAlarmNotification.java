/*
 * Posts a status-bar notification when an alarm broadcast arrives. onReceive reads the message
 * text and the class name of an activity from the intent extras, resolves that class by reflection
 * and wraps an intent for it in a PendingIntent, so tapping the notification opens that activity.
 * On Android 8 and later it first registers the "alarm" channel the notification is built on. It
 * then posts with a fixed id, so a newer alarm replaces an older one that is still showing.
 */
package com.lanrador.choicescript;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.lanrador.versus2.R;

public abstract class AbstractAlarmNotification extends BroadcastReceiver {
    private final String LOG_TAG = this.getClass().getName();
    private static final String CHANNEL_ID = "alarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(LOG_TAG, "received broadcast");
        Bundle bundle = intent.getExtras();
        String message = bundle.getString("alarm_message");
        String originalActivity = bundle.getString("original_activity");

        Class<?> c;
        try {
            // The activity is given by its fully qualified name; a name that matches no class is
            // logged and rethrown unchecked, so no notification is posted.
            c = Class.forName(originalActivity);
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "couldn't notify", e);
            throw new RuntimeException(e);
        }

        long when = System.currentTimeMillis();

        Intent toLaunch = new Intent(context, c);
        PendingIntent intentBack = PendingIntent.getActivity(context, 0, toLaunch, PendingIntent.FLAG_IMMUTABLE);

        // From Android 8 a notification shows only on a channel that exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            // Creating a channel that already exists is allowed, so doing it on each broadcast
            // does not reset settings the user changed.
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.stat_notify_alarm)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(intentBack)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);

        Notification note = builder.build();
        // Set on the built notification so that tapping it also dismisses it.
        note.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(0, note);
        Log.v(LOG_TAG, "notified");
    }
}
