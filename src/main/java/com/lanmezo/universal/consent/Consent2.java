package com.lanmezo.universal.consent;

import com.lanmezo.universal.Universal;

import net.midanex.sdk.Rtcc;

/**
 * Carries information for displaying a consent acceptation screen.
 */
public final class Consent2 {

    /**
     * Build {@link Consent2} objects.
     */
    public static final class Builder {
        private final int id;
        private String message;
        private String negativeButton;
        private String positiveButton;
        private String termsLabel;
        private String termsUrl;
        private String title;

        /**
         * The id is the only required value. Every text field stays null unless its setter is
         * called.
         */
        public Builder(int id) {
            this.id = id;
        }

        /**
         * Create the object using parameters from above.
         *
         * @return the object used for displaying a dialog and asking for consent.
         */
        public Consent2 build() {
            // Each build() returns a new Consent2 in PENDING state, so one builder can produce
            // several consents.
            return new Consent2(id, title, message, termsLabel, termsUrl, positiveButton, negativeButton);
        }

        /**
         * Set the main message displayed as the body of the dialog.
         *
         * @param message The main message that our users will agree to.
         * @return 'this' object used as a builder pattern.
         */
        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * The URL pointing to the Terms of Service if any.
         *
         * @param termsUrl The URL to display from the dialog or associated with the terms label.
         * @return 'this' object, used as a builder pattern.
         */
        public Builder termsUrl(String termsUrl) {
            this.termsUrl = termsUrl;
            return this;
        }

        /**
         * The label the user can click to open the TOS in their browser.
         *
         * @param termsLabel The string displayed in the dialog and used for displaying the Terms of Service
         *                   (i.e. "Image or video recording").
         * @return 'this' object, used as a builder pattern.
         */
        public Builder termsLabel(String termsLabel) {
            this.termsLabel = termsLabel;
            return this;
        }

        /**
         * The label for the button displayed by the dialog and used to call {@link Consent2#accept()}.
         *
         * @param positiveButton The string displayed in the dialog and used to accept Terms of Service
         *                       (i.e. "OK").
         * @return 'this' object, used as a builder pattern.
         */
        public Builder positiveButton(String positiveButton) {
            this.positiveButton = positiveButton;
            return this;
        }

        /**
         * The label for the button displayed by the dialog and used to call {@link Consent2#refuse()}.
         *
         * @param negativeButton The string displayed in the dialog and used to refuse Terms of Service
         *                       (i.e. "Cancel").
         * @return 'this' object, used as a builder pattern.
         */
        public Builder negativeButton(String negativeButton) {
            this.negativeButton = negativeButton;
            return this;
        }

        /**
         * The title of the dialog.
         *
         * @param title The title to be displayed by the dialog
         *              (i.e. "Do you agree to the terms of the organisation?").
         * @return 'this' object, used as a builder pattern.
         */
        public Builder title(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * Every consent starts PENDING, and accept() or refuse() move it to ACCEPTED or REFUSED.
     */
    public enum Status {
        PENDING, ACCEPTED, REFUSED
    }

    private final int id;
    private final String message;
    private final String negativeButton;
    private final String positiveButton;
    private final String termsLabel;
    private final String termsUrl;
    private final String title;
    /**
     * This is the only mutable field, and it is written only inside the synchronized accept() and
     * refuse().
     */
    private Status status = Status.PENDING;

    private Consent2(int id, String title, String message, String termsLabel, String termsUrl, String positiveButton,
                     String negativeButton) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.termsLabel = termsLabel;
        this.termsUrl = termsUrl;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
    }

    /**
     * Call this method when the customer clicks "accept" or equivalent.
     * This method is synchronized and posts a {@link ConsentResultEvent} using {@link net.midanex.sdk.eventbus.EventBus}.
     */
    public synchronized void accept() {
        // A repeated answer only logs a warning. The status is still overwritten and another
        // ConsentResultEvent is posted, so listeners may see more than one result for one consent.
        if (status != Status.PENDING) {
            Universal.getLog().warn("Consent already accepted or refused!");
        }
        status = Status.ACCEPTED;
        // The status is set before posting so that listeners reading getStatus() from the event
        // see the new value.
        Rtcc.instance().bus().post(new ConsentResultEvent(this));
    }

    /**
     * The identifier of this consent.
     *
     * @return the consent identifier.
     */
    public int getId() {
        return id;
    }

    /**
     * The status of this consent based on user choices.
     *
     * @return true if the status is {@link Status#ACCEPTED}.
     */
    public boolean isAccepted() {
        return status == Status.ACCEPTED;
    }

    /**
     * The status of this consent based on user choices.
     *
     * @return true if the status is {@link Status#PENDING}.
     */
    public boolean isPending() {
        return status == Status.PENDING;
    }

    /**
     * The main text displayed for explaining the consent and what the user agrees on.
     *
     * @return the main text displayed in the dialog.
     */
    public String getMessage() {
        return message;
    }

    /**
     * The label of the negative action-button.
     *
     * @return the text displayed on the negative button in the dialog.
     */
    public String getNegativeButton() {
        return negativeButton;
    }

    /**
     * The label of the positive action-button.
     *
     * @return the text displayed on the positive button in the dialog.
     */
    public String getPositiveButton() {
        return positiveButton;
    }

    /**
     * Call this method when the customer clicks "refuse" or equivalent.
     * This method is synchronized and posts a {@link ConsentResultEvent} using {@link net.midanex.sdk.eventbus.EventBus}.
     */
    public synchronized void refuse() {
        // Same rule as accept(): a second answer overwrites the first and posts again.
        if (status != Status.PENDING) {
            Universal.getLog().warn("Consent already accepted or refused!");
        }
        status = Status.REFUSED;
        Rtcc.instance().bus().post(new ConsentResultEvent(this));
    }

    /**
     * The status of this consent based on user choices.
     *
     * @return A log-friendly status describing the selection made by the customer.
     */
    public Status getStatus() {
        return status;
    }

    /**
     * The label of the button or link giving access to the Terms.
     *
     * @return the text displayed on the terms label in the dialog.
     */
    public String getTermsLabel() {
        return termsLabel;
    }

    /**
     * The URL of the Terms.
     *
     * @return the address where the Terms are stored.
     */
    public String getTermsUrl() {
        return termsUrl;
    }

    /**
     * The title displayed in the dialog.
     *
     * @return the text displayed as the title of the dialog.
     */
    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "Consent{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", positiveButton='" + positiveButton + '\'' +
                ", negativeButton='" + negativeButton + '\'' +
                ", termsLabel='" + termsLabel + '\'' +
                ", termsUrl='" + termsUrl + '\'' +
                ", status=" + status +
                '}';
    }
}
