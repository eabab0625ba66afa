/*
 * Sends the local presence value to the engine and turns presence answers into bus events.
 * accumulate collects a multi-entry answer for each kind until its last index arrives, while
 * single updates are posted at once. setPresence checks the value, the connection and the
 * registration before handing it to the sender.
 */
package net.midanex.sdk;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.midanex.sdk.camera.Logger;
import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.presence.PresenceSetEvent;
import net.midanex.sdk.event.presence.PresenceUpdateEvent;
import net.midanex.sdk.labels.ExceptionFactory;
import net.midanex.sdk.labels.Preconditions;

public class PresenceModule {

    private static final Logger log = Logger.getLogger(Logger.Category.PRESENCE);

    /**
     * Entries of a multi-entry answer in progress; extended answers use the map below.
     */
    private final Map<String, Integer> presences = new HashMap<>();

    private final Map<String, Integer> extendedPresences = new HashMap<>();

    private final Rtcc rtcc;
    private final PresenceSender sender;

    interface PresenceSender {

        PresenceSender DEFAULT = new PresenceSender() {

            @Override
            public boolean send(int presence) {

                return Jni.nPresenceSet(presence);
            }
        };

        boolean send(int presence);
    }

    PresenceModule(Rtcc rtcc, PresenceSender sender) {
        this.rtcc = rtcc;
        this.sender = sender;
    }

    synchronized void accumulate(int index, int presence, int total, String uid, boolean extended){

        if(total > 0) {

            final Map<String, Integer> currentMap = extended ? extendedPresences : presences;

            // A repeated uid overwrites its earlier value.
            currentMap.put(uid, presence);

            // request completed
            if(index == total - 1){

                // With total 3, entries 0 and 1 are only stored; entry 2 posts the map, which is
                // then cleared for the next request.
                rtcc.bus.post(new PresenceRequestEvent(currentMap, extended));
                currentMap.clear();
            }

        } else { // single update

            // A total of 0 or less marks a lone update, which leaves both maps untouched.
            rtcc.bus.post(new PresenceUpdateEvent(uid, presence));
        }
    }

    synchronized void notifyPresence(int presence, int result) {

        rtcc.bus.post(new PresenceSetEvent(presence, result));
    }

    public boolean setPresence(int presence){

        if (log.isDebugEnabled()) {
            log.debugFormat("set(%d)", presence);
        }

        // check param
        if(presence > 0xFF ||  presence < 0) {
            // Accepted range is 0 to 255, so 256 and -1 both throw.
            throw ExceptionFactory.newIllegalArgument(String.format(Locale.US, "[value] must be in range [0 - 255] but is [%d]", presence));
        }

        // check status
        if(!Preconditions.requireRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
            // Failed state checks return false instead of throwing.
            return false;
        }

        // check registration
        if(!Preconditions.requireRegistrationStatus(log, rtcc.user(), User.RegistrationStatus.REGISTERED)){
            return false;
        }

        // sent request
        return sender.send(presence);
    }
}
