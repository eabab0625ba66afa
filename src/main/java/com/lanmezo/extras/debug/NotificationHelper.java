/*
 * Wraps the system NotificationManager for the debug notification: channel setup, posting by tag
 * and id, cancelling by id, and a large-icon bitmap.
 */
package com.lanmezo.extras.debug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.lanmezo.universal.util.AndroidUtils;

final class NotificationHelper {


    static void createChannel(Context context) {
        // Channels exist only from Android 8; there a notification posted on this channel id shows
        // only after the channel is created, and calling again with the same id does not add a
        // second channel.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            String CHANNEL_ID = context.getString(StringResources.universal_extras_debug_default_notification_channel_id);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                    context.getText(StringResources.universal_extras_debug_default_notification_channel_name), importance);
            mChannel.enableVibration(true);
            getManager(context).createNotificationChannel(mChannel);
        }
    }

    /**
     * Matches only a notification posted with a null tag. One posted through notify with a tag is
     * not cancelled here.
     */
    static void cancel(Context context, int notificationId) {
        getManager(context).cancel(notificationId);
    }

    static void notify(Context context, Notification notification, int notificationId, String tag){
        getManager(context).notify(tag, notificationId, notification);
    }

    static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Bitmap getIcon(Context context) {
        // Returns the app icon only below Android 7 and null otherwise, so callers must accept a
        // null icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return AndroidUtils.getAppIconBitmap(context);
        }
        return null;
    }
}
