/*
 * Controls the recording of one call and mirrors its state from engine callbacks. start, pause and
 * resume each check that the module is not torn down, that the client is connected, that the call
 * is active and that the media grants admin. They then check that the state allows the request:
 * start from UNDEFINED, pause from RECORDING, resume from PAUSED. The state changes only in
 * onNativeState and teardown, so a request takes effect when the engine reports it.
 */
package net.midanex.sdk;

import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.labels.ExceptionFactory;
import net.midanex.sdk.labels.Preconditions;

public class RecordingModule {

    private static final Logger log = Logger.getLogger(Logger.Category.RECORDING);
    /**
     * Once STOPPED, start is refused because it needs UNDEFINED, and only teardown resets the
     * state, which also blocks every later request.
     */
    private RecordingState state = RecordingState.UNDEFINED;
    /**
     * Set when a pause or resume request is sent, cleared by the engine's answer.
     */
    private boolean pending;

    private final Rtcc rtcc;
    private final Call call;
    private final RecordingStarter starter;
    /**
     * Set by teardown and never cleared.
     */
    private boolean tornDown;

    interface RecordingStarter {

        RecordingStarter DEFAULT = new RecordingStarter() {

            @Override
            public void start(String url, RecordingMode mode) {

                // Passes the mode's numeric code, 5 or 7, to the engine.
                Jni.nStartRecording(url, mode.code);
            }
        };

        void start(String url, RecordingMode mode);
    }

    public enum RecordingMode {

        AUDIO_ONLY(5),
        AUDIO_AND_VIDEO(7);

        private final int code;

        RecordingMode(int code) {

            this.code = code;
        }
    }

    private enum RecordingState {

        UNDEFINED,
        RECORDING,
        PAUSED,
        STOPPED
    }

    RecordingModule(Rtcc rtcc, Call call, RecordingStarter starter) {

        this.rtcc = rtcc;
        this.call = call;
        this.starter = starter;
    }

    // ------------------- utils

    private boolean notTornDown() {

        if(this.tornDown) {
            log.info("RecordingModule must not be [teardown]");
            return false;
        }

        return true;
    }

    /**
     * The checks run in order and stop at the first failure, so a torn-down module skips the
     * status checks.
     */
    private boolean isReady() {

        // check status
        return notTornDown() && Preconditions.requireRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) &&
                Preconditions.requireCallStatus(log, call, Call.CallStatus.ACTIVE) &&
                Preconditions.requireAdmin(log, call.getMedia());
    }

    private boolean checkState(RecordingState expectedState) {

        if(this.state != expectedState) {

            log.infoFormat("The [recording] must be [%s] but is [%s]", expectedState, state);

            return false;
        }

        return true;
    }

    // ------------------- engine callbacks

    void onNativeState(final int state) {

        // Any other code is ignored, leaving state and pending unchanged. Each handled code clears
        // pending, whichever request it answers.
        switch (state) {

            case 29088: // started or resumed
            {
                this.state = RecordingState.RECORDING;
                this.pending = false;

                // Listeners get true only for recording; paused and stopped both report false.
                rtcc.bus.post(new RecordingEvent(call, true));
                break;
            }

            case 29089: // paused
            {
                this.state = RecordingState.PAUSED;
                this.pending = false;

                rtcc.bus.post(new RecordingEvent(call, false));
                break;
            }

            case 29104: // stopped
            {
                this.state = RecordingState.STOPPED;
                this.pending = false;

                rtcc.bus.post(new RecordingEvent(call, false));
                break;
            }
        }
    }

    // ------------------- public

    /**
     * True while a request sent by pause or resume has not been answered by the engine.
     */
    public boolean isPending(){

        return pending;
    }

    public boolean isPaused(){

        return state == RecordingState.PAUSED;
    }

    public boolean isRecording(){

        return state == RecordingState.RECORDING;
    }

    public boolean isRunning(){

        return state == RecordingState.RECORDING || state == RecordingState.PAUSED;
    }

    public boolean isStopped(){

        return state == RecordingState.STOPPED;
    }

    public void pause() {

        log.debug("pause()");

        if(!isReady() || !checkState(RecordingState.RECORDING)) { return; }

        // sent request
        pending = true;
        // pending is set before sending, so an answer that arrives during the send is not
        // overwritten by a later assignment; state stays RECORDING until the paused callback.
        call.backend.sendControl(Call.ControlCommand.PAUSERECORD, call.callId);
    }

    public void resume() {

        log.debug("resume()");

        if(!isReady() || !checkState(RecordingState.PAUSED)) {
            return;
        }

        // sent request
        pending = true;
        call.backend.sendControl(Call.ControlCommand.RESUMERECORD, call.callId);
    }

    public void start(final String url, RecordingMode mode) {

        if (log.isDebugEnabled()) {
            log.debugFormat("start(%s, %s)", url, mode);
        }

        // The null check comes before the readiness checks, so a null url throws even on a
        // torn-down module.
        if(url == null) {
            throw ExceptionFactory.newNullPointer("Recording [url] must not be null");
        }

        // start leaves pending false; state stays UNDEFINED until the engine reports recording.
        if(!isReady() || !checkState(RecordingState.UNDEFINED)) { return; }

        // sent request
        starter.start(url, mode);
    }

    // ------------------ teardown/reset


    void teardown() {

        // State returns to UNDEFINED, yet tornDown makes every later request return at the first
        // check.
        this.tornDown = true;
        this.state = RecordingState.UNDEFINED;
        this.pending = false;
    }
}
