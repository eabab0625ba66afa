/*
 * Exercises a registered agent's session through AgentManager's callback APIs against the test
 * backend. Each callback puts what it receives into one shared slot, and answer(type) waits on
 * that slot and clears it, so the answers of successive calls are read one at a time. Backend data
 * is changed before a call, which shows the app fetched it instead of reusing its cache.
 */
package com.lanmezo.universal.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A registered agent's session as the app drives it through AgentManager: refresh, unregister,
 * pincodes and usecases, on the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentSessionTest extends AgentCase {

    /**
     * The slot is set by every callback. answer(type) runs the main looper until the slot is set,
     * then takes and clears it; an answer of another type fails the cast.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();

    private <T> T answer(Class<T> type) {
        until("an answer", () -> answer.get() != null);
        return type.cast(answer.getAndSet(null));
    }

    /**
     * Both fetchAgent calls use this object. Its request and result callbacks share the slot, so
     * the test states which one it expects by passing that type to answer.
     */
    private final AgentCallbacks fetch = new AgentCallbacks() {
        public void onAgentRequest(AgentRequest request) { answer.set(request); }
        public void onAgentResult(AgentResult result) { answer.set(result); }
    };

    @Test
    public void refreshUpdatesTheCachesAndA401ClearsTheSession() {
        Agent agent = register();
        // Renaming identity "1" on the backend first shows that fetchAgent fetched the agent and
        // also replaced the cached one.
        backend.data().update("identities", "1", Collections.singletonMap("displayname", "Agent Uno"));
        agents.fetchAgent(fetch);
        assertEquals("Agent Uno", answer(AgentCallbacks.AgentResult.class).getAgent().getName());
        assertEquals("Agent Uno", agents.getAgent().getName());

        // With its token revoked, the fetch answers through onAgentRequest. The manager then drops
        // both the agent and the usecases and posts an UnregistrationEvent.
        backend.data().revokeToken(agent.getToken());
        agents.fetchAgent(fetch);
        answer(AgentCallbacks.AgentRequest.class);
        await(UnregistrationEvent.class, e -> true);
        assertNull(agents.getAgent());
        assertNull(agents.getUsecases());
    }

    @Test
    public void unregisterDeletesTheTokenClearsAndReportsSuccess() {
        register();
        agents.unregister(new VoidListener() {
            public void onVoidSuccess(VoidCall result) { answer.set("success"); }
            public void onVoidFailure(VoidResult result) { answer.set("failure"); }
        });
        assertEquals("success", answer(String.class));
        // After success the backend holds no token for identity "1" and the manager holds no
        // agent. The event is awaited last, since recorded events stay in the list.
        assertTrue(backend.data().tokensOf("1").isEmpty());
        assertNull(agents.getAgent());
        await(UnregistrationEvent.class, e -> true);
    }

    @Test
    public void pincodeRequestGivesTheCodeAndReleaseDeletesIt() {
        register();
        // The code is created for usecase "10" and meeting point "mpi-1"; requestPincode must read
        // both back into the Code.
        String pin = backend.data().createPincode("1", "10", Collections.singletonMap("mpi", "mpi-1"));
        agents.requestPincode(pin, new PincodeCallbacks() {
            public void onPincodeRequest(PincodeRequest request) { answer.set(request); }
            public void onPincodeResult(PincodeResult result) { answer.set(result); }
        });
        Code code = answer(PincodeCallbacks.PincodeResult.class).getCode();
        assertEquals("10", code.getUsecaseId());
        assertEquals("mpi-1", code.getMpi());

        agents.deleteCode(code, new CodeCallbacks() {
            public void onCodeRequest(CodeRequest request) { answer.set(request); }
            public void onCodeResult(CodeResult result) { answer.set(result); }
        });
        assertTrue(answer(CodeCallbacks.CodeResult.class).getCode().isDeleted());
        // Deletion must mark the returned code as deleted and remove the pincode record from the
        // backend.
        assertNull(backend.data().get("pincodes", pin));
    }

    @Test
    public void usecaseRefreshCachesAndPostsTheFetchedUsecase() {
        register();
        // Renaming usecase "10" on the backend shows that refreshUsecase fetched it: the new name
        // reaches the callback, a posted Usecase event and the manager's cached list.
        backend.data().update("usecases", "10", Collections.singletonMap("name", "Expertise"));
        agents.refreshUsecase("10", new UsecaseCallbacks() {
            public void onUsecaseRequest(UsecaseRequest request) { answer.set(request); }
            public void onUsecaseResult(UsecaseResult result) { answer.set(result); }
        });
        assertEquals("Expertise", answer(UsecaseCallbacks.UsecaseResult.class).getUsecase().getName());
        assertEquals("Expertise", await(Usecase.class, u -> true).getName());
        assertEquals("Expertise", agents.getUsecases().get(0).getName());
    }
}
