package com.lanmezo.universal.fcm.messages;

import android.text.TextUtils;

import com.lanmezo.universal.agent.Agent;

import com.squareup.moshi.Json;

/**
 * The JSON representation of an Agent un-registration sent by push notifications.
 */
public class AgentUnregistered {

    @Json(name = "authorization-token")
    private String token;

    public boolean matches(Agent agent) {
        if (null == agent) {
            return false;
        }
        // An update without a token never matches, even when the agent's token is also null.
        if (null != token) {
            return TextUtils.equals(token, agent.getToken());
        }

        return false;
    }
}
