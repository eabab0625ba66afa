/*
 * Shares the device position over the call's data channel while a call is active, and keeps the
 * most accurate fix for the call report. Static helpers let an activity check Play services, the
 * fine-location permission and the location settings, resolve Play services errors, and start or
 * stop the service. On creation the service joins the SDK event bus and captures the current
 * CallContext. If checks pass, it sends the last known location and requests updates with a
 * one-minute timeout. It stops on call end, SDK error, task removal, settings failure or timeout,
 * and onDestroy sends the best fix as a report.
 */
package com.lanmezo.universal.internal.location;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.GpsPosition;
import com.lanmezo.universal.internal.report.ReportSender;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;
import net.midanex.sdk.event.call.StatusEvent;

/**
 * A Service that sends the user's location during a call.
 */
public class LocationService extends Service {

    /**
     * One minute (60000 ms), used both as the request's expiration and as the delay before
     * timeoutRunnable stops the service.
     */
    private static final long TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Builds a new high-accuracy request with a 10000 ms interval and fastest interval that
     * expires after TIMEOUT_MILLIS, so about six 10 s intervals fit in the 60 s window; it is used
     * both for the settings check and for the real update request.
     */
    private static final LocationRequest createLocationRequest() {
        final LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setExpirationDuration(TIMEOUT_MILLIS);

        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(10000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    /**
     * Built once when the class loads and reused by every checkLocationSettings call.
     */
    private static final LocationSettingsRequest LOCATION_SETTINGS_REQUEST;

    static {
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(createLocationRequest());
        builder.setAlwaysShow(true);
        LOCATION_SETTINGS_REQUEST = builder.build();
    }

    private static final GoogleApiAvailability playServicesAvailability = GoogleApiAvailability.getInstance();

    /**
     * Checks the device location settings.
     */
    public static void checkLocationSettings(Context context, OnSuccessListener<LocationSettingsResponse> onSuccess,
            OnFailureListener onFailure) {
        // The result arrives asynchronously through the given listeners; nothing is returned to
        // the caller.
        final Task<LocationSettingsResponse> task =
                LocationServices.getSettingsClient(context).checkLocationSettings(LOCATION_SETTINGS_REQUEST);
        task.addOnSuccessListener(onSuccess);
        task.addOnFailureListener(onFailure);
    }

    /**
     * Checks if GooglePlayServices is available.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        // A status of 0 is the library's success code; any other status is what
        // resolvePlayServicesError handles.
        return playServicesAvailability.isGooglePlayServicesAvailable(context) == 0;
    }

    /**
     * Checks if the LOCATION permission is granted.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request for a location permission.
     */
    public static void requestLocationPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
    }

    /**
     * Resolves GooglePlayServices availability errors.
     *
     * @param activity
     * @param requestId The requestId to be handled in the activity's onActivityResult
     */
    public static void resolvePlayServicesError(Activity activity, int requestId) {
        // Reads the status again rather than taking it from the caller, and does nothing when it
        // is already 0.
        final int status = playServicesAvailability.isGooglePlayServicesAvailable(activity);
        if (status != 0) {
            if (playServicesAvailability.isUserResolvableError(status)) {
                // this is an error that could be fixed -->
                // ask the user to fix it
                playServicesAvailability.showErrorDialogFragment(activity, status, requestId);
            } else {
                // this error cannot be fixed -->
                // tell the user, no action possible
                final String errorString = GoogleApiAvailability.getInstance().getErrorString(status);
                // Reached only when playServicesAvailability.isUserResolvableError(status) is false.
                // The user sees the text and it is also logged.
                Toast.makeText(activity, errorString, Toast.LENGTH_LONG).show();

                Universal.getLog().error("LocationService: " + errorString);
            }
        }
    }

    /**
     * startService on a running service only reaches onStartCommand, so onCreate and the location
     * request run once per service lifetime.
     */
    public static void start(Activity activity) {
        final Intent intent = new Intent(activity, LocationService.class);
        activity.startService(intent);
    }

    public static void stop(Context context) {
        final Intent intent = new Intent(context, LocationService.class);
        context.stopService(intent);
    }

    /**
     * Posted only after updates are requested; stopping the service here also ends the updates,
     * through onDestroy.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Universal.getLog().warn("LocationServices timeout reached");
            stopSelf();
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper());

    private FusedLocationProviderClient fusedLocationClient;

    private CallContext report;

    private Location lastLocation;

    private boolean destroyed;

    /**
     * Each batch forwards only its newest fix, both to the data channel and to the best-fix
     * tracking.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            sendLocation(locationResult.getLastLocation());
            updateLastLocation(locationResult.getLastLocation());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Delivered by the SDK bus this service joins in onCreate; an ENDED status ends location
     * sharing.
     */
    @Subscribe
    public void onCallStatusEvent(StatusEvent statusEvent) {
        final Call.CallStatus status = statusEvent.getStatus();
        if (status == Call.CallStatus.ENDED) {
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with unregister in onDestroy; without it, onCallStatusEvent and onRtccError would
        // never be called.
        Rtcc.instance().bus().register(this);

        // Captured once, so location displays and the final report go to the call that was active
        // at start.
        report = CallContext.current();

        // When either check fails, nothing is requested and no timeout is posted, so the service
        // stays idle until a call end, SDK error, task removal or stop.
        if (isPlayServicesAvailable(this) && hasLocationPermission(this)) {
            checkLocationSettings(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    // The settings check finishes asynchronously and the service may already be
                    // destroyed; starting updates then would leave them registered after onDestroy
                    // has already run its removal.
                    if (destroyed) {
                        return;
                    }
                    fusedLocationClient = LocationServices.getFusedLocationProviderClient(LocationService.this);
                    // The cached last fix is sent at once, before fresh updates arrive; it is not
                    // passed to updateLastLocation, so it never reaches the report.
                    fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            Universal.getLog().debug("Last location");
                            sendLocation(location);
                        }
                    });
                    // Task success listeners run on the main thread by default, so
                    // Looper.myLooper() is the main looper and update callbacks arrive there.
                    fusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback,
                            Looper.myLooper());
                    handler.postDelayed(timeoutRunnable, TIMEOUT_MILLIS);
                }
            }, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // Any settings-check failure ends the service; no resolution is attempted
                    // here.
                    stopSelf();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set at the start of teardown so that a settings callback still pending sees it and
        // returns early.
        destroyed = true;
        Rtcc.instance().bus().unregister(this);

        // Null when updates were never requested, for example without permission or after a
        // settings failure.
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        handler.removeCallbacks(timeoutRunnable);

        // Runs after updates are removed, so lastLocation no longer changes while the report is
        // sent.
        saveReport();
    }

    @Subscribe
    public void onRtccError(Rtcc.Error error) {
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Ends sharing when the app's task is removed.
        stopSelf();
    }

    private void sendLocation(Location location) {
        if (location == null) {
            return;
        }

        // Formats the fix time with GpsPosition.dateFormat; accuracy is truncated to whole meters,
        // so 12.8 m is sent as 12.
        final String time = GpsPosition.dateFormat.format(new Date(location.getTime()));
        final double latitude = location.getLatitude();
        final double longitude = location.getLongitude();
        final int accuracy = (int)location.getAccuracy();

        DataChannelAction.LOCATION.send(latitude, longitude, time, accuracy);

        // Copies the latest sent fix into the report's display data when a call context was found.
        if (report != null) {
            report.display.location = location;
        }
    }

    /**
     * Keeps the most accurate fix. With a stored accuracy of 20 m, a new 15 m fix replaces it,
     * while a 30 m fix or one without accuracy is ignored. A stored fix without accuracy is
     * replaced by any new fix, and ties go to the newer one.
     */
    private void updateLastLocation(Location location) {
        if (location == null) {
            return;
        }
        if (lastLocation == null || !lastLocation.hasAccuracy()) {
            lastLocation = location;
        } else {
            // has accuracy
            if (location.hasAccuracy() && location.getAccuracy() <= lastLocation.getAccuracy()) {
                lastLocation = location;
            }
        }
    }

    /**
     * Tries CallContext.current() again when none was available at onCreate; a report is sent only
     * when a call context and at least one update-derived fix exist.
     */
    private void saveReport() {
        if (report == null) {
            report = CallContext.current();
        }
        if (report != null && lastLocation != null) {
            ReportSender.sendLocationReport(report, lastLocation);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // No work is done per start command, and the system does not restart the service if its
        // process is killed.
        return START_NOT_STICKY;
    }
}
