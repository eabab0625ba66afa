/*
 * Checks both sides of sharing the guest's position during a call. On one side, the agent's
 * request is answered through a dialog. On the other, fixes handed to LocationService are sent to
 * the agent and summed up on the case report when the service stops. The fixes go straight into
 * the service's private locationCallback through reflection, so the test decides every fix the
 * service sees.
 */
package com.lanmezo.universal.internal.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.location.Location;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.lanmezo.universal.internal.ui.CallCase;
import com.lanmezo.universal.m.CallContext;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The guest's position for the agent: the request, then the fixes of LocationService. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends CallCase {

    @Test
    public void acceptedRequestWithoutPlayServicesIsDeniedToTheAgent() {
        openCall();
        // The agent's RTCCSTARTLOCATION message makes the screen show a fragment tagged
        // LocationRequestDialog; the wait needs both the fragment and its dialog.
        fromPeer("RTCCSTARTLOCATION");
        final DialogFragment[] asked = new DialogFragment[1];
        until("the request", () -> (asked[0] = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("LocationRequestDialog")) != null && asked[0].getDialog() != null);
        // idle lets the dialog finish showing before its positive button is clicked.
        idle();
        ((AlertDialog) asked[0].getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting sends RTCCMSGLOCATION12 first; RTCCMSGLOCATION21 follows because the device
        // can't be located.
        awaitSent("RTCCMSGLOCATION12");
        // This device has no Google Play services to locate it.
        awaitSent("RTCCMSGLOCATION21");
    }

    /**
     * Every fix carries the same time, so the timestamp sent for it is the same on every run.
     */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(1608285509000L);
        return location;
    }

    @Test
    public void fixesAreSentThenTheMostAccurateIsReported() throws Exception {
        openCall();
        String caseId = CallContext.current().getRoomName();
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        // The fixes come as the fused location provider hands them to the service.
        Field callback = LocationService.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        LocationCallback updates = (LocationCallback) callback.get(service.get());
        updates.onLocationResult(LocationResult.create(Arrays.asList(fix(48.8584, 2.2945, 20f))));
        String sent = awaitSent("RTCCLOCATION");
        // The latitude and longitude are sent with six decimals and a colon between them, then a
        // bar, the time, another bar and the accuracy as a whole number.
        assertTrue(sent, sent.startsWith("RTCCLOCATION48.858400:2.294500|2020-12-18 ") && sent.endsWith("|20"));
        // The second fix (8 m) is more accurate than the first (20 m) and the third (30 m), so
        // once the service is destroyed only it is reported, with latitude 48.859 and longitude
        // 2.295.
        updates.onLocationResult(LocationResult.create(Arrays.asList(fix(48.8590, 2.2950, 8f))));
        updates.onLocationResult(LocationResult.create(Arrays.asList(fix(48.9000, 2.3000, 30f))));
        service.destroy();
        // The last entry of the case report history has to reach gps-sent before its guest field
        // is read.
        until("the location report", () -> {
            List<Map<String, Object>> history = backend.data().caseReportHistory(caseId);
            return "gps-sent".equals(history.get(history.size() - 1).get("state"));
        });
        List<Map<String, Object>> history = backend.data().caseReportHistory(caseId);
        assertEquals("{gps=[{accuracy=8, latitude=48.859, longitude=2.295}]}",
                history.get(history.size() - 1).get("guest").toString());
    }
}
