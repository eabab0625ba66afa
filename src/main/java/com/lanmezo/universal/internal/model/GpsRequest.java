/*
 * Tracks a remote location-sharing session driven by data-channel actions. onAction starts the
 * session on a LOCATION payload, stores the parsed position as lastLocation and posts it on the
 * Rtcc bus as an Event. The popup and services accept steps reschedule a one-minute timeout, and
 * the deny steps stop the session. start and stop post an Event without a location to signal the
 * state change, and the timeout handler stops the session and clears awaitingFix.
 */
package com.lanmezo.universal.internal.model;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Rtcc;

public class GpsRequest {

    public static class Event {
        private final Location location;

        Event() {
            this.location = null;
        }

        Event(final Location loc) {
            this.location = loc;
        }

        public Location getLocation() {
            return this.location;
        }
    }

    /**
     * The six actions that onAction handles.
     */
    static final EnumSet<DataChannelAction> LOCATION_ACTIONS = EnumSet.of(
                DataChannelAction.LOCATION,
                DataChannelAction.LOCATION_POPUP_ACCEPT,
                DataChannelAction.LOCATION_SERVICES_ENTER,
                DataChannelAction.LOCATION_SERVICES_ACCEPT,
                DataChannelAction.LOCATION_POPUP_DENY,
                DataChannelAction.LOCATION_SERVICES_DENY
            );

    private static long timeOf(final GpsPosition gps) {
        final long now = System.currentTimeMillis();
        final long locTs = gps.timestamp;

        // Clamps timestamps from the future: a position stamped five seconds ahead of the device
        // clock gets the current time.
        return locTs <= now ? locTs : now;
    }

    private void handleRemoteLocation(final String data) {
        final GpsPosition gps = GpsPosition.parse(data);

        if(gps == null) {
            return;
        }

        final Location loc = new Location("Remote");

        loc.setLatitude(gps.latitude);
        loc.setLongitude(gps.longitude);
        loc.setTime(timeOf(gps));
        // A negative accuracy is treated as absent and leaves the Location without one.
        if (gps.accuracy >= 0) {
            loc.setAccuracy(gps.accuracy);
        }

        // Stored before the Event is posted, so bus subscribers calling getLastLocation see the
        // new value.
        this.lastLocation = loc;

        Rtcc.instance().bus().post(new Event(loc));
    }

    private synchronized void scheduleTimeout() {
        if (!started) {
            start();
            return;
        }

        // Message code 1 is the only timeout message, so removing it before resending keeps a
        // single pending timeout.
        timeoutHandler.removeMessages(1);
        timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(1), TimeUnit.MINUTES.toMillis(1));
    }

    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Nothing in this class sets awaitingFix back to true, so it stays false after the
            // first timeout.
            awaitingFix = false;
            stop();
        }
    };

    private boolean started = false;
    private boolean awaitingFix = true;

    private Location lastLocation;

    void onAction(DataChannelAction action, final String payload) {
        switch(action) {
            case LOCATION:
                // start does nothing if the session is already running, so LOCATION updates do not
                // reschedule the timeout.
                start();
                handleRemoteLocation(payload);
                break;
            case LOCATION_POPUP_ACCEPT:
            case LOCATION_SERVICES_ENTER:
            case LOCATION_SERVICES_ACCEPT:
                scheduleTimeout();
                break;
            case LOCATION_POPUP_DENY:
            case LOCATION_SERVICES_DENY:
                stop();
                break;
        }
    }

    public boolean isAwaitingFix() {
        return awaitingFix;
    }

    public boolean isStarted() {
        return started;
    }

    public Location getLastLocation() {
        return this.lastLocation;
    }

    public synchronized void start() {
        if (!started) {
            started = true;

            timeoutHandler.sendMessageDelayed(timeoutHandler.obtainMessage(1), TimeUnit.MINUTES.toMillis(1));
            Rtcc.instance().bus().post(new Event());
        }
    }

    synchronized void stop() {
        if (started) {
            started = false;
            timeoutHandler.removeMessages(1);
            Rtcc.instance().bus().post(new Event());
        }
    }

}
