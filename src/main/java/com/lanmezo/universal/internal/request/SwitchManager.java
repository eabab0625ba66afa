/*
 * Answers switch requests received as JSON over the data channel and remembers the one it
 * accepted. acceptSwitch replies with an accept only when the request's uid matches the local uid,
 * and stores the request id. isActiveRequest later compares a message's requestId with it, and
 * clearRequest forgets it. cancelSwitch declines any request that carries an id.
 */
package com.lanmezo.universal.internal.request;

import android.text.TextUtils;

import com.lanmezo.universal.internal.model.DataChannelAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to manage all "Switch"
 */
public class SwitchManager {

    /**
     * Id of the accepted request; null before any accept and after clearRequest.
     */
    String activeRequestId;
    private static SwitchManager instance;

    public static SwitchManager getInstance() {
        if (instance == null){
            synchronized (SwitchManager.class){
                if (instance == null){
                    instance = new SwitchManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns "" when uid is missing and null when the payload is not valid JSON.
     */
    public static String parseUid(String payload){
        String uid = null;
        try {
            JSONObject payloadObj = new JSONObject(payload);
            uid = payloadObj.optString("uid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return uid;
    }

    public void clearRequest() {
        activeRequestId = null;
    }

    public void cancelSwitch(String payload) {
        String requestId;
        try {
            JSONObject payloadObj = new JSONObject(payload);
            requestId = payloadObj.optString("id");
        } catch (JSONException e) {
            requestId = null;
            e.printStackTrace();
        }
        // There is no uid check here: any payload with a non-empty id gets a decline echoing that
        // id as requestId.
        if (!TextUtils.isEmpty(requestId)) {
            try {
                JSONObject responsePayload = new JSONObject();
                responsePayload.put("requestId", requestId);
                DataChannelAction.SWITCH_DECLINE.send(responsePayload.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void acceptSwitch(String localUid, String payload) {
        String destinationUid = null;
        String requestId = null;
        try {
            JSONObject payloadObj = new JSONObject(payload);
            requestId = payloadObj.optString("id");
            destinationUid = payloadObj.optString("uid");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A missing uid (empty string) or a parse failure (null) means no reply and no change to
        // activeRequestId.
        if (!TextUtils.isEmpty(destinationUid) && destinationUid.equals(localUid)){
            try {
                activeRequestId = requestId;
                JSONObject responsePayload = new JSONObject();
                responsePayload.put("requestId", requestId);
                DataChannelAction.SWITCH_ACCEPT.send(responsePayload.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isActiveRequest(String payload){
        String requestId = null;
        try {
            JSONObject payloadObj = new JSONObject(payload);
            // Reads "requestId", not "id": an active "abc" matches {"requestId":"abc"}, while
            // invalid JSON or no active request gives false.
            requestId = payloadObj.optString("requestId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return activeRequestId != null && activeRequestId.equals(requestId);
    }
}
