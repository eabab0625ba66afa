package com.lanmezo.universal.internal.report;

import android.location.Location;

import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.m.CallContext;

import com.squareup.moshi.Json;

import net.midanex.sdk.Call;
import net.midanex.sdk.User;

/**
 * Case Report model.
 */
class CaseReport {

    @Json(name = "case-report")
    final Data data;

    static class Data {

        enum State {

            @Json(name = "pincode-created")
            PINCODE_CREATED,

            @Json(name = "pincode-resent")
            PINCODE_RESENT,

            @Json(name = "pincode-deleted")
            PINCODE_DELETED,

            @Json(name = "agent-mobileapp")
            AGENT_REFERENCE_FETCHED,

            @Json(name = "guest-mobileapp")
            GUEST_REFERENCE_FETCHED,

            @Json(name = "attendee-mobileapp")
            ATTENDEE_REFERENCE_FETCHED,

            @Json(name = "received-notification")
            GUEST_READY_NOTIFICATION,

            @Json(name = "host-connected")
            HOST_CONNECTED,

            @Json(name = "guest-connected")
            GUEST_CONNECTED,

            @Json(name = "attendee-connected")
            ATTENDEE_CONNECTED,

            @Json(name = "call-accepted")
            AGENT_CALL_ACCEPTED,

            @Json(name= "call-declined")
            AGENT_CALL_DECLINED,

            @Json(name = "call-started")
            CALL_STARTED,

            @Json(name = "attendee-joined")
            ATTENDEE_JOINED,

            @Json(name = "action-pushed")
            ACTION,

            @Json(name = "call-terminated")
            CALL_TERMINATED,

            @Json(name = "attendee-left")
            ATTENDEE_LEFT,

            @Json(name = "chat-message-sent")
            CHAT_MESSAGE_SENT,

            @Json(name = "consent-accepted")
            CONSENT_ACCEPTED,

            @Json(name = "consent-denied")
            CONSENT_DENIED,

            @Json(name = "gps-sent")
            USER_LOCATION;

            /**
             * Creates {@link CaseReport} from the state value.
             */
            public CaseReport toReport() {
                return new CaseReport(this);
            }
        }

        static class Pincode {

            static class Notification {

                enum Media {
                    @Json(name = "sms")
                    SMS,
                    @Json(name = "email")
                    EMAIL,
                    @Json(name = "url")
                    URL,
                    @Json(name = "code")
                    CODE
                }

                @Json(name = "contact")
                String contact;

                @Json(name = "media")
                Media media;
            }

            Pincode(String value) {
                this.value = value;
            }

            @Json(name = "value")
            String value;

            @Json(name = "notification")
            Notification notification;
        }

        /**
         * Contains user (host / guest / attendee) data.
         */
        static class Party {

            /**
             * Contains user (host / guest) action data.
             */
            static class ActionItem {

                ActionItem(String key, String value) {
                    this.key = key;
                    this.value = value;
                }

                @Json(name = "name")
                String key;
                @Json(name = "value")
                String value;
            }

            @Json(name = "sid")
            String sid;

            @Json(name = "actions")
            ActionItem[] action;

            /**
             * Contains a user GPS location.
             */
            static class GpsLocation {

                public GpsLocation(double latitude, double longitude, float accuracy) {
                    this.latitude = latitude;
                    this.longitude = longitude;
                    // Accuracy is rounded to the nearest whole number, with halves rounding up.
                    // For example, 12.5f becomes 13 and 12.4f becomes 12.
                    this.accuracy = Math.round(accuracy);
                }

                @Json(name = "latitude")
                double latitude;
                @Json(name = "longitude")
                double longitude;
                @Json(name = "accuracy")
                int accuracy;
            }

            /**
             * Contains attendee data.
             */
            static class Attendee extends Party {

                @Json(name = "invitation")
                Integer invitation;
            }

            @Json(name = "url")
            String url;

            @Json(name = "gps")
            GpsLocation[] locations;

            @Json(name = "consent")
            Integer consent;

        }

        /**
         * Contains reasons why call has been terminated.
         */
        enum Reason {

            /**
             * Local party ended call.
             */
            @Json(name = "localHangup")
            LOCAL,

