/*
 * Keeps the set of capability codes this client advertises and reports them to the remote side
 * over the data channel. Callers stage codes with addCapabilities and removeCapabilities, often
 * through a preset, and sync moves the staged codes into the enabled set. A capabilities request
 * addressed here is answered at once with the enabled set plus gs, and it can turn on update mode.
 * In update mode every sync also sends the staged additions and removals, tagged with that
 * request's id. reset turns update mode off.
 */
package com.lanmezo.universal.internal.request;

import android.text.TextUtils;

import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.internal.model.DataChannelAction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CapabilityManager {

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance.
     */
    private static volatile CapabilityManager instance;
    /**
     * Advertised codes; the two pending sets hold staged changes until the next sync.
     */
    private Set<String> enabled = new CopyOnWriteArraySet<>();
    private Set<String> pendingAdd = new CopyOnWriteArraySet<>();
    private Set<String> pendingRemove = new CopyOnWriteArraySet<>();

    /**
     * updateEnabled and requestId are set by a request, cleared by reset and read by sync, all
     * under this object's lock.
     */
    private boolean updateEnabled;
    private String requestId;

    CapabilityManager(){
    }

    public static CapabilityManager getInstance() {
        if (instance == null){
            synchronized (CapabilityManager.class){
                if (instance == null){
                    instance = new CapabilityManager();
                }
            }
        }
        return instance;
    }

    /**
     * Stages codes only; nothing changes or is sent until sync, and duplicates collapse in the
     * set.
     */
    public CapabilityManager addCapabilities(String... caps){
        this.pendingAdd.addAll(Arrays.asList(caps));
        return this;
    }

    /**
     * Each preset stages a fixed list and syncs at once, so its changes go out as one update.
     */
    public void presetDefault(){
        removeCapabilities("sn", "zo", "fl", "ga", "oc", "cb", "sc", "ns", "uh", "cc","cp");
        sync();
    }

    public void presetReduced(){
        removeCapabilities("sn", "zo", "fl", "ga", "oc", "cc", "uh", "cp");
        sync();
    }

    public void presetAudio(){
        removeCapabilities("ga", "cb", "sc", "ns", "uh", "cc", "cp", "sn");
        sync();
    }

    public void presetNoSync(){
        removeCapabilities("sn", "zo", "fl", "ga", "oc", "cb", "ns", "uh", "cc", "cp");
        sync();
    }

    public void presetNoNs(){
        removeCapabilities("sn", "zo", "fl", "oc", "cb", "cc", "uh", "cp");
        addCapabilities("ns");
        sync();
    }

    public void presetNoSc(){
        addCapabilities("sn", "zo", "fl", "ga", "oc", "cb", "cc", "uh", "sc", "cc","cp");
        sync();
    }

    public void presetNoFl(){
        addCapabilities("fl");
        sync();
    }

    public void presetFlashOnly(){
        removeCapabilities("fl");
        sync();
    }

    public void presetNoCc(){
        removeCapabilities("sn", "zo", "fl", "oc", "uh", "cc");
        sync();
    }

    public void presetAddNoCc(){
        addCapabilities("sn", "zo", "fl", "oc", "uh", "cc");
        sync();
    }

    public void presetAddAll(){
        addCapabilities("sn", "zo", "fl", "ga", "oc", "cb", "sc", "ns", "uh", "cc", "cp");
        sync();
    }

    public void presetNoCp(){
        removeCapabilities("sn", "zo", "fl", "ga", "oc", "cc", "uh", "cp");
        sync();
    }

    public void presetAddSync(){
        addCapabilities("ga", "cb", "sc", "ns", "uh", "cc", "cp", "sn");
        sync();
    }

    public void presetNoGa(){
        addCapabilities("sn", "zo", "fl", "ga", "oc", "cb", "ns", "uh", "cc", "cp");
        sync();
    }

    public void presetAddNsRemove(){
        addCapabilities("sn", "zo", "fl", "oc", "cb", "cc", "uh", "cp");
        removeCapabilities("ns");
        sync();
    }

    public void presetNoDupCc(){
        removeCapabilities("sn", "zo", "fl", "oc", "cc", "uh", "cc", "cp");
        sync();
    }

    /**
     * A code staged for both removal and addition ends up disabled, because sync removes after
     * adding.
     */
    public CapabilityManager removeCapabilities(String... caps){
        this.pendingRemove.addAll(Arrays.asList(caps));
        return this;
    }

    public void handleCapabilitiesRequest(String uid, String jsonPayload, CallContext.Role role) {
        localUid = uid;
        String destinationUid = null;
        String requestId = null;
        boolean update = false;
        // A parse failure leaves update false and destinationUid null, so a malformed request is
        // answered but does not enable updates.
        try {
            JSONObject payload = new JSONObject(jsonPayload);
            requestId = payload.optString("id");
            destinationUid = payload.optString("uid");
            // update defaults to true when the key is absent.
            update = payload.optBoolean("update", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only requests for everyone (uid missing, which optString returns as "") or for this uid
        // get a reply; others are ignored.
        if (TextUtils.isEmpty(destinationUid) || (!TextUtils.isEmpty(destinationUid) && destinationUid.equals(uid))){
            // respond with the active capabilities plus gs
            JSONObject payload = new JSONObject();
            try {
                payload.put("requestId", requestId);
                // gs goes into the enabled set itself, so it stays advertised until it is staged
                // for removal and synced.
                enabled.add("gs");
                payload.put("caps", new JSONArray(enabled));
            } catch (JSONException e) {}
            DataChannelAction.CAPABILITIES_RESPONSE.send( payload.toString());

            // Only the latest updating request's id is kept, and later updates carry it.
            synchronized (this) {
                if (update) {
                    updateEnabled = true;
                    this.requestId = requestId;
                }
            }
        }
    }

    private static String localUid;
    

    /**
     * After reset, sync still applies staged changes locally but sends nothing until another
     * request enables updates.
     */
    public synchronized void reset() {
        this.requestId = null;
        this.updateEnabled = false;
    }

    /**
     * Applies the pending capability changes and sends them as an update when updates are enabled.
     */
    public synchronized void sync(){
        // Snapshots the pending sets; codes staged while this runs stay pending, since only the
        // snapshot is removed afterwards.
        Set<String> addSync = new HashSet<>(pendingAdd);
        Set<String> removeSync = new HashSet<>(pendingRemove);
        // An update is sent even when both lists are empty.
        if (updateEnabled) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("requestId", requestId);

                payload.put("add", new JSONArray(addSync));
                payload.put("remove", new JSONArray(removeSync));
            } catch (JSONException e) {
            }


            DataChannelAction.CAPABILITIES_UPDATE.send(payload.toString());
        }
        enabled.addAll(addSync);
        enabled.removeAll(removeSync);
        pendingAdd.removeAll(addSync);
        pendingRemove.removeAll(removeSync);
    }
}
