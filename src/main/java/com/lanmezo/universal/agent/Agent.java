package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

import java.util.Date;

/**
 * The registered agent: its authorization token and environment, the profile of its identity and
 * the settings of its provider. Kept as JSON by SessionStorage and posted on the bus on each
 * change.
 */
public class Agent {
    @Json(name = "token") String token;
    @Json(name = "environment") Environment env;
    /**
     * The token the server holds, as echoed by the identity; needsFcmUpdate compares it with the
     * local one.
     */
    @Json(name = "fcm-token") String fcmToken;

    @Json(name = "login") String login;
    @Json(name = "displayname") String name;
    @Json(name = "email-address") String email;
    @Json(name = "phone-number") String phone;
    @Json(name = "language") String language;
    @Json(name = "connected-at") Date lastConnectionDate;
    @Json(name = "registered-at") Date registrationDate;
    @Json(name = "require-consent") boolean consentRequired;
    @Json(name = "recording") boolean recording;

    @Json(name = "webapp-id") String appId;
    @Json(name = "hap-path") String hap;
    @Json(name = "deadparty-timeout") int deadPartyTimeout;
    @Json(name = "chat-transcript") boolean chatTranscript;

    private Agent(String token, Environment env) {
        this.token = token;
        this.env = env;
    }

    /**
     * The id of the created authorization token is the agent's token from then on.
     */
    static Agent create(AuthorizationToken registration, Environment env) {
        return new Agent(registration.getId(), env);
    }

    /**
     * Copies the profile attributes of the identity; an identity without attributes changes
     * nothing. Absent flags read as false.
     */
    void applyUserProfile(Identity identity) {
        final Identity.IdentityAttributes attributes = identity.attributes;
        if (attributes == null) {
            return;
        }
        login = attributes.login;
        name = attributes.displayName;
        email = attributes.email;
        phone = attributes.phoneNumber;
        language = attributes.language;
        lastConnectionDate = attributes.connectedAt;
        registrationDate = attributes.registeredAt;
        consentRequired = Boolean.TRUE.equals(attributes.requireConsent);
        recording = Boolean.TRUE.equals(attributes.recording);
        fcmToken = attributes.fcmToken;
    }

    /**
     * Takes the settings of the first Provider among the included resources; without one the
     * previous values stay.
     */
    void applyResponses(JsonApi.Resource[] included) {
        if (included == null) {
            return;
        }
        for (JsonApi.Resource resource : included) {
            if (resource instanceof Provider) {
                final Provider.ProviderAttributes attributes = ((Provider) resource).attributes;
                if (attributes != null) {
                    appId = attributes.appId;
                    hap = attributes.hapPath;
                    deadPartyTimeout = attributes.deadpartyTimeout;
                    chatTranscript = attributes.chatTranscript;
                }
                return;
            }
        }
    }

    public String getToken() {
        return token;
    }

    public Environment getEnv() {
        return env;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getLogin() {
        return login;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getLanguage() {
        return language;
    }

    public Date getLastConnectionDate() {
        return lastConnectionDate;
    }

    public Date getRegistrationDate() {
        return registrationDate;
    }

    public boolean isConsentRequired() {
        return consentRequired;
    }

    public boolean isRecording() {
        return recording;
    }

    public String getAppId() {
        return appId;
    }

    public String getHap() {
        return hap;
    }

    public int getDeadPartyTimeout() {
        return deadPartyTimeout;
    }

    public boolean isChatTranscript() {
        return chatTranscript;
    }

    @Override
    public String toString() {
        return "Agent{" +
                "login='" + login + '\'' +
                ", env=" + env +
                '}';
    }
}
