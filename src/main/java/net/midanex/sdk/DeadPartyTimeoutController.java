package net.midanex.sdk;

import net.midanex.sdk.camera.Logger;

/**
 * Controls the dead party timeout of the engine.
 *
 */

public class DeadPartyTimeoutController {
    private static Logger log = Logger.getLogger(Logger.Category.ENGINE);
    private final DeadPartyTimeoutBridge bridge;

    /**
     * The bridge is supplied by the caller; DEFAULT forwards to the native engine.
     */
    public DeadPartyTimeoutController(DeadPartyTimeoutBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Set the dead party timeout.
     *<p>
     * The dead party timeout is the interval between the loss of a peer and when the call connection is finally torn down.
     *
     * @param timeout The timeout
     */
    public void setDeadPartyTimeout(int timeout) {
        log.debugFormat("setDeadPartyTimeout(timeout=%d)", timeout);
        // The value is forwarded without any range check, and the boolean returned by the bridge
        // is not passed back to the caller.
        bridge.applyDeadPartyTimeout(timeout);
    }

    public interface DeadPartyTimeoutBridge {

        public static final DeadPartyTimeoutBridge DEFAULT = new DeadPartyTimeoutBridge() {
            @Override
            public boolean applyDeadPartyTimeout(int timeout) {
                return Jni.nSetDeadPartyTimeout(timeout);
            }
        };

        public boolean applyDeadPartyTimeout(int timeout);
    }
}
