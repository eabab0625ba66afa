/*
 * Bound service that holds the foreground notification while a Scenario keeps it bound. It creates
 * a ServiceNotification on creation, refreshes it on every Step.StateEvent from the SDK bus, and
 * tears it down on destruction. The notification's action starts the service with ACTION_STOP,
 * which interrupts the current scenario.
 */
package com.lanmezo.universal.scenario;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lanmezo.universal.Universal;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;

public class ScenarioService extends Service {

  static final int NOTIFICATION_ID = 1;

  private static final String TAG = "ScenarioService";

  static final String ACTION_STOP = "ScenarioService.STOP";
  private final IBinder binder = new LocalBinder();
  private ServiceNotification notifications;


  static PendingIntent getStopIntent(final Context context) {
    Intent intent = new Intent(context, ScenarioService.class);
    intent.setAction(ACTION_STOP);
    // Delivered as a service start, so a tap on the action arrives in onStartCommand rather than
    // onBind.
    return PendingIntent.getService(context, 0, intent, 0);
  }

  public void updateNotification() {
    notifications.showNotification(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }


  @Override
  public void onCreate() {
    super.onCreate();

    Log.d(TAG, "onCreate() called");
    Rtcc.instance().bus().register(this);

    notifications = new ServiceNotification(this);
    notifications.initialize(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    Log.d(TAG, "onDestroy() called");
    Rtcc.instance().bus().unregister(this);
    notifications.destroy(this);
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);

    Log.d(TAG, "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");

    // Only the stop action triggers an interrupt; any other start just ends that start request
    // below.
    if (ACTION_STOP.equals(intent.getAction())) {
      Universal.getScenarioManager().interrupt();
    }

    // The started state ends at once; the service then stays alive only through Scenario's
    // binding.
    stopSelfResult(startId);

    return START_NOT_STICKY;
  }

  @Subscribe
  public void onStepStateEvent(final Step.StateEvent event) {
    updateNotification();
  }

  class LocalBinder extends Binder {

    ScenarioService getService() {
      return ScenarioService.this;
    }
  }

}
