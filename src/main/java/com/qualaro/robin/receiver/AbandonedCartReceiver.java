/*
 * Turns each broadcast into one notification. The text comes from the intent's "message" extra or
 * a default string, and a tap opens the app's launch activity. Because the notification id is
 * fixed, a newer reminder replaces one still showing.
 */
package com.qualaro.robin.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import in.greenbee.R;

/**
 * Abandoned-cart reminder: on its broadcast, posts a notification that opens the app.
 * Nothing registers it yet.
 */
public class AbandonedCartReceiver extends BroadcastReceiver {
    static final String CHANNEL_ID = "abandoned_cart";
    static final int NOTIFICATION_ID = 4201;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a notification service or a launchable activity there is nothing to post or
        // open, so it returns silently.
        if (manager == null || launch == null) return;

        String message = intent.getStringExtra("message");
        if (message == null || message.isEmpty()) {
            message = context.getString(R.string.abandoned_cart_message);
        }
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating one with the same id again does not
        // add a second channel, so this runs on every broadcast.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.abandoned_cart_title), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Request code 0 and FLAG_UPDATE_CURRENT mean every reminder reuses and refreshes one
        // pending intent for the launch activity.
        PendingIntent open = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification once it is tapped.
        builder.setSmallIcon(R.drawable.ic_splash)
                .setContentTitle(context.getString(R.string.abandoned_cart_title))
                .setContentText(message)
                .setContentIntent(open)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
