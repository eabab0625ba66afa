/*
 * Asks for the guest's display name by posting a request event that carries a DisplayName built
 * with an empty string. As soon as any result event arrives, it moves on to the permissions
 * choice. The step receives results only while registered, which is from bind until finish.
 */
package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.displayname.DisplayName;
import com.lanmezo.universal.displayname.DisplayNameRequestEvent;
import com.lanmezo.universal.displayname.DisplayNameResultEvent;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.eventbus.Subscribe;

public class DisplayNameStep extends Step implements Step.DataProvider {
    private final CallContext session;
    private final DisplayName displayName;

    private DisplayNameStep(CallContext session, DisplayName displayName) {
        this.session = session;
        this.displayName = displayName;
    }

    static Step create(CallContext session) {
        // The step is needed only when a room id is set and no session id exists yet. Without a
        // room id, or when a session id is already present, create goes straight to the
        // permissions choice.
        if (session.params.getRoomId() == null) {
            return PermissionsStep.chooseStep(session);
        } else if (session.params.getSessionId() == null) {
            return new DisplayNameStep(session, new DisplayName.Builder("").build());
        } else {
            return PermissionsStep.chooseStep(session);
        }
    }

    @Override
    protected void onFinish() {
        Universal.unregister(this);
    }

    @Override
    protected void onRun() {
        bindService();
        Rtcc.instance().bus().post(new DisplayNameRequestEvent(displayName));
    }

    // ------------------------------------------------
    // ---- Accessors
    // ------------------------------------------------

    @Override
    public CallContext getDelegate() {
        return session;
    }

    // ------------------------------------------------
    // ---- Event
    // ------------------------------------------------

    @Subscribe
    public void onDisplayNameResultEvent(DisplayNameResultEvent event) {
        // The event's content is not read. Any result event moves the scenario on.
        succeed(PermissionsStep.chooseStep(session));
    }

    // ------------------------------------------------
    // -- UNIVERSAL EVENTS
    // ------------------------------------------------

    @Override
    protected void onBind(Scenario scenario) {
        Universal.register(this);
    }
}
