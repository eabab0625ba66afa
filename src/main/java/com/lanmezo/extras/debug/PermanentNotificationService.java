/*
 * Runs a foreground service whose ongoing, low-priority notification shows a running timer and
 * offers two actions: send a report and stop. startPermanent starts the service, and onCreate
 * posts the notification through startForeground. The stop action sends ACTION_STOP back to
 * onStartCommand, which turns off the stored permanent-notification setting and removes the
 * notification. stopPermanent stops the service from outside.
 */
package com.lanmezo.extras.debug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;

public class PermanentNotificationService extends Service {

    /**
     * Action that lets onStartCommand tell the stop button's intent apart from the plain start
     * intent built by startPermanent.
     */
    private static final String ACTION_STOP = "PermanentNotificationService.STOP";

    private void showForegroundNotification() {
        // Notification channels exist only from API 26, so older versions skip straight to
        // building the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    getString(StringResources.universal_extras_debug_service_notification_channel_id),
                    getText(StringResources.universal_extras_debug_service_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }

        Intent stopIntent = new Intent(this, PermanentNotificationService.class);
        stopIntent.setAction(ACTION_STOP);
        // FLAG_CANCEL_CURRENT discards any earlier stop PendingIntent each time onCreate builds a
        // new one.
        PendingIntent stopPendingIntent = PendingIntent.getService(this,
                0,
                stopIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder n = new NotificationCompat.Builder(this,
                getString(StringResources.universal_extras_debug_service_notification_channel_id));
        n.setCategory("service");
        n.setPriority(NotificationCompat.PRIORITY_MIN);
        n.setOngoing(true);
        // Shows the time elapsed since the notification was posted instead of a fixed timestamp.
        n.setUsesChronometer(true);
        n.setAutoCancel(false);
        n.setColor(ContextCompat.getColor(this, R.color.universal_colorNotification));
        n.setContentTitle(getText(StringResources.universal_extras_debug_notification_watchdog_title));
        n.setContentText(getText(StringResources.universal_extras_debug_notification_watchdog_text));
        n.setLargeIcon(NotificationHelper.getIcon(this));
        n.setSmallIcon(DrawableResources.universal_extras_debug_ic_adb_24dp);
        n.setContentIntent(DeveloperOptionsActivity.createPendingIntent(this));
        n.addAction(DrawableResources.universal_extras_debug_ic_inbox_24dp,
                getText(StringResources.universal_extras_debug_notification_watchdog_report),
                DebugIntentService.getDumpAndSendPendingIntent(this));
        n.addAction(DrawableResources.universal_extras_debug_ic_clear_24dp,
                getText(StringResources.universal_extras_debug_notification_watchdog_stop),
                stopPendingIntent);
        n.setLocalOnly(true);
        Notification notification = n.build();
        // Posting here in onCreate means every start path calls startForeground, which API 26+
        // requires soon after startForegroundService.
        startForeground(
                R.id.universal_extras_debug_service_notification_id,
                notification);
    }

    public static void startPermanent(Context context) {
        Intent intent = new Intent(context, PermanentNotificationService.class);
        // API 26+ restricts starting services from the background, so startForegroundService is
        // used there, which obliges the service to call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopPermanent(Context context) {
        context.stopService(new Intent(context, PermanentNotificationService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service supports only started use; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service after killing it, because
        // super.onStartCommand returns a sticky result.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            Debug.instance(this).permanentNotification().set(false);
            // Passing true removes the notification along with the foreground state.
            stopForeground(true);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
