/*
 * Builds the foreground notification of ScenarioService and keeps it current. The constructor
 * prepares one builder and one action; initialize() adds the pending intents, the large icon below
 * API 24 and the Oreo channel, then shows the first notification. Each showNotification() reads
 * the current step from ScenarioManager, switches every field between a connecting look and an
 * in-call look through isCallActive(), and republishes with startForeground under the same id. A
 * NotificationUpdater repeats this every five seconds while traffic display is on and a call
 * exists, and destroy() blocks any later update.
 */
package com.lanmezo.universal.scenario;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.Drawables;
import com.lanmezo.universal.R;
import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.scenario.steps.CallStep;
import com.lanmezo.universal.ui.UniversalLoadingActivity;
import com.lanmezo.universal.util.AndroidUtils;
import com.lanmezo.universal.util.UniversalFeature;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.AppInfo;

class ServiceNotification {

  /**
   * One action object is reused for every update; updateAction changes its title and icon in
   * place.
   */
  private final NotificationCompat.Action hangupAction;
  private final NotificationCompat.Builder builder;

  private PendingIntent callIntent;
  private PendingIntent loadingIntent;
  private Bitmap largeIcon;

  private final NotificationUpdater timerHolder = new NotificationUpdater();

  private boolean destroyed;

  ServiceNotification(final ScenarioService service) {

    // Built with no step, so it starts as the abort variant until the first update.
    this.hangupAction = new NotificationCompat.Action(getActionIcon(null), getActionTitle(service, null), ScenarioService.getStopIntent(service));

    NotificationCompat.Builder builder = new NotificationCompat.Builder(service, getChannelId(service))
        .setPriority(1)
        .setCategory(Notification.CATEGORY_CALL)
        .setColor(ContextCompat.getColor(service, R.color.universal_colorNotification))
        .setUsesChronometer(true)
        .setOngoing(true)
        .setAutoCancel(false)
        .addAction(hangupAction)
        .setShowWhen(true)
        .setOnlyAlertOnce(true);

    this.builder = builder;
  }

  @SuppressLint("InlinedApi")
  private static void createChannel(final Context context) {
    if (!AppInfo.isAtLeastOreo()) {
      return;
    }
    String channelId = getChannelId(context);
    CharSequence appName = context.getText(ResourceIds.universal_service_notification_channel_name);
    // From Oreo the channel decides how intrusive the notification is; creating a channel with an
    // existing id does not add a duplicate.
    int importance = NotificationManager.IMPORTANCE_LOW;
    NotificationChannel notificationChannel = new NotificationChannel(channelId, appName, importance);
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.createNotificationChannel(notificationChannel);
  }

  private static int getActionIcon(final Step step) {
    return isCallActive(step) ? Drawables.universal_ic_call_end_red_24dp : Drawables.universal_ic_clear_24dp;
  }

  private static CharSequence getActionTitle(final Context context, final Step step) {
    return isCallActive(step) ? context.getText(ResourceIds.universal_notification_action_hangup) : context.getText(ResourceIds.universal_notification_action_abort);
  }

  private static String getChannelId(final Context context) {
    return context.getString(ResourceIds.universal_service_notification_channel_id);
  }

  /**
   * Traffic text goes into content info below Nougat and into the subtext from Nougat on, so only
   * one of getContentInfo and getSubText returns it.
   */
  private static CharSequence getContentInfo() {
    if (!AppInfo.isAtLeastNougat()) {
      return getNetworkTrafficText();
    }
    return null;
  }

  private PendingIntent getContentIntent(Step step) {
    return isCallActive(step) ? callIntent : loadingIntent;
  }

  private static CharSequence getContentText(final Context context, final Step step) {
    return isCallActive(step) ? context.getText(ResourceIds.universal_notification_text_active) : null;
  }

  private static CharSequence getContentTitle(final Context context, final Step step) {
    return isCallActive(step) ? context.getText(ResourceIds.universal_notification_title_active) : context.getText(ResourceIds.universal_notification_title_connecting);
  }

  private Bitmap getLargeIcon() {
    return largeIcon;
  }

  private static int getSmallIcon(final Step step) {
    return isCallActive(step) ? Drawables.universal_ic_voice_chat_24dp : Drawables.universal_ic_wifi_tethering_24dp;
  }

  private static CharSequence getSubText() {
    if (AppInfo.isAtLeastNougat()) {
      return getNetworkTrafficText();
    }
    return null;
  }

  private static CharSequence getNetworkTrafficText() {
    // Returns null unless the networkTraffic setting is exactly Boolean.TRUE, so an unset value
    // counts as off.
    if (!Boolean.TRUE.equals(Universal.getSettings().networkTraffic().get())) {
      return null;
    }

    Call call;
    Call.Traffic traffic;
    call = Rtcc.instance().call().getCall();

    if (call == null || call.getStatus() != Call.CallStatus.ACTIVE) {
      return null;
    }

    traffic = call.getTraffic();

    // The received and sent byte counts each pass through Call.Traffic.formatBytes and are joined
    // behind down and up arrows.
    return String.format("⬇%s  ⬆%s", Call.Traffic.formatBytes(traffic.rxBytes), Call.Traffic.formatBytes(traffic.txBytes));

  }


