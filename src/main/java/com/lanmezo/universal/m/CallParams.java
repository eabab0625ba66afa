/*
 * Fluent holder for the values that start a call; every setter returns this so calls can be
 * chained. For a HOST, the getters for agent name, pinned, agent key, timeout and environment read
 * the logged-in agent instead of the stored field and fall back to the field only when no agent is
 * logged in. For other roles those getters return the stored value. getGuestLink prefers the
 * Code's reference, and getGuestName prefers the GuestReady case report id, over their own fields.
 */
package com.lanmezo.universal.m;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.fcm.messages.GuestReady;

public class CallParams {
	private String token;
	private String queueName;
	private String roomId;
	private String sessionId;
	private String roomName;
	private String hostName;
	private String label;
	private String callTitle;
	private String subject;
	private String guestLink; // guest link "reference"
	private String guestName;
	/**
	 * Defaults to GUEST, so params built without setRole take the guest path in every role-based
	 * getter here and in CallContext.
	 */
	private CallContext.Role role = CallContext.Role.GUEST;
	private String agentName;
	private boolean isPinned;
	private String version;
	private long startTime;
	private long endTime;
	private String callLink;
	private String url; // the deeplink the call was started from
	private Code code;
	private boolean hasSession;
	private int timeout;
	private Integer priority;
	/**
	 * Defaults to PROD; for a host with a logged-in agent, getEnvironment returns the agent's
	 * environment instead.
	 */
	private Environment environment = Environment.PROD;
	private GuestReady guestReady;

	// Only a host has a logged-in agent whose settings take precedence
	private Agent currentAgent() {
		// The role is read at call time, so the answer changes with setRole and with whether an
		// agent is currently logged in.
		if (role == CallContext.Role.HOST) {
			return Universal.getAgentManager().getAgent();
		} else {
			return null;
		}
	}

	public String getAgentName() {
		Agent agent = currentAgent();
		if (agent != null) {
			return agent.getHap();
		} else {
			return agentName;
		}
	}

	public CallParams setToken(String token) {
		this.token = token;
		return this;
	}

	public String getToken() {
		return token;
	}

	public CallParams setHasSession(boolean hasSession) {
		this.hasSession = hasSession;
		return this;
	}

	public boolean hasSession() {
		return hasSession;
	}

	public CallParams setPriority(Integer priority) {
		this.priority = priority;
		return this;
	}

	public Integer getPriority() {
		return priority;
	}

	public CallParams setSubject(String subject) {
		this.subject = subject;
		return this;
	}

	public String getSubject() {
		return subject;
	}

	public CallParams setQueueName(String queueName) {
		this.queueName = queueName;
		return this;
	}

	public String getQueueName() {
		return queueName;
	}

	public CallParams setGuestLink(String guestLink) {
		this.guestLink = guestLink;
		return this;
	}

	/**
	 * A set Code wins over setGuestLink even when its reference is null.
	 */
	public String getGuestLink() {
		Code code = getCode();
		if (code != null) {
			return code.getReference();
		} else {
			return guestLink;
		}
	}

	public CallParams setHostName(String hostName) {
		this.hostName = hostName;
		return this;
	}

	public String getHostName() {
		return hostName;
	}

	public CallParams setPinned(boolean isPinned) {
		this.isPinned = isPinned;
		return this;
	}

	/**
	 * For a host with an agent, the pinned flag comes from the agent's chat transcript setting,
	 * not from setPinned.
	 */
	public boolean isPinned() {
		Agent agent = currentAgent();
		if (agent != null) {
			return agent.isChatTranscript();
		} else {
			return isPinned;
		}
	}

	public CallParams setRole(CallContext.Role role) {
		this.role = role;
		return this;
	}

	public CallContext.Role getRole() {
		return role;
	}

	public CallParams setCallTitle(String callTitle) {
		this.callTitle = callTitle;
		return this;
	}

	public String getCallTitle() {
		return callTitle;
	}

	public CallParams setRoomName(String roomName) {
		this.roomName = roomName;
		return this;
	}

	public String getRoomName() {
		return roomName;
	}

	public long getStartTime() {
		return startTime;
	}

	public CallParams setStartTime(long startTime) {
		this.startTime = startTime;
		return this;
	}

	public long getEndTime() {
		return endTime;
	}

	public CallParams setEndTime(long endTime) {
		this.endTime = endTime;
		return this;
	}

	/**
	 * The value is kept in callLink; getAgentKey returns it unless a host's agent supplies its app
	 * id.
	 */
	public CallParams setAgentKey(String callLink) {
		this.callLink = callLink;
		return this;
	}

	public String getAgentKey() {
		Agent agent = currentAgent();
		if (agent != null) {
			return agent.getAppId();
		} else {
			return callLink;
		}
	}

	public CallParams setVersion(String version) {
		this.version = version;
		return this;
	}

	public String getVersion() {
		return version;
	}

	public CallParams setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public CallParams setGuestName(String guestName) {
		this.guestName = guestName;
		return this;
	}

	/**
	 * Once a GuestReady message is set it wins over setGuestName, even when its case report id is
	 * null.
	 */
	public String getGuestName() {
		GuestReady guestReady = getGuestReady();
		if (guestReady != null) {
			return guestReady.getCaseReportId();
		} else {
			return guestName;
		}
	}

	public Code getCode() {
		return code;
	}

	public CallParams setCode(Code code) {
		this.code = code;
		return this;
	}

	/**
	 * The result is never below 1, because zero or negative values from either source become 60.
	 * For example, a host agent with a dead-party timeout of 0 gives 60, while a guest after
	 * setTimeout(30) gets 30.
	 */
	public int getTimeout() {
		Agent agent = currentAgent();
		int timeout;
		if (agent != null) {
			timeout = agent.getDeadPartyTimeout();
		} else {
			timeout = this.timeout;
		}

		// 60 is the fallback when neither the agent nor setTimeout supplied a positive value,
		// including the field's initial 0.
		return timeout > 0 ? timeout : 60;
	}

	public CallParams setTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	public CallParams setSessionId(String sessionId) {
		this.sessionId = sessionId;
		return this;
	}

	public String getSessionId() {
		return sessionId;
	}

	public CallParams setRoomId(String roomId) {
		this.roomId = roomId;
		return this;
	}

	public String getRoomId() {
		return roomId;
	}

	public Environment getEnvironment() {
		Agent agent = currentAgent();
		if (agent != null) {
			return agent.getEnv();
		} else {
			return environment;
		}
	}

	public CallParams setEnvironment(Environment environment) {
		this.environment = environment;
		return this;
	}

	public GuestReady getGuestReady() {
		return guestReady;
	}

	public CallParams setGuestReady(GuestReady guestReady) {
		this.guestReady = guestReady;
		return this;
	}

	public CallParams setAgentName(String agentName) {
		this.agentName = agentName;
		return this;
	}

	public CallParams setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getUrl() {
		return url;
	}
}
