/*
 * Decides for each call step whether to record. When recording applies, it follows the call over
 * the bus between start and stop. A conference turning ACTIVE asks the agent manager for a
 * recording, and the result starts floor controller recording into a file URI built from the
 * recording id. A recording event for a recording not yet started asks to replace it, and the call
 * ending asks to update it. NoRecordingStep registers nothing and does nothing.
 */
package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Recording;
import com.lanmezo.universal.agent.RecordingCallbacks;
import com.lanmezo.universal.agent.RecordingListener;
import com.lanmezo.universal.agent.RecordingUploadListener;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.CallParams;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Call;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.eventbus.Subscribe;

abstract class RecordingStep {

    /**
     * Records only for a host whose agent may record and whose usecase defines a recording media.
     */
    public static RecordingStep create(final CallStep step) {
        Agent agent = Universal.getAgentManager().getAgent();
        boolean available = agent != null && agent.isRecording();
        CallContext callContext = step.getDelegate();
        CallParams hostConfig = callContext.getParams();
        // Missing params give a null role, which falls into the no-recording case below.
        CallContext.Role role = hostConfig != null ? hostConfig.getRole() : null;

        Usecase.Recording recording = callContext.usecase.getRecording();
        Usecase.Recording.Media media = recording != null ? recording.getMedia() : null;
        // Any one failing condition yields the no-op step, e.g. a host whose agent may record but
        // whose usecase has no media.
        if (recording == null || role != CallContext.Role.HOST || media == null || !available) {
            return new NoRecordingStep();
        }
        return new CallRecordingStep(step, media, recording.isAutoStart());
    }

    public abstract void start(Scenario scenario);

    public abstract void stop();

    static class NoRecordingStep extends RecordingStep {

        @Override
        public void start(Scenario scenario) {
        }

        @Override
        public void stop() {
        }
    }

    /**
     * Recording is requested when the call becomes ACTIVE. The recording returned for it is
     * stopped when the call ENDS.
     * Public, so that the bus may call its subscriber methods.
     */
    public static class CallRecordingStep extends RecordingStep implements RecordingCallbacks, RecordingUploadListener, RecordingListener {

        private final CallStep step;
        private final Usecase.Recording.Media media;
        /**
         * Set only in onRecordingResult, so it stays null if the call or step was no longer active
         * when the result came.
         */
        private Recording recording;

        private CallRecordingStep(CallStep step, Usecase.Recording.Media media, boolean autoStart) {
            this.step = step;
            this.media = media;
        }

        @Override
        public void start(Scenario scenario) {
            Universal.register(this);
        }

        @Override
        public void stop() {
            Universal.unregister(this);
        }

        @Subscribe
        public void onCallStatusEvent(StatusEvent event) {
            final Call call = event.getCall();
            // Non-conference calls are ignored for every status.
            if(!call.isConference()){
                return;
            }
            switch (event.getStatus()) {
                case ACTIVE:
                    // Each ACTIVE status of a conference asks for a new recording.
                    Universal.getAgentManager().createRecording(step.getDelegate(), this);
                    break;
                case ENDED:
                    if (recording != null) {
                        Universal.getAgentManager().updateRecording(recording, this);
                    }
                    break;
            }
        }

        @Subscribe
        public void onRecordingEvent(RecordingEvent event) {
            // Replacement is asked for only when the SDK reports it is recording but the stored
            // recording is not marked started.
            if (recording != null && !recording.isStarted() && event.isRecording()) {
                Universal.getAgentManager().replaceRecording(recording, this);
            }
        }

        @Override
        public void onRecordingRequest(RecordingCallbacks.RecordingRequest request) {
        }

        @Override
        public void onRecordingStarted(RecordingStartCall call) {
        }

        @Override
        public void onRecordingStopped(RecordingStopCall call) {
        }

        @Override
        public void onUploaded(RecordingUploadResult result) {
        }

        @Override
        public void onUploadFailed(RecordingUploadCall call) {
        }

        @Override
        public void onRecordingResult(RecordingResult result) {
            Call mediaSession = Rtcc.instance().call().getCall();
            // The result is used only while the call is still ACTIVE and the step ACTIVE;
            // otherwise it is dropped and ENDED skips the update.
            if (mediaSession != null && mediaSession.getStatus() == Call.CallStatus.ACTIVE && step.isState(Step.StepState.ACTIVE)) {
                recording = result.getRecording();
                // Stays null for any media value other than the two below.
                RecordingModule.RecordingMode mode = null;
                switch (media) {
                    case AUDIO:
                        mode = RecordingModule.RecordingMode.AUDIO_ONLY;
                        break;
                    case AUDIO_AND_VIDEO:
                        mode = RecordingModule.RecordingMode.AUDIO_AND_VIDEO;
                        break;
                }
                mediaSession.getMedia().getFloorController().start("file://" + result.getRecording().getId(), mode);
            }
        }
    }
}
