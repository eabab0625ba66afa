package com.lanmezo.universal.consent;

/**
 * The event sent to the user so they can decide if the stream can be stored by advisors of the organization.
 */
public class ConsentRequestEvent {
    /**
     * Holds the same Consent2 the user answers through accept() or refuse().
     */
    private final Consent2 consent;

    public ConsentRequestEvent(Consent2 consent) {
        this.consent = consent;
    }

    public Consent2 getConsent() {
        return consent;
    }
}
