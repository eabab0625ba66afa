/*
 * Loading the class fetches the roster logger; construction keeps neither the client nor the
 * hooks.
 */
package net.midanex.sdk;

import net.midanex.sdk.camera.Logger;

public class RosterModule {

    static {

        Logger.getLogger(Logger.Category.ROSTER);
    }

    public interface RosterHooks {

        RosterHooks DEFAULT = new RosterHooks() {};
    }

    RosterModule(Rtcc rtcc, RosterHooks hooks) {

    }
}
