/*
 * Opens links with viewLink and checks what follows: the scenario manager's current step, started
 * activities, settings and toasts. Recorder collects each Scenario.StatusEvent into events, so
 * awaitStatus can block until a scenario turns ACTIVE or ENDED. Guest links fetch the reference
 * behind the loading screen, register links run agent registration, and debug links toggle the log
 * level and API interceptor. Malformed links start neither a scenario nor an activity, and an
 * empty custom-scheme link starts StartActivity.
 */
package com.lanmezo.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import com.lanmezo.isoplexis.StartActivity;
import com.lanmezo.universal.AppCase;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.steps.AgentRegistrationStep;
import com.lanmezo.universal.scenario.steps.ConsentStep;
import com.lanmezo.universal.scenario.steps.FetchReferenceStep;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * Links opened through the manifest's filters reach UniversalDeeplinkReceiver, which starts what
 * Deeplink makes of them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest extends AppCase {

    public class Recorder {
        @Subscribe
        public void on(Scenario.StatusEvent e) {
            events.add(e);
        }
    }

    @Before
    public void record() {
        Universal.register(new Recorder());
    }

    /**
     * Blocks until a recorded status event has the given status.
     */
    private void awaitStatus(Scenario.Status status) {
        await(Scenario.StatusEvent.class, e -> e.getStatus() == status);
    }

    @Test
    public void guestLinksFetchTheReferenceBehindTheLoadingScreen() {
        // The path form and the custom-scheme query form with the same reference take the same
        // route.
        for (String link : new String[]{"https://call.vendor.example/call/ref-code", "lanmezo://prod?lanmezo=ref-code"}) {
            viewLink(link);
            awaitStatus(Scenario.Status.ACTIVE);
            assertTrue(Universal.getScenarioManager().getCurrentStep() instanceof FetchReferenceStep);
            assertTrue(nextActivity() instanceof UniversalLoadingActivity);
            // the reference names a usecase with a guest consent
            until("the consent step", () -> Universal.getScenarioManager().getCurrentStep() instanceof ConsentStep);
            // Ending each scenario lets the next link's scenario start, since a start while
            // another scenario is active is refused.
            Universal.getScenarioManager().interrupt();
            awaitStatus(Scenario.Status.ENDED);
        }
    }

    @Test
    public void linkDisplayNameIsTheGuestNameAndReference() {
        // The percent-encoded displayname query value arrives decoded as the connected user's
        // display name.
        viewLink("https://call.vendor.example/call/ref-direct?calleeid=agent01&uid=guest01&displayname=Ann%20Lee");
        until("the connection", () -> Rtcc.instance().user() != null);
        assertEquals("Ann Lee", Rtcc.instance().user().getDisplayName());
    }

    @Test
    public void registerLinkRegistersTheAgentWithItsToken() {
        // The last path segment is the agent's registration token.
        viewLink("https://call.vendor.example/register/reg-agent1");
        awaitStatus(Scenario.Status.ACTIVE);
        assertTrue(Universal.getScenarioManager().getCurrentStep() instanceof AgentRegistrationStep);
        awaitStatus(Scenario.Status.ENDED);
        assertEquals(app.getString(R.string.universal_agent_registration_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugLinksSwitchLogging() {
        // On enables verbose logging and the API interceptor; uppercase FALSE still turns it off,
        // while "maybe" appears among the refused links.
        viewLink("https://call.vendor.example/debug/true");
        assertEquals(Log.VERBOSE, (int) Universal.getSettings().loggerVerbosity().get());
        assertTrue(Universal.getSettings().apiInterceptor().get());
        assertEquals("Debug mode enabled", ShadowToast.getTextOfLatestToast());
        viewLink("https://call.vendor.example/debug/FALSE");
        assertEquals(Log.WARN, (int) Universal.getSettings().loggerVerbosity().get());
        assertEquals("Debug mode disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedLinksStartNothingAndAnEmptyOneRestartsTheApp() {
        // Covers an extra path segment, a non-boolean debug value, an unknown path, custom-scheme
        // links without a reference, and an opaque custom-scheme form.
        for (String link : new String[]{"https://call.vendor.example/call/ref-code/more",
                "https://call.vendor.example/debug/maybe", "https://call.vendor.example/meet/ref-code",
                "lanmezo://prod?displayname=optional", "lanmezo://prod?mode=register", "lanmezo:ref-code"}) {
            viewLink(link);
            idle();
            assertNull(link, Universal.getScenarioManager().getCurrentScenario());
            assertNull(link, shadowOf(app).getNextStartedActivity());
        }
        // Refused links show no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        // A custom-scheme link with nothing after it starts StartActivity instead of a scenario.
        viewLink("lanmezo://");
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
