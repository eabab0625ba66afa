package com.lanmezo.universal.displayname;

/**
 * An event sent back to Universal after the customer submits a display name.
 */
public class DisplayNameResultEvent {

    /**
     * Package-private constructor, so only DisplayName.submit() creates these events.
     */
    DisplayNameResultEvent(DisplayName displayName) {
    }
}