            /**
             * Remote party ended call.
             */
            @Json(name = "remoteHangup")
            REMOTE,

            /**
             * Party is dead. Network issue.
             */
            @Json(name = "guest-network-issue")
            DEAD_PARTY,

            /**
             * Canceled.
             */
            @Json(name = "canceled")
            CANCELED

        }

        /**
         * The state is final and is set only here. Every factory picks it through this
         * constructor, and it cannot be changed afterwards.
         */
        Data(State state) {
            this.state = state;
        }

        @Json(name = "id")
        String id;

        @Json(name = "usecase")
        Integer usecase;

        @Json(name = "reference")
        String reference;

        @Json(name = "product")
        Integer product;

        @Json(name = "language")
        Integer language;

        @Json(name = "location")
        Integer location;

        @Json(name = "pincode")
        Pincode pincode;

        @Json(name = "display_name")
        String displayName;

        @Json(name = "display_name_mode")
        String displayNameMode;

        @Json(name = "display_consent")
        Boolean showConsent;

        @Json(name = "consent")
        Integer consent;

        @Json(name = "state")
        final State state;

        @Json(name = "reason")
        Reason reason;

        @Json(name = "call")
        String call;

        @Json(name = "host")
        Party host;

        @Json(name = "guest")
        Party guest;

        @Json(name = "attendee")
        Party.Attendee attendee;

        @Json(name = "chat-message")
        String message;

        @Json(name = "invitation")
        Integer invitation;

    }

    /**
     * Only the state is set. All other fields stay null until a factory or one of the setters
     * below fills them.
     */
    CaseReport(Data.State state) {
        data = new Data(state);
    }

    /**
     * Creates a new case report for the Guest fetched event.
     */
    private static CaseReport createGuestReferenceFetched() {
        return new CaseReport(Data.State.GUEST_REFERENCE_FETCHED);
    }

    /**
     * Creates a new case report for the Agent fetched event.
     */
    static CaseReport createAgentReferenceFetched() {
        return new CaseReport(Data.State.AGENT_REFERENCE_FETCHED);
    }

    /**
     * Any existing actions on the party are replaced by a single-item array. The generic return
     * type keeps the concrete subtype, so callers can still set Attendee fields.
     */
    private static <U extends Data.Party> U withAction(U party, String key, String value) {
        party.action = new Data.Party.ActionItem[]{
                new Data.Party.ActionItem(key, value)};
        return party;
    }

    /**
     * Creates case report in case that attendee left call.
     */
    static CaseReport createAttendeeLeft(CallContext context) {
        CaseReport report = new CaseReport(Data.State.ATTENDEE_LEFT);
        report.data.attendee = new Data.Party.Attendee();
        // The invitation comes from the call params and may be null because the field is an
        // Integer.
        report.data.attendee.invitation = context.params.getPriority();
        return report;
    }

    /**
     * Creates case report in case that attendee joined the call.
     */
    static CaseReport createAttendeeJoined(CallContext context, Call call) {
        CaseReport report = new CaseReport(Data.State.ATTENDEE_JOINED);
        // The call is identified by its SIP id. The call argument must be non-null.
        report.data.call = call.getSipId();
        report.data.attendee = new Data.Party.Attendee();
        report.data.attendee.invitation = context.params.getPriority();
        return report;
    }

    /**
     * Creates case report in case that attendee was connected to RTCC.
     *
     * @param context Call context.
     * @param user    Attendee user.
     */
    static CaseReport createAttendeeConnected(CallContext context, User user) {
        CaseReport report = new CaseReport(Data.State.ATTENDEE_CONNECTED);
        report.data.attendee = new Data.Party.Attendee();
        report.data.attendee.sid = user.getSid();
        report.data.attendee.invitation = context.params.getPriority();
        return report;
    }

    /**
     * Creates case report in case that guest/host sent chat
     */

    static CaseReport createChatMessageSent(String message) {
        CaseReport report = new CaseReport(Data.State.CHAT_MESSAGE_SENT);
        report.data.message =  message ;
        return report;
    }

