/*
 * Keeps screen recording alive as a foreground service: each start posts a low-importance
 * notification and moves the service to the foreground, declaring the media projection type where
 * the system requires it.
 */
package com.telveria.module.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps screen capture allowed while MediaRecord records.
 */
public class MediaService extends Service {
    private static final String CHANNEL_ID = "media_record";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder = new Notification.Builder(this);
        // From Android 8 a notification needs a channel; creating one that already exists keeps
        // the existing channel rather than adding a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Screen recording", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.presence_video_online).setContentTitle("Screen recording").build();
        // From Android 10 a media projection needs a foreground service declared with the media
        // projection type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, notification);
        }
        // Not restarted if the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
