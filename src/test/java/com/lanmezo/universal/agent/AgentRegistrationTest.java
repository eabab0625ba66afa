/*
 * Drives agent registration end to end: a register link opened through the manifest's filters runs
 * the registration step, and its results are checked as bus events, a toast, backend data and the
 * manager's caches. The tests cover a successful link, a token the backend refuses, and repeated
 * registerAgent calls while one is pending. Events are awaited in the order they are posted, since
 * await only searches past the last event it matched.
 */
package com.lanmezo.universal.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.Environment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The register/TOKEN link: AgentRegistrationStep, then AgentManager.registerAgent on the backend
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentRegistrationTest extends AgentCase {

    @Test
    public void registerLinkCachesAndPostsTheAgentWithItsFcmToken() {
        // The default environment is read first, so the end of the test can show the link's
        // environment did not outlast the step.
        Environment before = Universal.getSettings().defaultEnvironment().get();
        // An agent registered through this link must carry Environment.QUALIF.
        viewLink("https://call-qualif.vendor.example/register/reg-agent1");
        Agent agent = await(Agent.class, a -> true);
        assertEquals("Agent One", agent.getName());
        assertEquals(Environment.QUALIF, agent.getEnv());
        assertEquals("1", await(Consent.class, c -> true).getVersion());
        assertEquals("10", await(Usecases.class, u -> true).getUsecases().get(0).id);
        assertEquals(agent, await(RegistrationEvent.class, r -> true).getAgent());
        assertEquals("Registration successful", ShadowToast.getTextOfLatestToast());

        assertEquals(agent.getToken(), backend.data().tokensOf("1").get(0));
        assertEquals("10", agents.getUsecases().get(0).id);
        assertNotNull(agents.getConsent());
        // The FCM token Firebase keeps in its preferences must be the one sent in the
        // authorization-token request, together with the link's temporary token.
        String fcm = app.getSharedPreferences("firebase_instance_id", 0).getString("token", null);
        String sent = backend.lastRequest("POST", "v2/authorization-tokens").bodyString();
        assertTrue(sent, sent.contains("\"fcm-token\":\"" + fcm + "\""));
        assertTrue(sent, sent.contains("\"temporary-token\":\"reg-agent1\""));
        // the link's environment applies while the step runs only
        until("the step to end", () -> Universal.getScenarioManager().getCurrentScenario() == null);
        assertEquals(before, Universal.getSettings().defaultEnvironment().get());
    }

    @Test
    public void refusedTokenShowsTheErrorAndKeepsNoSession() {
        // The backend refuses this token, so the step ends with the failure toast and the manager
        // holds no agent.
        viewLink("https://call.vendor.example/register/reg-unknown");
        until("the error toast", () -> "Registration failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(agents.getAgent());
    }

    @Test
    public void eachCallWhileARegistrationIsPendingIsRefused() {
        List<String> answers = new ArrayList<>();
        AgentCallback callback = new AgentCallback() {
            @Override
            public void onResult(AgentCallbackResult result) {
                answers.add("result");
            }

            @Override
            public void onFailure(AgentCallbackCall result) {
                answers.add("failure");
            }
        };
        AuthorizationToken token = new AuthorizationToken.Builder(app).setTemporaryToken("reg-agent1").build();
        // The first call starts the request; the second and third fail at once while it is
        // pending. That gives two synchronous failures, and the result arrives later as the third
        // answer.
        agents.registerAgent(token, callback);
        agents.registerAgent(token, callback);
        agents.registerAgent(token, callback);
        assertEquals(List.of("failure", "failure"), answers);
        until("the registration", () -> answers.size() == 3);
        assertEquals("result", answers.get(2));
    }
}
