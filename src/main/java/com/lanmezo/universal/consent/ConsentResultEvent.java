package com.lanmezo.universal.consent;

/**
 * An event sent back to Universal after the customer decides to accept or refuse.
 */
public class ConsentResultEvent {
    private final Consent2 consent;

    /**
     * Package-private constructor, so only Consent2.accept() and refuse() create these.
     */
    ConsentResultEvent(Consent2 consent) {
        this.consent = consent;
    }

    public Consent2 getConsent() {
        return consent;
    }
}
