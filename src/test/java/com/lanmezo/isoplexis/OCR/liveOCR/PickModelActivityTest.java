/*
 * Robolectric tests of PickModelActivity, the model list that a smart_ocr push opens.
 * pickWithPicture builds the activity from a given intent, clicks the first model, checks that a
 * camera capture is asked for and answers it with a 160 by 120 bitmap in the "data" extra. The
 * tests then check that the picture goes to the v2/ocr upload with the agent's id, that an agent
 * with no usecase ends the pick with no upload, and that a pick survives the list being recreated
 * while the camera runs.
 */
package com.lanmezo.isoplexis.OCR.liveOCR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanmezo.stub.backend.BackendData;
import com.lanmezo.stub.backend.RecordedRequest;
import com.lanmezo.universal.agent.AgentCase;
import com.lanmezo.universal.internal.ui.NotificationChannelType;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The smart_ocr push's notification opens the model list; a pick sends a camera picture for OCR.
 */
@RunWith(RobolectricTestRunner.class)
public class PickModelActivityTest extends AgentCase {

    @Test
    public void thePickedModelGoesWithAPictureToTheOcrUpload() throws Exception {
        // The agent is registered first so the push has an agent to deliver to.
        register();
        push(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("feature", "smart_ocr").putExtra("title", "OCR").putExtra("usecase", "10"));
        // The push is shown on the high-importance default channel; its first notification's
        // content intent opens the list.
        Intent open = shadowOf(shown(NotificationChannelType.DEFAULT_HIGH.getChannelIdRes()).get(0)
                .contentIntent).getSavedIntent();
        PickModelActivity activity = pickWithPicture(open);
        assertTrue(activity.getSupportActionBar().isShowing());

        // Waits up to 5000 ms for one upload; a null result means none arrived.
        List<RecordedRequest> sent = backend.awaitRequests("POST", "v2/ocr", 1, 5000);
        assertNotNull(sent);
        JSONObject data = new JSONObject(sent.get(0).part("data").bodyString());
        // The agent attribute is "1", the id of the identity in the backend data.
        assertEquals("1", data.getJSONObject("attributes").getString("agent"));
        until("the list to close", activity::isFinishing);
    }

    @Test
    public void anAgentWithoutUsecaseEndsThePickAsAFailedUpload() {
        Map<String, Object> identity = backend.data().get("identities", "1");
        Map<String, Object> relationships = (Map<String, Object>) identity.get("relationships");
        // Empty usecases and a null guest-product are saved before register, so the registered
        // agent has no usecase at all.
        relationships.put("usecases", BackendData.links("usecases"));
        relationships.put("guest-product", BackendData.link("products", null));
        backend.data().put("identities", identity);
        register();
        // The list still offers "plates", but after the picture the activity finishes and no OCR
        // request is recorded.
        assertTrue(pickWithPicture(new Intent()).isFinishing());
        assertNull(backend.lastRequest("POST", "v2/ocr"));
    }

    @Test
    public void thePickOutlivesTheListBeingRecreatedWhileTheCameraRuns() throws Exception {
        register();
        ActivityController<PickModelActivity> screen =
                Robolectric.buildActivity(PickModelActivity.class, new Intent()).setup();
        // The list is taken as the first child of the content view, as in pickWithPicture.
        ListView list = (ListView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(0);
        // The capture request comes from the first instance, while its result goes to the
        // recreated one; the upload still being sent shows the pick survives recreate().
        Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        PickModelActivity again = screen.recreate().get();
        shadowOf(again).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        assertNotNull(backend.awaitRequests("POST", "v2/ocr", 1, 5000));
    }

    /** Opens the list, picks the first model and answers the camera app with a picture. */
    private PickModelActivity pickWithPicture(Intent open) {
        PickModelActivity activity = Robolectric.buildActivity(PickModelActivity.class, open).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // "plates" must be the first model in the list.
        assertEquals("plates", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Clicking a model must ask for a camera capture, answered below with a small in-memory
        // bitmap.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        return activity;
    }
}
