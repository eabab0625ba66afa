/*
 * Bundles one call's parameters with the usecase that governs it and derives per-call state from
 * the pair. Both constructors set params and usecase first, then build the remote media state and
 * the display options from them, so the order of those assignments matters. Most getters forward
 * either to CallParams or to the participant config that the usecase picks for these params.
 * current() looks up the context attached to the active scenario's current step.
 */
package com.lanmezo.universal.m;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.status.Scenario2;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.VideoModule;

public class CallContext {
	public final CallParams params;
	public final Usecase usecase;
	/**
	 * Camera source of the other side of the call: for a host it follows the guest's configured
	 * capture, for a guest the agent's, and an attendee gets an untouched RemoteState.
	 */
	public final RemoteState media;
	/**
	 * Only enabled is set here, from whether the usecase allows guest pickup for these params;
	 * every other field keeps its CallOptions default.
	 */
	public final CallOptions display;

	public CallContext(CallParams params, Scenario2 scenario) {
		this.params = params;
		// The usecase is built from the scenario and params before createMedia and createOptions
		// run, because both of them read it.
		usecase = Usecase.create(scenario, this.params);
		media = createMedia(this.params, usecase);
		display = createOptions(this.params, usecase);
	}

	public CallContext(CallParams params, Usecase usecase) {
		this.params = params;
		this.usecase = usecase;
		media = createMedia(params, usecase);
		display = createOptions(this.params, this.usecase);
	}

	/**
	 * Returns null when no scenario is running, when it has no current step, or when that step is
	 * not a Step.DataProvider; a null step fails the instanceof test, so it needs no separate
	 * check.
	 */
	public static CallContext current() {
		Step step = null;
		final Scenario scenario = Universal.getScenarioManager().getCurrentScenario();
		if (scenario != null) {
			step = scenario.getCurrentStep();
		}
		if (step instanceof Step.DataProvider) {
			return ((Step.DataProvider) step).getDelegate();
		} else {
			return null;
		}
	}

	private static CallOptions createOptions(CallParams callParams, Usecase usecase) {
		final CallOptions options = new CallOptions();
		options.enabled = usecase.isGuestPickupAllowed(callParams);
		return options;
	}

	private static RemoteState createMedia(CallParams callParams, Usecase usecase) {
		RemoteState remoteState = new RemoteState();
		Usecase.ParticipantConfig targetParticipant;

		// The media state describes the remote party, so the role picks the opposite participant:
		// a host looks at the guest, a guest at the agent, and ATTENDEE falls to default with no
		// target.
		switch (callParams.getRole()) {
			case HOST:
				targetParticipant = usecase.getGuest();
				break;
			case GUEST:
				targetParticipant = usecase.getAgent();
				break;
			default:
				targetParticipant = null;
		}
		Usecase.VideoCapture videoCapture = targetParticipant != null ? 
				targetParticipant.videoCapture : null;
		// With no target, no capture setting, or a capture value other than FRONT or REAR, the
		// camera source stays as a new RemoteState has it.
		if (videoCapture != null) {
			switch (videoCapture) {
				case FRONT:
					remoteState.setCameraSource(VideoModule.CameraSource.FRONT);
					break;
				case REAR:
					remoteState.setCameraSource(VideoModule.CameraSource.BACK);
					break;
			}
		}
		return remoteState;
	}

	public String getAgentLabel() {
		return this.params.getAgentKey();
	}

	/**
	 * Picks the local button bar by role: HOST maps to LOCAL, GUEST to MOBILE and ATTENDEE to
	 * ATTENDEE.
	 */
	public CallButton[] getHostButtons() {
		switch(this.params.getRole()) {
			case HOST:
				return usecase.getButtons(Usecase.Bar.Role.LOCAL);
			case GUEST:
				return usecase.getButtons(Usecase.Bar.Role.MOBILE);
			case ATTENDEE:
				return usecase.getButtons(Usecase.Bar.Role.ATTENDEE);
			default:
				return null;
		}
	}
	
	/**
	 * Only a host gets a bar for the remote side; guests and attendees get null.
	 */
	public CallButton[] getRemoteButtons() {
		switch (this.params.getRole()) {
			case HOST:
				return usecase.getButtons(Usecase.Bar.Role.REMOTE);
			default:
				return null;
		}
	}

	public String getRoomName() {
		return this.params.getGuestName();
	}
    
    public CallParams getParams() {
		return this.params;
	}

	public Environment getEnvironment() {
		return this.params.getEnvironment();
	}

	public String getSessionId() {
		return this.params.getAgentName();
	}

	/**
	 * The value comes from the participant config the usecase selects for these params; the boxed
	 * Boolean means callers can receive null.
	 */
	public Boolean getMuted() {
		return usecase.getParticipant(this.params).muted;
	}

	public String getCode() {
		return this.params.getGuestLink();
	}

	public boolean isPinned() {
		return this.params.isPinned();
	}

	/**
	 * Whether the usecase bar shows depends only on the usecase having a recording config, not on
	 * any button list.
	 */
	public boolean hasUsecaseBar() {
		return usecase.getRecording() != null;
	}

	public String getGuestReadyName() {
		final GuestReady guestReady = params.getGuestReady();
		if (guestReady != null) {
			return guestReady.getRtccToken();
		} else {
			return null;
		}
	}

	public enum Role {
		HOST, GUEST, ATTENDEE
	}

	/**
	 * Chooses the login in three steps: a guest in an ACD usecase logs in as acd_external, a host
	 * with a logged-in agent uses that agent's login, and everyone else, including a host with no
	 * agent, falls back to the params room name.
	 */
	public String getLoginName() {
		if (this.params.getRole() == Role.GUEST && usecase.getCallDistribution() == Usecase.CallDistribution.ACD)
			return "acd_external";

		if (this.params.getRole() == Role.HOST) {
			final Agent agent = Universal.getAgentManager().getAgent();
			if (agent != null) {
				return agent.getLogin();
			}
		}

		return this.params.getRoomName();
	}

	public Usecase.VideoCapture getVideoCapture() {
		return usecase.getParticipant(this.params).videoCapture;
	}

	public Boolean getCamera() {
		return usecase.getParticipant(this.params).camera;
	}

	/**
	 * Defaults to MD when the participant config sets no profile.
	 */
	public Usecase.VideoProfile getVideoProfile() {
		Usecase.VideoProfile videoProfile = Usecase.VideoProfile.MD;
		Usecase.VideoProfile usecaseProfile = usecase.getParticipant(this.params).videoProfile;
		if (usecaseProfile != null) {
			videoProfile = usecaseProfile;
		}
		return videoProfile;
	}
}
