package com.lanmezo.universal.media;

import android.graphics.Bitmap;

import com.lanmezo.universal.AppCase;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.AgentCallback;
import com.lanmezo.universal.agent.AuthorizationToken;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.CallParams;
import com.lanmezo.universal.media.offline.MediaOptions;

import java.io.File;

import org.junit.After;
import org.junit.Before;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.eventbus.Subscribe;

/**
 * Media are taken in a guest's call: the guest's CallContext comes from the backend stand-in
 * (GuestManager.fetchReference), the call from the engine stand-in. Records the media events.
 */
public abstract class MediaCase extends AppCase {

    protected Call call;

    @Before
    public void listen() {
        Rtcc.instance().bus().register(this);
    }

    @After
    public void hangUp() {
        Rtcc rtcc = Rtcc.instance();
        if (rtcc.call().getCall() != null) {
            rtcc.call().getCall().hangup();
            until("the call to end", () -> rtcc.call().getCall() == null);
        }
        rtcc.disconnect();
        until("the engine to disconnect", () -> rtcc.status() == Rtcc.Status.IDLE);
    }

    @Subscribe public void on(MediaSavedEvent e) { events.add(e); }
    @Subscribe public void on(MediaExportedEvent e) { events.add(e); }
    @Subscribe public void on(UploadStatusEvent e) { events.add(e); }
    @Subscribe public void on(MediaOptions e) { events.add(e); }

    /** Registers the seeded agent, as its registration link does. */
    protected void registerAgent() {
        AuthorizationToken token = new AuthorizationToken.Builder(app).setTemporaryToken("reg-agent1").build();
        Universal.getAgentManager().registerAgent(token, new AgentCallback() {
            @Override public void onResult(AgentCallbackResult result) { }
            @Override public void onFailure(AgentCallbackCall result) { throw new AssertionError("registration"); }
        });
        until("the agent", () -> Universal.getAgentManager().getAgent() != null);
    }

    /** The guest's context for the reference; the case report's reference (guestLink) is set. */
    protected CallContext guest(String reference, boolean withReport) {
        CallParams params = new CallParams().setToken(reference).setGuestLink(withReport ? reference : null);
        CallContext[] result = new CallContext[1];
        Universal.getGuestManager().fetchReference(params, new com.lanmezo.universal.guest.GuestManager.ReferenceCallback() {
            @Override public void onSuccess(CallContext context) { result[0] = context; }
            @Override public void onFailure() { throw new AssertionError("reference " + reference); }
        });
        until("the reference", () -> result[0] != null);
        return result[0];
    }

    /** Connects to the engine stand-in and calls a peer until the call is active. */
    protected Call startCall() {
        Rtcc rtcc = Rtcc.instance();
        rtcc.connect(User.newInternalBuilder("app01", "c0ffee"));
        until("the engine to connect", () -> rtcc.status() == Rtcc.Status.CONNECTED);
        rtcc.call().callUid("peer01", new Call.CallParameters().setVideo(false));
        until("the call", () -> rtcc.call().getCall() != null
                && rtcc.call().getCall().getStatus() == Call.CallStatus.ACTIVE);
        return call = rtcc.call().getCall();
    }

    /** A picture of the call, saved as the call screen saves it; returns the saved pair. */
    protected MediaFilePair save(Metadata metadata) {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new SaveMediaTask(app, picture, metadata).execute();
        return await(MediaSavedEvent.class, e -> e.getMetadata() == metadata).getSession();
    }

    protected File picturesDir(String name) {
        return new File(app.getFilesDir(), "universal/pictures/" + name);
    }
}
