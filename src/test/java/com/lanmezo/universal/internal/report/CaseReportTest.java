/*
 * Checks what the backend records in its case reports for a guest's call. The first test opens a
 * direct call, mutes the microphone, lets the other party hang up, then compares the ordered
 * history of report states, the toast, the end reason and the guest's action list. The second test
 * sets case report settings for reference "ref-code" that turn consent off, opens a pin-code link,
 * and waits for the scenario to pass both the reference fetch and the consent step.
 */
package com.lanmezo.universal.internal.report;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.ui.CallCase;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.scenario.steps.ConsentStep;
import com.lanmezo.universal.scenario.steps.FetchReferenceStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.midanex.sdk.StubEngine;

/** The case report of a guest's call, as the backend receives it. */
@RunWith(RobolectricTestRunner.class)
public class CaseReportTest extends CallCase {

    @Test
    public void callIsReportedFromReferenceToHangUp() {
        openCall();
        // The room name of the current call is the key under which the backend files this call's
        // case reports.
        String caseId = CallContext.current().getRoomName();
        // The guest mutes the microphone from the first button of its bar.
        ((ViewGroup) screen.findViewById(R.id.universal_call_local_bar)).getChildAt(0).performClick();
        StubEngine.remoteHangup();
        // "call-terminated" comes last in the expected history, so once it is recorded the whole
        // history can be compared.
        until("the end report", () -> "call-terminated".equals(backend.data().get("case-reports", caseId).get("state")));
        List<Object> states = new ArrayList<>();
        for (Map<String, Object> update : backend.data().caseReportHistory(caseId)) {
            states.add(update.get("state"));
        }
        assertEquals(List.of("guest-mobileapp", "display-name-set", "guest-connected", "call-started",
                "action-pushed", "call-terminated"), states);
        assertEquals("Call ended by the other party", ShadowToast.getTextOfLatestToast());
        Map<String, Object> report = backend.data().get("case-reports", caseId);
        assertEquals("remoteHangup", report.get("reason"));
        // The regex strips the square brackets from the list's toString, so the single micro
        // action compares as a bare map; a second action would make the string differ.
        assertEquals("{name=micro, value=off}", ((Map<?, ?>) report.get("guest")).get("actions").toString()
                .replaceAll("[\\[\\]]", ""));
    }

    @Test
    public void serverThatHidesTheConsentSkipsIt() {
        // Usecase 10 asks its guests for consent, unless the server's case report says otherwise.
        backend.data().setCaseReportSettings("ref-code", Collections.singletonMap("display_consent", false));
        String pin = backend.data().createPincode("1", "10", null);
        viewLink("https://call.vendor.example/call/ref-code?pin=" + pin);
        // The condition stays false while no step is current, or while the step is still fetching
        // the reference or asking for consent.
        until("the steps after consent", () -> {
            Step step = Universal.getScenarioManager().getCurrentStep();
            return step != null && !(step instanceof FetchReferenceStep) && !(step instanceof ConsentStep);
        });
    }
}