  /**
   * The in-call look needs both a CallStep at the head and a call object in the SDK; a CallStep
   * still waiting for its call shows the connecting look.
   */
  private static boolean isCallActive(final Step step) {
    if (!(step instanceof CallStep)) {
      return false;
    }

    return Rtcc.instance().call().getCall() != null;
  }

  private static boolean isNotInCall(final Step step) {
    return !isCallActive(step);
  }

  @SuppressLint("RestrictedApi")
  private static void updateAction(final ScenarioService service, final NotificationCompat.Builder builder, final NotificationCompat.Action action, final Step step) {
    // mActions is the builder's own list, so clearing it removes the button from every later build
    // as well.
    ArrayList<NotificationCompat.Action> actions = builder.mActions;
    // While the SDK is disconnecting the notification shows no action button.
    if (Rtcc.instance().status() == Rtcc.Status.DISCONNECTING) {
      actions.clear();
      return;
    }
    action.title = getActionTitle(service, step);
    action.icon = getActionIcon(step);
    // Re-adds the shared action only when an earlier disconnecting pass removed it, so the button
    // never appears twice.
    if (actions.isEmpty()) {
      builder.addAction(action);
    }
  }

  void initialize(final ScenarioService service) {
    Intent loadingIntent = UniversalLoadingActivity.createIntent(service);
    // Null when the loading feature is off or no intent is available, in which case the connecting
    // look gets a null content intent.
    this.loadingIntent = UniversalFeature.LOADING_ACTIVITY.isEnabled(service) && loadingIntent != null ? PendingIntent.getActivity(service, 0, loadingIntent, 0) : null;
    callIntent = PendingIntent.getActivity(service, 0, CallActivity.createIntent(service), 0);
    largeIcon = Build.VERSION.SDK_INT < 24 ? AndroidUtils.getAppIconBitmap(service) : null;
    createChannel(service);
    showNotification(service);
  }

  synchronized void destroy(final ScenarioService service) {
    // Set under the same monitor as showNotification, so a timer tick or bus event arriving after
    // destroy cannot bring the notification back.
    destroyed = true;
    timerHolder.stopTimer();
    // Passing true also removes the notification when leaving the foreground.
    service.stopForeground(true);
    if (loadingIntent != null) {
      loadingIntent.cancel();
    }
    if (callIntent != null) {
      callIntent.cancel();
    }
    if (largeIcon != null) {
      largeIcon = null;
    }
  }

  synchronized void showNotification(final ScenarioService service) {
    if (destroyed) {
      return;
    }
    // The step is null when no scenario runs; every helper then chooses the connecting look.
    Step step = Universal.getScenarioManager().getCurrentStep();
    builder
        .setLargeIcon(getLargeIcon())
        .setSmallIcon(getSmallIcon(step))
        .setContentTitle(getContentTitle(service, step))
        .setContentText(getContentText(service, step))
        .setContentInfo(getContentInfo())
        .setSubText(getSubText())
        .setContentIntent(getContentIntent(step))
        .setProgress(0, 0, isNotInCall(step));
    updateAction(service, builder, hangupAction, step);
    Notification notification = builder.build();
    // Repeated calls with the same id update the existing foreground notification in place.
    service.startForeground(ScenarioService.NOTIFICATION_ID, notification);
    // Runs on every update, so the timer starts once a call exists and stops when the call or the
    // traffic setting goes away.
    timerHolder.refresh(service);
  }

  /**
   * Owns the background Timer that refreshes the notification; startTimer and stopTimer are
   * synchronized and do nothing when already in the target state.
   */
  private static class NotificationUpdater {

    private Timer timer;

    private TimerTask timerTask;

    private synchronized void startTimer(final ScenarioService service) {
      // refresh() calls this on every update, including updates made by the timer itself, so this
      // check keeps a single timer.
      if (timer != null || timerTask != null) {
        return;
      }

      // A weak reference keeps the timer thread from holding the service; once it is collected,
      // the task stops its own timer.
      final WeakReference<ScenarioService> serviceRef = new WeakReference<ScenarioService>(service);
      timerTask = new TimerTask() {
        @Override
        public void run() {
          ScenarioService service = serviceRef.get();
          if (service != null) {
            service.updateNotification();
          } else {
            stopTimer();
          }
        }
      };
      long period = TimeUnit.SECONDS.toMillis(5);
      timer = new Timer("UniversalNotificationTimer");
      // The first tick comes after 5000 ms, then one every 5000 ms.
      timer.scheduleAtFixedRate(timerTask, period, period);
    }


    private synchronized void stopTimer() {
      if (timerTask != null) {
        timerTask.cancel();
        timerTask = null;
      }

      if (timer != null) {
        timer.cancel();
        // purge removes the cancelled tasks from the timer's queue.
        timer.purge();
        timer = null;
      }
    }

    public void refresh(final ScenarioService service) {
      // periodically refresh the traffic while network traffic display is enabled and a call exists
      boolean dataUsage = Boolean.TRUE.equals(Universal.getSettings().networkTraffic().get());
      if (dataUsage && Rtcc.instance().call().getCall() != null) {
        startTimer(service);
      } else {
        stopTimer();
      }
    }

  }
}
