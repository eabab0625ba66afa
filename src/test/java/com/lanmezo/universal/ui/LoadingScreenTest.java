package com.lanmezo.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanmezo.universal.AppCase;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.StubEngine;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * The loading screen a guest link opens: its title and message follow the queue the call waits
 * in, and it gives up after a minute.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadingScreenTest extends AppCase {

    /** Seats the guest behind ten callers of the engine's queue once the engine is reached. */
    public class Queue {
        @Subscribe
        public void on(Rtcc.Status status) {
            if (status == Rtcc.Status.CONNECTED) {
                StubEngine.acdQueue(10, "agent01");
            }
        }
    }

    private Activity loading;

    /** The title and message shown, each empty when hidden. */
    private String shown() {
        return text(R.id.universal_loading_title) + " | " + text(R.id.universal_loading_message);
    }

    private String text(int id) {
        TextView view = loading.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private void showing(String expected) {
        until(expected, () -> expected.equals(shown()));
    }

    @Test
    public void engineQueueShowsThePositionThenReady() {
        Map<String, Object> reference = new HashMap<>();
        reference.put("id", "ref-queue");
        reference.put("usecase", 12);
        reference.put("provider", 1);
        backend.data().putReference(reference);
        Universal.register(new Queue());
        viewLink("https://call.vendor.example/call/ref-queue");
        loading = nextActivity();
        // the queue moves every 100 ms: the engine reports position k of k + 1 callers
        final String[] seen = new String[1];
        until("a position", () -> (seen[0] = shown()).startsWith("Please wait | You are number "));
        String[] numbers = seen[0].replaceAll("\\D+", " ").trim().split(" ");
        assertEquals(Integer.parseInt(numbers[0]) + 1, Integer.parseInt(numbers[1]));
        showing("Please wait | An agent will answer shortly.");
    }

    @Test
    public void externalQueueShowsTheWaitAndAMinuteWithoutCallOpensTheNotStartedUrl() {
        viewLink("https://call.vendor.example/call/ref-acd?callNotStartedUrl=https%3A%2F%2Fshop.example%2Fback");
        loading = nextActivity();
        showing("Please wait | Estimated wait time: 00:30");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("Call request time out. Please try again later.", ShadowToast.getTextOfLatestToast());
        until("the end", () -> Universal.getScenarioManager().getCurrentScenario() == null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals("https://shop.example/back?reason=missed", browser.getDataString());
    }
}