    /**
     * Creates case report in case that guest `pushed` action to host.
     *
     * @param name  Action name.
     * @param value Action value.
     */
    static CaseReport createGuestAction(String name, String value) {
        CaseReport report = new CaseReport(Data.State.ACTION);
        report.data.guest = withAction(new Data.Party(), name, value);
        return report;
    }

    /**
     * Creates case report in case that attendee `pushed` action to host.
     *
     * @param name  Action name.
     * @param value Action value.
     */
    static CaseReport createAttendeeAction(String name, String value, int invitation) {
        CaseReport report = new CaseReport(Data.State.ACTION);
        report.data.attendee = withAction(new Data.Party.Attendee(), name, value);
        // The invitation is set after withAction, which only touches the action array.
        report.data.attendee.invitation = invitation;
        return report;
    }

    /**
     * Creates case report in case that call was terminated.
     *
     * @param reason Reason why call has been terminated.
     */
    static CaseReport createCallTerminated(Call.EndReason reason) {
        CaseReport report = new CaseReport(Data.State.CALL_TERMINATED);
        // A null reason is treated as UNEXPECTED. Only LOCAL is kept; every other value, including
        // DEAD_PARTY, is reported as REMOTE. CANCELED is never produced here.
        switch (reason == null ? Call.EndReason.UNEXPECTED : reason) {
            case LOCAL:
                report.data.reason = Data.Reason.LOCAL;
                break;
            default:
                report.data.reason = Data.Reason.REMOTE;
                break;
        }
        return report;
    }

    /**
     * Creates case report in case that call was terminated.
     *
     * @param reason Reason why call has been terminated.
     */
    static CaseReport createCallTerminatedWithReason(Call.EndReason reason) {
        CaseReport report = new CaseReport(Data.State.CALL_TERMINATED);
        // This is the same mapping as createCallTerminated, except that DEAD_PARTY is kept. Null
        // still ends up as REMOTE.
        switch (reason == null ? Call.EndReason.UNEXPECTED : reason) {
            case LOCAL:
                report.data.reason = Data.Reason.LOCAL;
                break;
            case DEAD_PARTY:
                report.data.reason = Data.Reason.DEAD_PARTY;
                break;
            default:
                report.data.reason = Data.Reason.REMOTE;
                break;
        }
        return report;
    }

    /**
     * Creates a new case report for the call started event.
     */
    static CaseReport createCallStarted(Call call) {
        CaseReport report = new CaseReport(Data.State.CALL_STARTED);
        report.data.call = call.getSipId();
        return report;
    }

    /**
     * Creates case report in case that guest was connected to RTCC.
     *
     * @param user Guest user context.
     */
    static CaseReport createGuestConnected(User user) {
        CaseReport report = new CaseReport(Data.State.GUEST_CONNECTED);
        report.data.guest = new Data.Party();
        report.data.guest.sid = user.getSid();
        return report;
    }

    /**
     * Creates a new case report for the attendee fetched event.
     */
    static CaseReport createAttendeeReferenceWithUrl(CallContext context) {
        // The state is ATTENDEE_REFERENCE_FETCHED. Product, language and location are not filled,
        // unlike in createGuestReference.
        CaseReport report = createAttendeeReferenceFetched();
        report.data.usecase = context.usecase.getIdAsInt();
        report.data.attendee = new Data.Party.Attendee();
        report.data.attendee.url = context.params.getUrl();
        report.data.attendee.invitation = context.params.getPriority();
        return report;
    }

    /**
     * Creates case report for a host that `pushed` an action.
     *
     * @param name  Action name.
     * @param value Action value.
     */
    static CaseReport createHostAction(String name, String value) {
        CaseReport report = new CaseReport(Data.State.ACTION);
        report.data.host = withAction(new Data.Party(), name, value);
        return report;
    }

    /**
     * Creates case report for a host connected
     *
     * @param user Host user context.
     */
    static CaseReport createHostConnected(User user) {
        CaseReport report = new CaseReport(Data.State.HOST_CONNECTED);
        report.data.host = new Data.Party();
        report.data.host.sid = user.getSid();
        return report;
    }

