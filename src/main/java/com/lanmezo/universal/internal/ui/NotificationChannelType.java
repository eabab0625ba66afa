/*
 * Describes each notification channel the app posts to as an enum constant holding string resource
 * ids for the channel id and display name, plus an importance level. register builds a
 * NotificationChannel from those values and hands it to the system NotificationManager. It does
 * nothing when AppInfo.supportsNotificationChannels() returns false. RINGTONE overrides
 * buildChannel to add a ringtone sound and vibration on top of the shared construction.
 * resolveChannelId gives other code the same id string the channel was created with.
 */
package com.lanmezo.universal.internal.ui;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;

import androidx.annotation.StringRes;

import com.lanmezo.universal.ResourceIds;
import net.midanex.sdk.camera.AppInfo;

public enum NotificationChannelType {

    /**
     * Uses maximum importance and, through the override below, the default ringtone with ringtone
     * usage plus vibration. Android keeps the sound and importance a channel had when it was first
     * created, so changing them here only reaches devices where this id has not been registered
     * yet.
     */
    RINGTONE(ResourceIds.universal_incoming_call_notification_channel_id,
            ResourceIds.universal_incoming_call_notification_channel_name,
            NotificationManager.IMPORTANCE_MAX) {
        @Override
        NotificationChannel buildChannel(Context context) {
            NotificationChannel notificationChannel = super.buildChannel(context);
            notificationChannel.setSound(UniversalNotification.findDefaultRingtone(context), new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build());
            notificationChannel.enableVibration(true);
            return notificationChannel;
        }
    },
    MEDIA_UPLOADER(ResourceIds.universal_media_uploader_notification_channel_id,
            ResourceIds.universal_media_uploader_notification_channel_name,
            NotificationManager.IMPORTANCE_LOW),
    OFFLINE_MEDIA_UPLOADER(ResourceIds.universal_offline_media_uploader_notification_channel_id,
            ResourceIds.universal_offline_media_uploader_notification_channel_name,
            NotificationManager.IMPORTANCE_HIGH),
    DEFAULT(ResourceIds.universal_default_notification_channel_id,
            ResourceIds.universal_default_notification_channel_name,
            NotificationManager.IMPORTANCE_DEFAULT),
    DEFAULT_HIGH(ResourceIds.universal_default_high_notification_channel_id,
            ResourceIds.universal_default_high_notification_channel_name,
            NotificationManager.IMPORTANCE_HIGH),
    DEFAULT_LOW(ResourceIds.universal_default_low_notification_channel_id,
            ResourceIds.universal_default_low_notification_channel_name,
            NotificationManager.IMPORTANCE_LOW);

    private final int channelIdRes;
    private final int nameRes;
    private final int importance;

    NotificationChannelType(@StringRes int channelIdRes, @StringRes int nameRes, int importance) {
        this.channelIdRes = channelIdRes;
        this.nameRes = nameRes;
        this.importance = importance;
    }

    private CharSequence resolveDisplayName(Context context) {
        return context.getText(nameRes);
    }

    @StringRes
    public int getChannelIdRes() {
        return channelIdRes;
    }

    /**
     * Package-private so the RINGTONE constant can extend it. register calls this method, so the
     * override takes effect when the channel is registered.
     */
    NotificationChannel buildChannel(Context context) {
        return new NotificationChannel(resolveChannelId(context), resolveDisplayName(context), importance);
    }

    @SuppressLint("NewApi")
    public void register(Context context) {
        if (!AppInfo.supportsNotificationChannels()) {
            return;
        }
        createChannel(context, buildChannel(context));
    }

    /**
     * Reads the id from the same resource the channel was built with, so notifications posted
     * under this id land in the registered channel.
     */
    public String resolveChannelId(Context context) {
        return context.getString(channelIdRes);
    }

    @SuppressLint("NewApi")
    private static void createChannel(Context context, NotificationChannel channel) {
        if (!AppInfo.supportsNotificationChannels()) {
            return;
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
}
