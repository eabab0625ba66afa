package com.lanmezo.universal.displayname;

import net.midanex.sdk.Rtcc;

/**
 * Answer to a display name request.
 */
public final class DisplayName {

    /**
     * Build {@link DisplayName} objects.
     */
    public static final class Builder {
        private final String name;

        public Builder(String name) {
            this.name = name;
        }

        public DisplayName build() {
            return new DisplayName(name);
        }
    }

    private DisplayName(String name) {
    }

    /**
     * Call this method when the customer submits the display name.
     * This method is synchronized and posts a {@link DisplayNameResultEvent} using {@link net.midanex.sdk.eventbus.EventBus}.
     */
    public synchronized void submit() {
        // Each call posts a new DisplayNameResultEvent. Nothing stops repeated submits from
        // posting again.
        Rtcc.instance().bus().post(new DisplayNameResultEvent(this));
    }
}