    /**
     * Creates case report in case that agent has accepted call.
     */
    static CaseReport createAgentCallAccepted() {
        return new CaseReport(Data.State.AGENT_CALL_ACCEPTED);
    }

    /**
     * Creates a guest reference fetched case report with the usecase product, language and location.
     */
    static CaseReport createGuestReference(CallContext context) {
        CaseReport report = createGuestReferenceFetched();
        Usecase usecase = context.usecase;

        /* Scenario params. */
        report.data.usecase = usecase.getIdAsInt();
        // Each of product, language and location stays null when the matching usecase block is
        // missing. The other two are still filled independently.
        report.data.product = usecase.settings == null ? null : usecase.settings.productId;

        report.data.language = usecase.defaults == null ? null : usecase.defaults.languageId;
        report.data.location = usecase.rules == null ? null : usecase.rules.locationId;

        /* Context-specific params. */
        report.data.reference = context.getCode();
        // Only the URL is set on the guest. The sid, consent and locations stay null until later
        // setters run.
        report.data.guest = new Data.Party();
        report.data.guest.url = context.params.getUrl();

        return report;
    }

    /**
     * Creates case report in case that agent has declined call.
     */
    static CaseReport createAgentCallDeclined() {
        return new CaseReport(Data.State.AGENT_CALL_DECLINED);
    }

    /**
     * Creates case report in case that the guest has fetched reference in case of PIN sharing mode.
     *
     * @param context Guest context.
     */
    static CaseReport createGuestReferenceWithPincode(CallContext context) {
        CaseReport report = createGuestReferenceFetched();
        Usecase usecase = context.usecase;

        /* Scenario params. */
        report.data.usecase = usecase.getIdAsInt();
        report.data.reference = context.getCode();
        // Only the pincode value is stored. Its notification stays null.
        report.data.pincode = new Data.Pincode(context.params.getQueueName());
        report.data.guest = new Data.Party();
        report.data.guest.url = context.params.getUrl();

        return report;
    }

    /**
     * Creates case report for case when a Guest ready notification is received.
     */
    static CaseReport createGuestReadyNotification() {
        return new CaseReport(Data.State.GUEST_READY_NOTIFICATION);
    }

    static CaseReport createAgentReference(CallContext context) {
        // This delegates completely, so the report carries GUEST_REFERENCE_FETCHED and a guest
        // party rather than AGENT_REFERENCE_FETCHED.
        return CaseReport.createGuestReference(context);
    }

    private static CaseReport createAttendeeReferenceFetched() {
        return new CaseReport(Data.State.ATTENDEE_REFERENCE_FETCHED);
    }

    /**
     * Any existing guest is replaced, which discards its sid, url and actions. Call this before
     * setConsent or setLocations so the guest receives those values.
     */
    CaseReport withEmptyGuest() {
        data.guest = new Data.Party();
        return this;
    }

    /**
     * Only parties already present get the consent. If there is no host, guest or attendee,
     * nothing is set, and the top-level consent field is never touched.
     */
    public CaseReport setConsent(int consent) {
        if (data.host != null) data.host.consent = consent;
        if (data.guest != null) data.guest.consent = consent;
        if (data.attendee != null) data.attendee.consent = consent;
        return this;
    }

    /**
     * The location must be non-null. One array instance is shared by every party present, and
     * nothing is stored if no party exists.
     */
    public CaseReport setLocations(Location location) {
        Data.Party.GpsLocation[] locations = new Data.Party.GpsLocation[]{
                new Data.Party.GpsLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy())
        };
        if (data.host != null) data.host.locations = locations;
        if (data.guest != null) data.guest.locations = locations;
        if (data.attendee != null) data.attendee.locations = locations;
        return this;
    }

    /**
     * This always creates a new attendee, dropping any sid, url, actions, consent or locations
     * that an earlier factory set.
     */
    CaseReport setAttendeeInvitation(Integer invitation) {
        data.attendee = new Data.Party.Attendee();
        data.attendee.invitation = invitation;
        return this;
    }

    /**
     * Any existing host is replaced with an empty one. Call this before setConsent or setLocations
     * for the host to receive them.
     */
    CaseReport withEmptyHost() {
        data.host = new Data.Party();
        return this;
    }



}
