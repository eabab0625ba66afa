package com.lanmezo.universal.displayname;

/**
 * The event sent to the user so they can fill-in a display name for advisors.
 */
public class DisplayNameRequestEvent {
    /**
     * Holds the DisplayName whose submit() posts the matching result event.
     */
    private final DisplayName displayName;

    public DisplayNameRequestEvent(DisplayName displayName) {
        this.displayName = displayName;
    }

    public DisplayName getDisplayName() {
        return displayName;
    }
}
