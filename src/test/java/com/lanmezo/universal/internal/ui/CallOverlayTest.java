/*
 * Covers what happens when the guest leaves the call screen during a call. leaveCallScreen()
 * pauses and stops the activity through instrumentation without finishing it. overlayButton()
 * searches every window the window manager holds for a view id. With the overlay permission, a
 * floating window appears: its fullscreen button starts the call activity again, and its hangup
 * button needs two taps. Without the permission, a low-importance notification points to the
 * overlay settings and is removed when the screen starts again.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanmezo.universal.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import net.midanex.sdk.Call;

/** The floating call window when the guest leaves the call screen during the call. */
@RunWith(RobolectricTestRunner.class)
public class CallOverlayTest extends CallCase {

    /** The user goes to another app: the call screen pauses and stops, not finishing. */
    private void leaveCallScreen() {
        // Pause and then stop is the order in which an activity goes to the background; idle()
        // then runs whatever the stop posted.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        idle();
    }

    private View overlayButton(int id) {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The overlay is looked up among all the windows the window manager holds. The first
        // window with the id wins, and null means no window has it.
        for (View view : windows.getViews()) {
            if (view.findViewById(id) != null) {
                return view.findViewById(id);
            }
        }
        return null;
    }

    @Test
    public void overlayBringsTheCallBackAndHangsUpOnASecondTap() {
        ShadowSettings.setCanDrawOverlays(true);
        openCall();
        leaveCallScreen();
        assertTrue(CallOverlay.isShown());

        // The fullscreen button starts CallActivity again, which the next started intent shows.
        overlayButton(R.id.universal_overlay_fullscreen).performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), back.getComponent().getClassName());

        // The device has been up for a while (elapsedRealtime starts near 0 here).
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // The first tap only warns with a toast and leaves the call ACTIVE; the second tap, at the
        // same clock time, hangs up.
        overlayButton(R.id.universal_overlay_hangup).performClick();
        assertEquals("Press again to hang up", ShadowToast.getTextOfLatestToast());
        assertEquals(Call.CallStatus.ACTIVE, call.getStatus());
        overlayButton(R.id.universal_overlay_hangup).performClick();
        until("the call ends", () -> call.getStatus() == Call.CallStatus.ENDED);
        until("the overlay hides", () -> !CallOverlay.isShown());
    }

    @Test
    public void withoutOverlayPermissionANotificationAsksForIt() {
        openCall();
        leaveCallScreen();
        // Without the permission no overlay appears; a notification under a fixed id asks for the
        // permission instead.
        assertFalse(CallOverlay.isShown());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification asking = shadowOf(notifications).getNotification(R.id.universal_overlay_permission_notification_id);
        // The notification's content intent opens the overlay permission settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(asking.contentIntent).getSavedIntent().getAction());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notifications.getNotificationChannel(asking.getChannelId()).getImportance());
        // Back on the call screen, the notification goes.
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(screen);
        // Starting the activity again cancels the notification under that same id.
        assertNull(shadowOf(notifications).getNotification(R.id.universal_overlay_permission_notification_id));
    }
}
