/*
 * A Robolectric test in which the agent hosts a call with one guest, opens the GPS popup from the
 * remote bar and asks the guest for its position. hostCall seeds the usecase bars, registers a
 * Recorder, accepts the ready guest and waits for HOSTED. It then has a guest join and builds the
 * CallActivity the app started. The test finds the popup among the window manager's views, answers
 * the location request through StubEngine, and checks the coordinates, the accuracy and the maps
 * link.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.AgentCase;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonImageView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.StubEngine;
import net.midanex.sdk.event.meetingpoint.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;

/** The agent asks the guest for its position and sees it in the GPS popup, with a maps link. */
@RunWith(RobolectricTestRunner.class)
public class GpsPopupTest extends AgentCase {

    /** The agent accepts a ready guest who joins its meeting point: the agent's call screen. */
    public class Recorder {
        /**
         * Every StatusEvent on the bus goes into the shared events list, which await searches for
         * the HOSTED status.
         */
        @Subscribe public void on(StatusEvent e) { events.add(e); }
    }

    /**
     * Brings the call up to a built CallActivity. It must run first in each test, because every
     * later lookup goes through the activity it returns.
     */
    private CallActivity hostCall() throws Exception {
        // Registered before the guest is accepted, so that the HOSTED status is recorded rather
        // than missed.
        Universal.register(new Recorder());
        // Usecase 10 gets a local bar with only hang-up and a remote bar with only mobile-geoloc
        // at position 1, so the remote bar's first child is the geolocation button.
        backend.data().update("usecases", "10", Map.of("bars", List.of(
                Map.of("role", "local", "always-visible", false, "buttons", List.of(Map.of("role", "local-hangup", "position", 1))),
                Map.of("role", "remote", "always-visible", false, "buttons", List.of(Map.of("role", "mobile-geoloc", "position", 1))))));
        tap(guestReady().actions[1].actionIntent);
        await(StatusEvent.class, e -> e.getStatus() == MeetingPoint.MeetingPointState.HOSTED);
        // A guest joins the hosted meeting point, which makes the app start the call screen.
        StubEngine.joinRequest(MPI, "guest-1", "Guest");
        // A one-element array holds the intent, because the lambda can only assign through an
        // effectively final reference.
        final Intent[] next = new Intent[1];
        // Each poll takes one started activity. Activities other than CallActivity are consumed
        // and dropped.
        until("the call screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(CallActivity.class.getName()));
        // setup runs the activity through create, start and resume, so its views and bars exist.
        return Robolectric.buildActivity(CallActivity.class, next[0]).setup().get();
    }

    /**
     * The popup lives in its own window rather than in the activity's views. It is found as the
     * window view that holds the coordinates field, or null while no window shows it.
     */
    private View popup() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view.findViewById(R.id.universal_gps_coordinates) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void remotePositionShowsWithItsMapsLink() throws Exception {
        CallActivity screen = hostCall();
        // Child 0 exists only because the seeded remote bar has a single button.
        CallButtonImageView geoloc = (CallButtonImageView) ((ViewGroup) screen.findViewById(R.id.universal_call_bar_remote)).getChildAt(0);
        assertEquals(CallButton.GEOLOCATION, geoloc.getType());
        geoloc.performClick();
        until("the popup", () -> popup() != null);
        popup().findViewById(R.id.universal_gps_request).performClick();
        until("the request sent to the guest", () -> Arrays.stream(StubEngine.peerReceived())
                .anyMatch(payload -> new String(payload).equals("RTCCSTARTLOCATION")));
        // The location reply is built as latitude:longitude|time|accuracy. The accuracy of 12
        // later shows as "± 12 m".
        StubEngine.remoteData(null, "RTCCLOCATION48.858400:2.294500|2020-12-18 09:58:29 +0000|12".getBytes());
        TextView coordinates = popup().findViewById(R.id.universal_gps_coordinates);
        // The decimal degrees show as degrees, minutes and seconds. For the latitude, 0.8584 × 60
        // = 51.504', and 0.504 × 60 ≈ 30.2", which gives 48°51'30". For the longitude, 0.2945 × 60
        // = 17.67', and 0.67 × 60 ≈ 40", which gives 2°17'40".
        until("the position", () -> coordinates.getText().toString().equals("48°51'30\"N  2°17'40\"E"));
        assertEquals("± 12 m", ((TextView) popup().findViewById(R.id.universal_gps_accuracy)).getText().toString());

        // No Maps app here, but a browser: the link opens the maps web page.
        installBrowser("https");
        // The coordinates text carries a ClickableSpan, and clicking its first span opens the
        // link.
        Spanned text = (Spanned) coordinates.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(coordinates);
        Intent maps = null;
        // The started activities are drained, and only the last one, the maps view, is kept.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            maps = next;
        }
        // The link keeps four decimals (48.858400 becomes 48.8584) and labels the point with an
        // encoded "Guest location".
        assertEquals("https://maps.google.com/?q=48.8584,2.2945(Guest%20location)", maps.getDataString());
    }
}
