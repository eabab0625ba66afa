/*
 * Drives a proposition through the call screen, from the server's message to the backend's record.
 * propose() sets proposition 1 on usecase 1 of the backend's data, opens a call, sends the
 * proposition as server data, and returns the dialog once its fragment is showing. The accept test
 * checks the title and fields, accepts, draws a stroke on the signature pad, confirms, and expects
 * a PNG blob for proposition "1". The deny test expects the state "canceled". Both tests read the
 * state through state() and need propose() to run first.
 */
package com.lanmezo.universal.internal.proposition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.ui.CallCase;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.midanex.sdk.StubEngine;

/** The agent's proposition (a quote) reaches the guest, who accepts and signs it, or denies it. */
@RunWith(RobolectricTestRunner.class)
public class PropositionTest extends CallCase {

    private Dialog propose() {
        // The direct-call usecase offers proposition 1 ("Quote", signed).
        Map<String, Object> usecase = backend.data().scenarioItems("usecases").get(1);
        // The item is edited and written back before the call is opened, so the call starts with
        // the usecase already carrying proposition 1.
        usecase.put("proposition", 1);
        backend.data().putScenarioItem("usecases", usecase);
        openCall();
        // The server sends it out of band, under its message id 1337.
        StubEngine.serverData("server", 1337, ("RTCCPROPOSITION{\"id\":\"1\",\"usecase_proposition\":1,\"state\":\"created\","
                + "\"regular_fields\":[{\"name\":\"Repair\",\"value\":\"120 EUR\"}],"
                + "\"extra_fields\":[{\"name\":\"Delay\",\"value\":\"2 days\"}]}").getBytes());
        // The one-element array lets the lambda given to until keep the fragment it found, since a
        // lambda can only capture effectively final locals.
        final DialogFragment[] shown = new DialogFragment[1];
        // The checks short-circuit. A missing fragment, or a fragment with no dialog yet, yields
        // false instead of a NullPointerException, and the condition holds only once the dialog is
        // showing.
        until("the proposition", () -> (shown[0] = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("PropositionDialogFragment_1")) != null && shown[0].getDialog() != null
                && shown[0].getDialog().isShowing());
        return shown[0].getDialog();
    }

    private String state() {
        // The cast assumes the backend stores the state of proposition "1" as a String.
        return (String) backend.data().get("propositions", "1").get("state");
    }

    @Test
    public void acceptedPropositionIsSignedAndTheSignatureUploaded() {
        Dialog dialog = propose();
        assertEquals("Quote", ((TextView) dialog.findViewById(R.id.universal_proposition_title)).getText().toString());
        // Each regular field and then each extra field is rendered as "name: value", in the order
        // of the server payload, with a blank line between them.
        assertEquals("Repair: 120 EUR\n\nDelay: 2 days",
                ((TextView) dialog.findViewById(R.id.universal_proposition_message)).getText().toString());
        dialog.findViewById(R.id.universal_proposition_accept).performClick();
        // The test waits for the backend to record the acceptance before it looks for the
        // signature stage.
        until("accepted", () -> "accepted".equals(state()));
        SignatureView pad = dialog.findViewById(R.id.universal_proposition_signature);
        View confirm = dialog.findViewById(R.id.universal_proposition_confirm);
        until("the signature stage", () -> pad.getVisibility() == View.VISIBLE);
        // Nothing drawn: nothing to confirm.
        assertFalse(confirm.isEnabled());

        // The three events share one down time and draw a stroke from (10,10) through (60,30) to
        // (90,20) over 100 ms, which is enough for confirm to become enabled.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 20, 0));
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        until("the signature uploaded", () -> backend.data().blob("propositions", "1") != null);
        byte[] png = backend.data().blob("propositions", "1");
        // A PNG file starts with the byte 0x89 followed by the ASCII letters "PNG", so bytes 1 to
        // 3 identify the format.
        assertEquals("PNG", new String(png, 1, 3));
        until("the dialog closes", () -> !dialog.isShowing());
    }

    @Test
    public void deniedPropositionIsCanceled() {
        Dialog dialog = propose();
        // Denying is checked only through the backend state and the dialog closing; no signature
        // is involved.
        dialog.findViewById(R.id.universal_proposition_deny).performClick();
        until("canceled", () -> "canceled".equals(state()));
        until("the dialog closes", () -> !dialog.isShowing());
    }
}
