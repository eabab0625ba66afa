/*
 * A Robolectric test in which the agent accepts a ready guest, hosts the meeting point and has two
 * guests join it. The test builds the CallActivity that the app starts, waits for the thumbnails
 * and the main video view, and then uses the remote bar's save button. Saving must show a toast
 * with an image and leave exactly one picture in the media manager's pending uploads.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.AgentCase;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.CallButtonImageView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.StubEngine;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * The agent's side: the agent accepts a ready guest and hosts the meeting point that two guests
 * join; the call screen shows the conference with its thumbnails and the remote bar.
 */
@RunWith(RobolectricTestRunner.class)
public class HostCallTest extends AgentCase {

    /**
     * Records meeting point StatusEvents into events, so that await can find the HOSTED state.
     */
    public class Recorder {
        @Subscribe public void on(net.midanex.sdk.event.meetingpoint.StatusEvent e) { events.add(e); }
    }

    /**
     * The usecase is seeded before the call begins, so the call screen's bars are built from it.
     */
    @Test
    public void conferenceShowsThumbnailsRemoteBarAndSavesPictures() throws Exception {
        backend.data().update("usecases", "10", Map.of("bars", List.of(
                Map.of("role", "local", "always-visible", false, "buttons", List.of(Map.of("role", "local-hangup", "position", 1))),
                Map.of("role", "remote", "always-visible", false, "buttons", List.of(Map.of("role", "remote-save", "position", 1))))));
        // Registered before the accept tap so that the HOSTED status is recorded.
        Universal.register(new Recorder());
        tap(guestReady().actions[1].actionIntent);
        await(net.midanex.sdk.event.meetingpoint.StatusEvent.class, e -> e.getStatus() == MeetingPoint.MeetingPointState.HOSTED);
        // Two guests join one meeting point, so the call has a conference with more than one
        // remote.
        StubEngine.joinRequest(MPI, "guest-1", "Guest");
        StubEngine.joinRequest(MPI, "guest-2", "Expert");
        final CallActivity[] opened = new CallActivity[1];
        // The activity is built inside the poll as soon as its intent appears. Other started
        // activities are consumed and skipped.
        until("the call screen", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(CallActivity.class.getName())) {
                opened[0] = Robolectric.buildActivity(CallActivity.class, next).setup().get();
            }
            return opened[0] != null;
        });
        CallActivity screen = opened[0];
        ViewGroup thumbs = screen.findViewById(R.id.universal_video_consumer_thumbnail_container);
        // The thumbnail container appears only after the streams arrive, so the test waits for it
        // before counting children.
        until("the thumbnails", () -> thumbs.getVisibility() == View.VISIBLE);
        // The container's first child holds exactly one view when the call has two guests.
        assertEquals(1, ((ViewGroup) thumbs.getChildAt(0)).getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.universal_consumer_view).getVisibility());

        // The agent saves what the screen shows: the toast, and the picture waits for upload.
        ViewGroup remote = screen.findViewById(R.id.universal_call_bar_remote);
        assertEquals(View.VISIBLE, remote.getVisibility());
        CallButtonImageView save = (CallButtonImageView) remote.getChildAt(0);
        assertEquals(CallButton.SAVE_MEDIA, save.getType());
        save.performClick();
        // The saved toast uses a custom view, so the test waits for a toast with a view rather
        // than for toast text.
        until("the saved toast", () -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null);
        assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.image));
        // One save yields one pending upload item.
        until("the picture queued", () -> Universal.getMediaManager().getPendingItems().size() == 1);
    }
}
