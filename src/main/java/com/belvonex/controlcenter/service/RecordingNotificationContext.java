package com.belvonex.controlcenter.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;

/**
 * Context wrapper whose constructor creates the screen recording notification channel; only built
 * on API 26 and up.
 */
public class RecordingNotificationContext extends ContextWrapper {

    private NotificationManager notificationManager;

    public RecordingNotificationContext(Context base) {
        super(base);
        // create android channel
        NotificationChannel androidChannel = new NotificationChannel("com.belvonex.controlcenter.ScreenRecording",
                "Screen recording", NotificationManager.IMPORTANCE_HIGH);
        // Sets whether notifications posted to this channel should display notification lights
        androidChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this channel
        androidChannel.setLightColor(Color.RED);
        // Sets whether notifications posted to this channel appear on the lockscreen or not
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        androidChannel.setDescription("Notification shown when service is recording.");

        // Creating a channel that already exists does not add a second one, so building this
        // wrapper again does not duplicate it.
        getNotificationManager().createNotificationChannel(androidChannel);
    }

    private NotificationManager getNotificationManager() {
        // The field is never assigned, so the manager is looked up on every call.
        return notificationManager == null ? (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE) : notificationManager;
    }
}
