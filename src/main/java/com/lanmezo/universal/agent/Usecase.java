/*
 * Holds one usecase resource with an id, a fixed type and an Attributes block. Moshi annotations
 * map the nested settings for agent, guest, multiparty attendee, call bars, recording, picture
 * saving and survey to and from JSON. Usecase.create builds an instance from a Scenario2: it
 * copies the nested usecase settings into the attributes, fills transient fields that JSON never
 * touches, and pushes provider values into the CallParams. Role-based accessors then pick the
 * participant config for a CallParams role. getButtons resolves a bar's ordered buttons once per
 * role and caches them. MultipleFormatsMultipartyAdapter lets a boolean stand in for an absent
 * multiparty block.
 */
package com.lanmezo.universal.agent;

import android.text.TextUtils;

import com.lanmezo.universal.api.EnumQualifier;
import com.lanmezo.universal.api.JsonApi;
import com.lanmezo.universal.api.SkipValue;
import com.lanmezo.universal.m.CallParams;
import com.lanmezo.universal.consent.Consent2;
import com.lanmezo.universal.internal.model.ExportConfig;
import com.lanmezo.universal.internal.model.Options;
import com.lanmezo.universal.internal.status.Scenario2;
import com.lanmezo.universal.internal.view.CallButton;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.ToJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class Usecase implements JsonApi.Resource {
    /**
     * Set by create from the guest reference; transient, so never read from or written to JSON.
     */
    public transient Scenario2.Location rules;
    public transient Scenario2.Language defaults;
    public transient Scenario2.Product settings;
    public transient Options options;
    /**
     * findParameter searches this list; it stays null on instances read from JSON, so every
     * parameter getter then returns null.
     */
    public transient List<Scenario2.Customization> parameters;

    /**
     * Backs the public getters. create fills only some fields, so referenceRequired, isDefault,
     * appointment, description, activeSpeaker, sendEmail, sendSms, sendPincode, showUrl,
     * defaultMode, defaultMedia and smsCountryDefault keep Java defaults unless JSON sets them.
     */
    static class Attributes {

        @Json(name = "reference-required")
        boolean referenceRequired;

        @SuppressWarnings("unused")
        @Json(name = "is-default")
        boolean isDefault;

        @SuppressWarnings("unused")
        @Json(name = "appointment")
        boolean appointment;

        /**
         * Boxed so a missing value stays null rather than 0; the getters pass it through
         * unchanged.
         */
        @Json(name = "ocr-safe-area")
        Float ocrSafeArea;
        @Json(name = "ocr-collimator-ratio")
        Float ocrCollimatorRatio;

        @Json(name = "name")
        String name;

        @Json(name = "description")
        String description;

        @Json(name = "save-picture")
        SavePicture savePicture;

        @Json(name = "recording")
        Recording recording;

        @Json(name = "bars")
        Bar[] bars;

        @Json(name = "active-speaker")
        @EnumQualifier("")
        ActiveSpeaker activeSpeaker;

        @Json(name = "call-distribution")
        CallDistribution callDistribution;

        @Json(name = "mobile")
        boolean mobile;

        @Json(name = "agent")
        AgentConfig agent;

        @Json(name = "guest")
        GuestConfig guest;

        @Json(name = "pincode-deleted-auto")
        boolean pincodeDeletedAuto;

        @Json(name = "send-email")
        boolean sendEmail;

        @Json(name = "send-sms")
        boolean sendSms;

        @Json(name = "send-pincode")
        boolean sendPincode;

        @Json(name = "show-url")
        boolean showUrl;

        @Json(name = "mode-default")
        DefaultMode defaultMode;

        @Json(name = "media-default")
        DefaultMedia defaultMedia;

        @Json(name = "sms-country-default")
        String smsCountryDefault;

        @Json(name = "multiparty")
        Multiparty multiparty;


        @Json(name = "hash-value")
        String hashValue;
    }

    /**
     * Config for the HOST role. Here the JSON key chat is a plain boolean flag, while in
     * GuestConfig the same key holds a full ChatConfig.
     */
    public static class AgentConfig extends ParticipantConfig {

        @Json(name = "chat")
        boolean chatAsBoolean;

        @Json(name = "guest-video-while-take-picture")
        boolean guestVideoWhileTakePicture;

        @Json(name = "guest-take-picture-menu")
        boolean guestTakePictureMenu;

        @Json(name = "pickup-mode")
        PickupMode pickupMode;


        /**
         * Built lazily by getChat; its separate JSON name keeps it apart from the boolean under
         * the chat key.
         */
        @SkipValue
        @Json(name = "_chat")
        private ChatConfig chat;

        /**
         * Returns null whenever chatAsBoolean is false, even if chat was built earlier. Otherwise
         * the first call stores a ChatConfig with quickbar on and an overlay timeout of 10. Later
         * calls return that same instance, so changes made to it persist.
         */
        @Override
        public ChatConfig getChat() {
            if (!this.chatAsBoolean) {
                return null;
            }

            if (chat == null) {
                chat = new ChatConfig();
                // set defaults
                chat.quickbar = true;
                chat.messageOverlayTimeout = 10;
            }

            return chat;
        }
    }

    public static class GuestConfig extends ParticipantConfig {
        @Json(name = "chat")
        ChatConfig chat;

        /**
         * Starts true, create overwrites it, and isGuestPickupAllowed returns it for the GUEST
         * role.
         */
        @SkipValue
        boolean pincodeRequired = true;

        public int fallback;
        public boolean alwaysVisible;

        @Override
        public ChatConfig getChat() {
            return chat;
        }

    }

    /**
     * An attendee never has chat settings: getChat always returns null.
     */
    public static class AttendeeConfig extends ParticipantConfig {

        @Override
        public ChatConfig getChat() {
            return null;
        }
    }

    /**
     * Multiparty attendee
     */
    public static class Multiparty {

        @Json(name = "attendee")
        AttendeeConfig attendee;
    }

    /**
     * Passed to toArray only to fix the element type; toArray allocates a correctly sized array
     * whenever the list is not empty.
     */
    private static CallButton[] EMPTY_BUTTONS = new CallButton[0];

    /**
     * Settings common to agent, guest and attendee. getParticipant returns one of these by role,
     * so callers can read camera, muted, pointer or survey without knowing the subclass.
     */
    public static abstract class ParticipantConfig {
        @SkipValue
        public Consent2 consent;

        @Json(name = "video-profile")
        @EnumQualifier("")
        public VideoProfile videoProfile;

        @Json(name = "video-capture")
        @EnumQualifier("")
        public VideoCapture videoCapture;

        @Json(name = "camera")
        public boolean camera;

        @Json(name = "muted")
        public boolean muted;

        @Json(name = "pointer")
        boolean pointer;

        @Json(name = "survey")
        Survey survey;


        public Survey getSurvey() {
            return survey;
        }

        public abstract ChatConfig getChat();
    }

    public static class ChatConfig {

        @Json(name = "quickbar")
        boolean quickbar;

        @Json(name = "message-overlay-timeout")
        int messageOverlayTimeout;

        public int getMessageOverlayTimeout() {
            return messageOverlayTimeout;
        }

        public boolean isQuickbar() {
            return quickbar;
        }
    }

    /**
     * A usecase can have different call bar for different participants.
     */
    public static class Bar {
        /**
         * create builds only LOCAL, REMOTE, MOBILE and ATTENDEE bars, so a bar with GUEST can come
         * only from JSON.
         */
        public enum Role {
            @Json(name = "guest")
            GUEST,
            @Json(name = "mobile")
            MOBILE,
            @Json(name = "local")
            LOCAL,
            @Json(name = "remote")
            REMOTE,
            @Json(name = "attendee")
            ATTENDEE
        }

        /**
         * Pairs a button key string, stored in role, with its place in the bar. barButtons sorts
         * entries by position and parses role back into a CallButton.
         */
        public static class ButtonEntry implements Comparable<ButtonEntry> {
            @Json(name = "role")
            public final String role;

            @Json(name = "position")
            public final int position;

            public ButtonEntry(String role, int position) {
                this.role = role;
                this.position = position;
            }

            @Override
            public int compareTo(ButtonEntry another) {
                return compareInts(this.position, another.position);
            }

            private static int compareInts(int value1, int value2) {
                return value1 < value2 ? -1 : value1 == value2 ? 0 : 1;
            }
        }

        @Json(name = "buttons")
        public ButtonEntry[] buttons;

        @Json(name = "role")
        public Role role;

        @Json(name = "always-visible")
        public Boolean alwaysvisible;

    }

    /**
     * Turns an ordered button array into a Bar whose entries carry each button's key and its
     * place. Example: [A, B] gives (A.key, 1) and (B.key, 2). A null array yields a bar with its
     * role set but a null buttons field.
     */
    private static Bar buildBar(CallButton[] buttons, Bar.Role role) {
        final Bar bar = new Bar();

        bar.role = role;
        if (buttons == null) {
            return bar;
        }

        bar.buttons = new Bar.ButtonEntry[buttons.length];
        for (int i = 0; i < bar.buttons.length; i++) {
            // positions start at 1
            bar.buttons[i] = new Bar.ButtonEntry(buttons[i].key, i + 1);
        }

        return bar;
    }

    /**
     * These getters read straight from attributes, which must be non-null; create always sets it.
     */
    public Bar[] getBars() {
        return this.attributes.bars;
    }

    public Recording getRecording() {
        return this.attributes.recording;
    }

    public String getName() {
        return this.attributes.name;
    }

    public String getDescription() {
        return this.attributes.description;
    }

    public boolean isPincodeDeletedAuto() {
        return this.attributes.pincodeDeletedAuto;
    }

    public ActiveSpeaker getActiveSpeaker() {
        return this.attributes.activeSpeaker;
    }

    public Float getOcrCollimatorRatio() {
        return this.attributes.ocrCollimatorRatio;
    }

    public Float getOcrSafeArea() {
        return this.attributes.ocrSafeArea;
    }

    public SavePicture getSavePicture() {
        return this.attributes.savePicture;
    }

    public String getHashValue() {
        return this.attributes.hashValue;
    }

    /**
     * @return the id as a number, or -1 if it is not numeric
     */
    public int getIdAsInt() {
        try {
            return Integer.valueOf(getId());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The three parameter getters look up fixed customization names through findParameter and
     * return the raw value or null.
     */
    public String getAcdExternalParam() {
        return findParameter("attendee_acd_external");
    }

    public String getLocalUdpDisabledParam() {
        return findParameter("attendee_rtcc_localudp_disabled");
    }

    public String getUsapTurnDisabledParam() {
        return findParameter("attendee_rtcc_usapturn_disabled");
    }

    public CallDistribution getCallDistribution() {
        return this.attributes.callDistribution;
    }

    public GuestConfig getGuest() {
        return this.attributes.guest;
    }

    public AgentConfig getAgent() {
        return this.attributes.agent;
    }

    /**
     * Only the GUEST role consults configuration, reading guest.pincodeRequired, so
     * attributes.guest must be non-null then. HOST, ATTENDEE and any other role yield true.
     * Switching on a null role throws NullPointerException.
     */
    public boolean isGuestPickupAllowed(CallParams params) {
        switch (params.getRole()) {
            case GUEST:
                return attributes.guest.pincodeRequired;
            case HOST:
            case ATTENDEE:
            default:
                return true;
        }
    }

    /**
     * HOST gets false. GUEST and ATTENDEE read the agent's guestVideoWhileTakePicture flag, so
     * attributes.agent must be non-null. Any other role falls through to true.
     */
    public boolean hasGuestVideoWhileTakingPicture(CallParams params) {
        switch (params.getRole()) {
            case HOST:
                return false;
            case GUEST:
            case ATTENDEE:
                return attributes.agent.guestVideoWhileTakePicture;
        }
        return true;
    }

    /**
     * Needs getParticipant to return a config for the role; a null result, such as ATTENDEE with
     * no multiparty block, throws NullPointerException here.
     */
    public boolean isPointerEnabled(CallParams params) {
        return getParticipant(params).pointer;
    }

    /**
     * GUEST maps to guest, HOST to agent and ATTENDEE to the multiparty attendee. ATTENDEE yields
     * null when multiparty is absent, including when JSON sent it as a boolean. A role not listed
     * also yields null.
     */
    public ParticipantConfig getParticipant(CallParams params) {
        switch (params.getRole()) {
            case GUEST:
                return attributes.guest;
            case ATTENDEE:
                return attributes.multiparty != null ?
                        attributes.multiparty.attendee : null;
            case HOST:
                return attributes.agent;
        }
        return null;
    }

    /**
     * Set only through the constructor; getIdAsInt parses it.
     */
    @Json(name = "id")
    final String id;

    /**
     * Constant resource type, written to JSON and returned by getType.
     */
    @Json(name = "type")
    private final String type = "usecases";

    @Json(name = "attributes")
    Attributes attributes;

    @Override
    public String getId() {
        return id;
    }

    Usecase(String id) {
        this.id = id;
    }

    /**
     * Wraps Moshi's default Multiparty adapter, which arrives as the delegate parameter. Moshi
     * uses these methods only when this adapter is registered with its builder.
     */
    public static final class MultipleFormatsMultipartyAdapter {

        @FromJson
        Multiparty fromJson(JsonReader reader, JsonAdapter<Multiparty> mA) throws IOException {
            // multiparty sent as a boolean is treated as absent
            if (reader.peek() == JsonReader.Token.BOOLEAN) {
                return null;
            }
            return mA.fromJson(reader);
        }

        /**
         * Writing always delegates to the default adapter, so the boolean form is never produced.
         */
        @ToJson
        void toJson(JsonWriter writer, Multiparty mparty, JsonAdapter<Multiparty> mA)
                throws IOException {
            mA.toJson(writer, mparty);
        }
    }

    /**
     * Filled by getButtons and never invalidated, so changes to bars or to the agent chat flag
     * after a role's first lookup are not seen.
     */
    @SkipValue
    private Map<Bar.Role, CallButton[]> buttonCache = new HashMap<Bar.Role, CallButton[]>();

    /**
     * Retrieves the call buttons of the bar with the given role, cached per role.
     *
     * @param role
     * @return call buttons
     */
    public CallButton[] getButtons(Bar.Role role) {
        // Covers instances whose field initializers did not run, which can happen when a JSON
        // library builds the object.
        if (buttonCache == null) {
            buttonCache = new HashMap<Bar.Role, CallButton[]>();
        }

        // Uses containsKey and returns the cached array as is. Every caller gets the same
        // instance, so changing its elements changes later results.
        if (buttonCache.containsKey(role)) {
            return buttonCache.get(role);
        }

        // Copies into an ArrayList because buttonsForRole may return an immutable empty list,
        // which can't take the add below.
        final List<CallButton> buttons = new ArrayList<CallButton>(buttonsForRole(role));
        // The agent's chat flag puts MESSAGES first, and only on the LOCAL bar; attributes.agent
        // must be non-null. Example: LOCAL buttons [A, B] with chat on give [MESSAGES, A, B].
        if (role == Bar.Role.LOCAL && attributes.agent.chatAsBoolean) {
            buttons.add(0, CallButton.MESSAGES);
        }

        final CallButton[] btns = buttons.toArray(EMPTY_BUTTONS);
        buttonCache.put(role, btns);
        return btns;
    }

    /**
     * Creates a new usecase.
     *
     * @param scenario scenario
     * @param call     call
     * @return usecase
     */

    public static Usecase create(Scenario2 scenario, CallParams call) {
        // Fails before anything is changed when there is no usecase block, since every later step
        // dereferences it.
        if (scenario.usecase == null) {
            throw new NullPointerException();
        }

        final Attributes attributes = new Attributes();
        final Usecase usecase = new Usecase(String.valueOf(scenario.usecase.usecaseId));
        usecase.attributes = attributes;

        attributes.hashValue = scenario.referenceId;

        call.setStartTime(scenario.buildFlags());
        call.setEndTime(scenario.buildLocationFlags());

        // Provider values go onto the CallParams, not the usecase. Without a provider, the call
        // keeps the values it already had.
        final Scenario2.Provider provider = scenario.provider;
        if (provider != null) {
            call.setAgentKey(provider.appId);
            call.setAgentName(provider.path);
            call.setPinned(provider.reportChatContent);
            call.setTimeout(provider.deadPartyTimeout);
        }

        usecase.settings = scenario.product;
        usecase.rules = scenario.location;
        usecase.defaults = scenario.language;

        attributes.mobile = scenario.usecase.mobileAgent;
        usecase.options = scenario.usecase.proposition;
        // Recording.fromModel returns null for a missing recording block, so getRecording can
        // return null.
        attributes.recording = Recording.fromModel(scenario.usecase.recording);
        attributes.ocrCollimatorRatio = scenario.usecase.ocrCollimatorRatio;
        attributes.ocrSafeArea = scenario.usecase.ocrSafeArea;
        attributes.name = scenario.usecase.name;

        if (scenario.usecase.savePicture != null) {
            usecase.attributes.savePicture = SavePicture.fromModel(scenario.usecase.savePicture);
        }

        // Numeric codes map 0 to ACD, 2 to CODE, and 1 or any other value to DIRECT; for example,
        // 5 yields DIRECT.
        switch (scenario.usecase.callDistribution) {
            case 0:
                usecase.attributes.callDistribution = CallDistribution.ACD;
                break;
            case 2:
                usecase.attributes.callDistribution = CallDistribution.CODE;
                break;
            case 1:
            default:
                usecase.attributes.callDistribution = CallDistribution.DIRECT;
                break;
        }


        // GUEST
        final GuestConfig guest = new GuestConfig();
        usecase.attributes.guest = guest;
        // scenario.usecase.guest and scenario.usecase.agent are read without null checks, so both
        // must be present; the guest and agent configs are always created.
        if (scenario.usecase.guestConsent != null) {
            guest.consent = scenario.usecase.guestConsent;
        }

        // fromValue is called only with non-null strings because switching on a null String
        // throws; an unknown string gives null.
        if (scenario.usecase.guest.videoProfile != null) {
            guest.videoProfile = VideoProfile.fromValue(scenario.usecase.guest.videoProfile);
        }

        if (scenario.usecase.guest.videoOut != null) {
            guest.videoCapture = VideoCapture.fromValue(scenario.usecase.guest.videoOut);
        }

        // Each 0/1 switch sets its flag; any other value leaves the field at its default false.
        // For example, videoOutStartup 2 leaves the camera off.
        switch (scenario.usecase.guest.videoOutStartup) {
            case 0:
                guest.camera = false;
                break;
            case 1:
                guest.camera = true;
                break;
        }

        switch (scenario.usecase.guest.videoPointerOut) {
            case 0:
                guest.pointer = false;
                break;
            case 1:
                guest.pointer = true;
                break;
        }

        switch (scenario.usecase.guest.mute) {
            case 0:
                guest.muted = false;
                break;
            case 1:
                guest.muted = true;
                break;
        }

        // The guest always gets a ChatConfig, so GuestConfig.getChat is non-null after create.
        // create never sets the agent's chatAsBoolean, so the agent's getChat returns null and
        // getButtons adds no MESSAGES button.
        final ChatConfig guestChat = new ChatConfig();
        guest.chat = guestChat;
        guestChat.messageOverlayTimeout = scenario.usecase.guest.chatMessageOverlayTimeout;
        guestChat.quickbar = scenario.usecase.guest.chatQuickActions;
        guest.pincodeRequired = scenario.usecase.guest.allowUsbCamera;

        guest.fallback = scenario.usecase.guest.uhdMaxMpixels;
        guest.alwaysVisible = scenario.usecase.guest.alwaysVisible;
        // Survey.fromModel returns null for a missing survey.
        guest.survey = Survey.fromModel(scenario.usecase.guest.survey);

        // AGENT

        final AgentConfig agent = new AgentConfig();
        usecase.attributes.agent = agent;

        if (scenario.usecase.agent.videoProfile != null) {
            agent.videoProfile = VideoProfile.fromValue(scenario.usecase.agent.videoProfile);
        }

        if (scenario.usecase.agent.videoOut != null) {
            agent.videoCapture = VideoCapture.fromValue(scenario.usecase.agent.videoOut);
        }

        switch (scenario.usecase.agent.videoOutStartup) {
            case 0:
                agent.camera = false;
                break;
            case 1:
                agent.camera = true;
                break;
        }

        switch (scenario.usecase.agent.videoPointerOut) {
            case 0:
                agent.pointer = false;
                break;
            case 1:
                agent.pointer = true;
                break;
        }

        switch (scenario.usecase.agent.mute) {
            case 0:
                agent.muted = false;
                break;
            case 1:
                agent.muted = true;
                break;
        }

        // Only the agent config carries this flag; hasGuestVideoWhileTakingPicture reads it for
        // the GUEST and ATTENDEE roles.
        switch (scenario.usecase.agent.videoOutWhilePicture) {
            case 0:
                agent.guestVideoWhileTakePicture = false;
                break;
            case 1:
                agent.guestVideoWhileTakePicture = true;
                break;
        }

        agent.survey = Survey.fromModel(scenario.usecase.agent.survey);

        // multiparty
        if (null != scenario.usecase.attendee) {
            // Without an attendee block, multiparty stays null and getParticipant returns null for
            // ATTENDEE. The attendee's pointer and survey are not set here, so they keep their
            // defaults.
            Multiparty multiparty = attributes.multiparty = new Multiparty();

            final AttendeeConfig attendee = new AttendeeConfig();
            multiparty.attendee = attendee;

            if (scenario.usecase.attendee.videoProfile != null) {
                attendee.videoProfile =
                        VideoProfile.fromValue(scenario.usecase.attendee.videoProfile);
            }

            if (scenario.usecase.attendee.videoOut != null) {
                attendee.videoCapture =
                        VideoCapture.fromValue(scenario.usecase.attendee.videoOut);
            }

            switch (scenario.usecase.attendee.videoOutStartup) {
                case 0:
                    attendee.camera = false;
                    break;
                case 1:
                    attendee.camera = true;
                    break;
            }

            switch (scenario.usecase.attendee.mute) {
                case 0:
                    attendee.muted = false;
                    break;
                case 1:
                    attendee.muted = true;
                    break;
            }
        }

        // bars profile
        CallButton[] agentLocalButtons = CallButton.valuesOf(scenario.usecase.agent.buttonsLocal);

        CallButton[] agentRemoteButtons = CallButton.valuesOf(scenario.usecase.agent.buttonsRemote);

        CallButton[] guestLocalButtons = CallButton.valuesOf(scenario.usecase.guest.buttonsLocal);

        // Stays null without an attendee, giving an ATTENDEE bar with no buttons.
        CallButton[] attendeeLocalButtons = null;

        if (null != scenario.usecase.attendee) {
            attendeeLocalButtons = CallButton.valuesOf(scenario.usecase.attendee.buttonsLocal);
        }

        // Always four bars, in the order LOCAL, REMOTE, MOBILE, ATTENDEE. Guest buttons go under
        // MOBILE, so no GUEST bar exists and getButtons(GUEST) returns an empty array for a
        // created usecase.
        usecase.attributes.bars = new Bar[]{
                buildBar(agentLocalButtons, Bar.Role.LOCAL),
                buildBar(agentRemoteButtons, Bar.Role.REMOTE),
                buildBar(guestLocalButtons, Bar.Role.MOBILE),
                buildBar(attendeeLocalButtons, Bar.Role.ATTENDEE)
        };


        // Kept by reference for findParameter.
        usecase.parameters = scenario.customizations;
        return usecase;
    }


    /**
     * Scans linearly and returns the value of the first customization whose name equals key, so
     * with duplicate names the earliest wins. An empty or null key, null parameters or no match
     * give null; a null customization name simply fails the equals test.
     */
    private String findParameter(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        if (null != parameters) {
            for (final Scenario2.Customization customization : parameters) {
                if (key.equals(customization.name)) {
                    return customization.value;
                }
            }
        }

        return null;
    }

    private List<CallButton> barButtons(Bar bar) {
        // Arrays.asList is a view over bar.buttons, so sorting by position reorders the bar's own
        // array in place.
        final List<Bar.ButtonEntry> entries = Arrays.asList(bar.buttons);
        Collections.sort(entries);

        final List<CallButton> buttons = new ArrayList<CallButton>(entries.size());
        // Produces one CallButton per entry, in position order, each from CallButton.parse of the
        // stored key.
        for (final Bar.ButtonEntry entry : entries) {
            final CallButton button = CallButton.parse(entry.role);
            buttons.add(button);
        }

        return buttons;
    }

    /**
     * @param role role
     */
    private List<CallButton> buttonsForRole(Bar.Role role) {
        // Uses the first non-null bar whose role matches and ignores later bars with the same
        // role. No bars or no match yield an immutable empty list.
        final Bar[] bars = getBars();
        if (bars == null || bars.length == 0) {
            return Collections.emptyList();
        }

        for (final Bar bar : bars) {
            if (bar == null) {
                continue;
            }

            if (bar.role == role) {
                return barButtons(bar);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Root type.
     *
     * @return type
     */
    @Override
    public String getType() {
        return type;
    }

    public enum PickupMode {
        @Json(name = "auto")
        AUTO,
        @Json(name = "confirm")
        CONFIRM
    }

    public enum ActiveSpeaker {
        @Json(name = "host")
        HOST,
        @Json(name = "guest")
        GUEST
    }

    public enum DefaultMedia {
        @Json(name = "code")
        CODE,
        @Json(name = "sms")
        SMS,
        @Json(name = "email")
        EMAIL,
        @Json(name = "url")
        URL,
    }

    public enum DefaultMode {
        @Json(name = "code")
        CODE,
        @Json(name = "appointment")
        APPOINTMENT
    }

    /**
     * JSON names for the values that create derives from the numeric callDistribution code.
     */
    public enum CallDistribution {
        @Json(name = "direct")
        DIRECT,
        @Json(name = "code")
        CODE,
        @Json(name = "acd")
        ACD
    }

    public enum VideoProfile {
        @Json(name = "md")
        MD,
        @Json(name = "sd")
        SD;

        @Deprecated
        public static VideoProfile fromValue(String value) {
            switch (value) {
                case "md":
                    return MD;
                case "sd":
                    return SD;
            }
            return null;
        }
    }

    public enum VideoCapture {
        @Json(name = "front")
        FRONT,
        @Json(name = "rear")
        REAR;

        /**
         * Same mapping as VideoProfile.fromValue for "front" and "rear", with the same null
         * behaviour.
         */
        @Deprecated
        public static VideoCapture fromValue(String value) {
            switch (value) {
                case "front":
                    return FRONT;
                case "rear":
                    return REAR;
            }
            return null;
        }
    }

    public static class SavePicture {
        enum Mode {
            @Json(name = "auto")
            AUTO,
            @Json(name = "preview")
            PREVIEW;

        }

        public enum Media {
            @Json(name = "cloud")
            CLOUD,
            @Json(name = "local")
            LOCAL
        }

        public enum Type {
            @Json(name = "png")
            PNG,
            @Json(name = "jpg")
            JPG
        }

        @Json(name = "mode")
        public Mode mode;

        @Json(name = "media")
        public Media media;

        @EnumQualifier("")
        @Json(name = "type")
        public Type type;

        @Json(name = "name")
        public String name;

        /**
         * Mode is always AUTO here, so PREVIEW comes only from JSON. Position and message map one
         * to one onto media and type. A value outside the listed cases leaves that field null, and
         * a null position or message throws from the enum switch.
         */
        static SavePicture fromModel(ExportConfig config) {
            if (null == config) {
                return null;
            }

            final SavePicture picture = new SavePicture();
            picture.mode = Mode.AUTO;

            switch (config.position) {
                case LOCAL:
                    picture.media = Media.LOCAL;
                    break;
                case CLOUD:
                    picture.media = Media.CLOUD;
                    break;
            }

            switch (config.message) {
                case PNG:
                    picture.type = Type.PNG;
                    break;
                case JPG:
                    picture.type = Type.JPG;
                    break;
            }

            return picture;
        }

        public Media getMedia() {
            return media;
        }

        public Type getType() {
            return type;
        }
    }

    public static class Recording {
        public enum Media {
            @Json(name = "audio_only")
            AUDIO,
            @Json(name = "audio_video")
            AUDIO_AND_VIDEO
        }

        /**
         * audioOnly true gives AUDIO and false gives AUDIO_AND_VIDEO; autoStart is copied as is
         * and the name is fixed.
         */
        public static Recording fromModel(Scenario2.Usecase.RecordingOptions options) {
            if (null == options) {
                return null;
            }
            return new Recording("", options.autoStart, options.audioOnly ? Media.AUDIO : Media.AUDIO_AND_VIDEO);
        }

        @Json(name = "name")
        final String name;

        @Json(name = "autostart")
        final boolean autoStart;

        @Json(name = "media")
        final Media media;

        private Recording(String name, boolean autoStart, Media media){
            this.name = name;
            this.autoStart = autoStart;
            this.media = media;
        }

        public boolean isAutoStart() {
            return autoStart;
        }

        public Media getMedia() {
            return media;
        }
    }

    public static class Survey {


        public enum Mode {
            @Json(name = "manual")
            MANUAL,
            @Json(name = "auto")
            AUTO,
            @Json(name = "none")
            NONE;
        }


        /**
         * immediate true gives AUTO and false gives MANUAL, so NONE never comes from here; url is
         * copied from the model's raw field.
         */
        @Deprecated
        public static Survey fromModel(com.lanmezo.universal.internal.model.Survey model) {
            if (null == model) {
                return null;
            }
            final Survey survey = new Survey();
            survey.mode = model.immediate ? Mode.AUTO : Mode.MANUAL;
            survey.button = model.button;
            survey.title = model.title;
            survey.url = model.raw;
            return survey;
        }

        @Json(name = "button-label")
        String button;

        @Json(name = "mode")
        @EnumQualifier("NONE")
        Mode mode;

        @Json(name = "popup-label")
        String title;

        @Json(name = "url")
        String url;


        public String getButton() {
            return button;
        }

        public Mode getMode() {
            return mode;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
