/*
 * Turns a JSON configuration string into an immutable scenario whose parts are chosen by the ids
 * in its "reference" object. Each nested type has a static parser that scans one top-level array
 * for the entry with the referenced id and copies out its fields. Usecase.load goes further,
 * following ids from the chosen usecase to guest, agent, conference, bar, button, consent,
 * proposition and save-picture entries. Most sub-parsers swallow JSONException and return null, so
 * every component except referenceId may be null. buildFlags and buildLocationFlags then pack the
 * product, location and language numbers into one long.
 */
package com.lanmezo.universal.internal.status;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.consent.Consent2;
import com.lanmezo.universal.internal.call.CallLayoutHelper;
import com.lanmezo.universal.internal.model.ExportConfig;
import com.lanmezo.universal.internal.model.Options;
import com.lanmezo.universal.internal.model.Survey;
import com.lanmezo.universal.internal.view.CallButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from parse, because the constructor is private; the public fields are final
 * but hold whatever the sub-parsers returned, including null.
 */
public final class Scenario2 {
    /**
     * Read with getString from the reference object, so it is never null on a successfully parsed
     * instance.
     */
    public final String referenceId;
    public final Usecase usecase;
    public final Provider provider;
    public final Product product;
    public final Location location;
    public final Language language;
    /**
     * Null when either the reference or the document lacks a customizations array; otherwise the
     * matched entries in document-array order.
     */
    public final List<Customization> customizations;

    private Scenario2(String name, String id, String referenceId, Usecase usecase, Provider provider, Product product, Location location, Language language, List<Customization> customizations) {
        this.referenceId = referenceId;
        this.usecase = usecase;
        this.provider = provider;
        this.product = product;
        this.location = location;
        this.language = language;
        this.customizations = customizations;
    }

    /**
     * Sums the bits for each present component plus the ONLINE ordinal. For example, product
     * number 2 gives 1 << 15 = 32768, language number 1 gives 1 << 6 = 64, and any location adds a
     * fixed 30, for 32862 plus the ordinal. Absent components contribute 0.
     */
    public long buildFlags() {
        // The product bit starts at 13 and the language bit at 5, so product numbers map to bit 13
        // upward and language numbers to bits 5 to 12 before they reach the product range.
        return (product == null ? 0 : (1L << (13 + product.productNumber))) +
                (location == null ? 0 : 30L) +
                (language == null ? 0 : (1L << (5 + language.languageNumber))) +
                ConnectionStatus.ONLINE.ordinal();
    }

    /**
     * Same as buildFlags, except the location term is the location number shifted left by one. For
     * example, location number 3 contributes 6, so with product 0 and language 0 the sum is 8192 +
     * 32 + 6 plus the ONLINE ordinal. The terms are added, not OR-ed.
     */
    public long buildLocationFlags() {
        return (product == null ? 0 : (1L << (13 + product.productNumber))) +
                (location == null ? 0 : (location.locationNumber << 1)) +
                (language == null ? 0 : (1L << (5 + language.languageNumber))) +
                ConnectionStatus.ONLINE.ordinal();
    }

    /**
     * The id argument is the JSON text to parse and name is not read here. Only malformed JSON, a
     * missing "reference" object or a missing reference "id" makes this throw. Every other lookup
     * failure becomes a null component.
     */
    public static Scenario2 parse(String name, String id) throws Exception {
        final JSONObject json = new JSONObject(id);

        final JSONObject reference = json.getJSONObject("reference");
        final String referenceId = reference.getString("id");
        // The six lookups are independent of one another and each reads its own key from the same
        // reference object, so their order does not matter.
        final Usecase usecase = Usecase.load(json, reference);
        final Provider provider = Provider.parse(json, reference);
        final Product product = Product.parse(json, reference);
        final Location location = Location.parse(json, reference);
        final Language language = Language.parse(json, reference);
        // Customizations are parsed with opt* accessors and never throw, unlike the other lookups,
        // which catch their own exceptions.
        final List<Customization> customizations = Customization.parseList(json, reference);

        return new Scenario2(name, id, referenceId, usecase, provider, product, location, language, customizations);
    }

    /**
     * Connection settings for the provider entry whose id matches reference.provider.
     */
    public static final class Provider {
        public final int providerId;
        public final String appId;
        public final String host;
        public final String path;
        public final boolean reportChatContent;
        /**
         * Taken from "deadparty_timeout", which reads as 0 when absent because optInt defaults to
         * 0.
         */
        public final int deadPartyTimeout;

        public Provider(int providerId, String appId, String host, String path, boolean reportChatContent, int deadPartyTimeout) {
            this.providerId = providerId;
            this.appId = appId;
            this.host = host;
            this.path = path;
            this.reportChatContent = reportChatContent;
            this.deadPartyTimeout = deadPartyTimeout;
        }

        /**
         * Scans "providers" for the first entry whose id equals the referenced one and returns it.
         * A missing "provider" key, "providers" array or "webapp_id" raises JSONException, which
         * is caught and turns into null.
         */
        public static Provider parse(JSONObject json, JSONObject reference) {
            try {
                final int providerId = reference.getInt("provider");

                final JSONArray providers = json.getJSONArray("providers");
                for (int index = 0; index < providers.length(); index++) {
                    final JSONObject provider = providers.getJSONObject(index);
                    if (providerId == provider.getInt("id")) {
                        final String appId = provider.getString("webapp_id");
                        // The env and hap_path values are read with optString, so either may be
                        // absent, and the final path is left to CallLayoutHelper.
                        final String path = CallLayoutHelper.resolvePath(provider.optString("env"), provider.optString("hap_path"));
                        // Only an explicit chat_transcript of 1 enables chat content reporting; a
                        // missing key reads as 0, so it is disabled.
                        final boolean reportChatContent = provider.optInt("chat_transcript") == 1;
                        final int deadPartyTimeout = provider.optInt("deadparty_timeout");
                        // The host is always the constant "rtcc" and is not read from the provider
                        // entry.
                        return new Provider(providerId, appId, "rtcc", path, reportChatContent, deadPartyTimeout);
                    }
                }
            } catch (JSONException e) {
                // ignore
            }
            // Reached both when no provider id matched and when parsing threw.
            return null;
        }

        @Override
        public String toString() {
            return "Provider{" +
                    "id=" + providerId +
                    ", appid='" + appId + '\'' +
                    ", host='" + host + '\'' +
                    ", path='" + path + '\'' +
                    ", reportChatContent=" + reportChatContent +
                    ", deadPartyTimeout=" + deadPartyTimeout +
                    '}';
        }
    }

    /**
     * Pairs the referenced product id with its product_number, which buildFlags uses as a bit
     * offset.
     */
    public static final class Product {
        public final int productId;
        public final int productNumber;

        public Product(int productId, int productNumber) {
            this.productId = productId;
            this.productNumber = productNumber;
        }

        /**
         * Uses the same first-match scan as Provider.parse. A matching entry without
         * "product_number" throws, and that is caught, so the result is null rather than a partial
         * product.
         */
        public static Product parse(JSONObject json, JSONObject reference) {
            try {
                final int productId = reference.getInt("product");

                final JSONArray products = json.getJSONArray("products");
                for (int index = 0; index < products.length(); index++) {
                    final JSONObject product = products.getJSONObject(index);
                    if (productId == product.getInt("id")) {
                        final int productNumber = product.getInt("product_number");
                        return new Product(productId, productNumber);
                    }
                }
            } catch (JSONException e) {
                // ignore
            }
            return null;
        }

        @Override
        public String toString() {
            return "Product{" +
                    "id=" + productId +
                    ", nb=" + productNumber +
                    '}';
        }
    }

    /**
     * Pairs the referenced location id with its location_number, which buildLocationFlags shifts
     * into the flags.
     */
    public static final class Location {
        public final int locationId;
        public final int locationNumber;

        public Location(int locationId, int locationNumber) {
            this.locationId = locationId;
            this.locationNumber = locationNumber;
        }

        /**
         * Returns the first "locations" entry whose id equals reference.location, or null if
         * nothing matches or any required key is missing.
         */
        public static Location parse(JSONObject json, JSONObject reference) {
            try {
                final int locationId = reference.getInt("location");

                final JSONArray locations = json.getJSONArray("locations");
                for (int index = 0; index < locations.length(); index++) {
                    final JSONObject location = locations.getJSONObject(index);
                    if (locationId == location.getInt("id")) {
                        final int locationNumber = location.getInt("location_number");
                        return new Location(locationId, locationNumber);
                    }
                }
            } catch (JSONException e) {
                // ignore
            }
            return null;
        }

        @Override
        public String toString() {
            return "Location{" +
                    "id=" + locationId +
                    ", nb=" + locationNumber +
                    '}';
        }
    }

    /**
     * Pairs the referenced language id with its language_number, the bit offset used above bit 5
     * in the flag builders.
     */
    public static final class Language {

        public final int languageId;
        public final int languageNumber;

        public Language(int languageId, int languageNumber) {
            this.languageId = languageId;
            this.languageNumber = languageNumber;
        }

        /**
         * Returns the first "languages" entry whose id equals reference.language, or null on no
         * match or on any JSONException.
         */
        public static Language parse(JSONObject json, JSONObject reference) {
            try {
                final int languageId = reference.getInt("language");

                final JSONArray languages = json.getJSONArray("languages");
                for (int index = 0; index < languages.length(); index++) {
                    JSONObject language = languages.getJSONObject(index);
                    if (languageId == language.getInt("id")) {
                        final int languageNumber = language.getInt("language_number");
                        return new Language(languageId, languageNumber);
                    }
                }
            } catch (JSONException e) {
                // ignore
            }
            return null;
        }

        @Override
        public String toString() {
            return "Language{" +
                    "id=" + languageId +
                    ", nb=" + languageNumber +
                    '}';
        }
    }

    /**
     * A name/value pair selected when its id appears in the reference's customizations list.
     */
    public static final class Customization {

        public final int customizationId;
        public final String name;
        public final String value;

        public Customization(int customizationId, String name, String value) {
            this.customizationId = customizationId;
            this.name = name;
            this.value = value;
        }

        /**
         * Copies the reference ids into an int array first, then makes one pass over the
         * document's customizations, so the cost is document entries times reference ids.
         */
        public static List<Customization> parseList(JSONObject json, JSONObject reference) {
            final JSONArray referenceCustomizations = reference.optJSONArray("customizations");
            // A null result means the reference or the document has no customizations array. An
            // empty list means both arrays exist but nothing matched, so callers can tell the two
            // apart.
            if (referenceCustomizations == null) {
                return null;
            }

            final int size = referenceCustomizations.length();
            final int[] ids = new int[size];
            final List<Customization> list = new ArrayList<>(size);

            for (int index = 0; index < size; index++) {
                // optInt turns a missing or non-numeric reference entry into 0, so such an entry
                // only matches a document customization whose id is also 0.
                ids[index] = referenceCustomizations.optInt(index);
            }

            // This check comes after the ids are copied, so a reference array paired with a
            // document lacking the array still yields null.
            final JSONArray customizations = json.optJSONArray("customizations");
            if (customizations == null) {
                return null;
            }
            // Entries that are not JSON objects are skipped, and so are objects whose id is in no
            // reference slot.
            for (int index = 0; index < customizations.length(); index++) {
                final JSONObject customization = customizations.optJSONObject(index);
                if (customization != null) {
                    final int id = customization.optInt("id");
                    // The inner loop stops at the first matching slot, so an id listed twice in
                    // the reference still produces one entry per document customization. A
                    // document that repeats an id yields one entry per repeat.
                    for (int checkId = 0; checkId < size; checkId++) {
                        if (ids[checkId] == id) {
                            final String name = customization.optString("name");
                            if (name == null) {
                                break;
                            }
                            final String value = customization.optString("value");
                            final Customization entry = new Customization(id, name, value);
                            // Each accepted entry is logged at debug level before it is added.
                            Universal.getLog().debug(entry.toString());
                            list.add(entry);
                            break;
                        }
                    }
                }
            }
            return list;
        }

        @Override
        public String toString() {
            return "Customization{" +
                    "id=" + customizationId +
                    ", name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }

    /**
     * Everything the call UI needs for the selected usecase: the per-role settings for agent,
     * guest and optional attendee, plus recording, picture export, proposition, OCR framing and
     * guest consent.
     */
    public static final class Usecase {
        public final int usecaseId;
        public final int callDistribution;
        public final String name;
        public final String sharedUrl;
        public final boolean mobileAgent;
        public final boolean agentToAgent;
        public final Agent agent;
        public final Guest guest;
        public final Attendee attendee;
        public final RecordingOptions recording;
        public final ExportConfig savePicture;
        /**
         * Null when the usecase has no "proposition" id or no matching usecasePropositions entry.
         */
        public final Options proposition;
        /**
         * Both OCR values come from optDouble, so they are NaN when the key is absent.
         */
        public final float ocrCollimatorRatio;
        public final float ocrSafeArea;
        /**
         * Null unless a guestConsents entry with the referenced id carries all six consent
         * strings.
         */
        public final Consent2 guestConsent;

        public Usecase(int usecaseId, int callDistribution, String name, String url, boolean mobileAgent, boolean agentToAgent, Agent agent, Guest guest, Attendee attendee, RecordingOptions recording, ExportConfig savePicture, Options proposition, float ocrCollimatorRatio, float ocrSafeArea, Consent2 guestConsent) {

            this.usecaseId = usecaseId;
            this.callDistribution = callDistribution;
            this.name = name;
            this.sharedUrl = url;
            this.mobileAgent = mobileAgent;
            this.agentToAgent = agentToAgent;
            this.agent = agent;
            this.guest = guest;
            this.attendee = attendee;
            this.recording = recording;
            this.savePicture = savePicture;
            this.proposition = proposition;
            this.ocrCollimatorRatio = ocrCollimatorRatio;
            this.ocrSafeArea = ocrSafeArea;
            this.guestConsent = guestConsent;
        }

        /**
         * Agent-side settings. The int fields use -1 when the source key is absent, so callers can
         * tell "not configured" apart from 0.
         */
        public static class Agent {
            public final String videoOut;
            public final int videoOutStartup;
            public final String videoProfile;
            public final int videoPointerOut;
            public final int mute;
            public final int videoOutWhilePicture;
            public final Survey survey;
            /**
             * These are encoded button layouts produced by buildButtonLayout; the remote layout
             * never gets an automatic hangup button.
             */
            public final String buttonsLocal;
            public final String buttonsRemote;

            public Agent(String videoOut, int videoOutStartup, String videoProfile, int videoPointerOut, int mute, int videoOutWhilePicture, Survey survey, String buttonsLocal, String buttonsRemote) {
                this.videoOut = videoOut;
                this.videoOutStartup = videoOutStartup;
                this.videoProfile = videoProfile;
                this.videoPointerOut = videoPointerOut;
                this.mute = mute;
                this.videoOutWhilePicture = videoOutWhilePicture;
                this.survey = survey;
                this.buttonsLocal = buttonsLocal;
                this.buttonsRemote = buttonsRemote;
            }

            @Override
            public String toString() {
                return "Agent{" +
                        "videoOut='" + videoOut + '\'' +
                        ", videoOutStartup=" + videoOutStartup +
                        ", videoProfile='" + videoProfile + '\'' +
                        ", videoPointerOut=" + videoPointerOut +
                        ", mute=" + mute +
                        ", videoOutWhilePicture=" + videoOutWhilePicture +
                        ", survey=" + survey +
                        ", buttonsLocal='" + buttonsLocal + '\'' +
                        ", buttonsRemote='" + buttonsRemote + '\'' +
                        '}';
            }
        }

        /**
         * Guest-side settings, mostly from the guest entry. The layout and alwaysVisible both come
         * from the guest's "mobile-bar".
         */
        public static class Guest {
            public final String videoOut;
            public final int videoOutStartup;
            public final String videoProfile;
            public final int videoPointerOut;
            public final int mute;
            public final int videoOutWhilePicture;
            public final Survey survey;
            public final String buttonsLocal;
            /**
             * Defaults to -1 when "uhd_max_mpixels" is absent.
             */
            public final int uhdMaxMpixels;
            public final int chatMessageOverlayTimeout;
            public final boolean chatQuickActions;
            /**
             * True unless the guest entry sets camera_usb to something other than 1, since the
             * default passed to optInt is 1.
             */
            public final boolean allowUsbCamera;
            public final boolean alwaysVisible;

            public Guest(String videoOut, int videoOutStartup, String videoProfile, int videoPointerOut, int mute, int videoOutWhilePicture, Survey survey, String buttonsLocal, int uhdMaxMpixels, int chatMessageOverlayTimeout, boolean chatQuickActions, boolean allowUsbCamera, boolean alwaysVisible) {
                this.videoOut = videoOut;
                this.videoOutStartup = videoOutStartup;
                this.videoProfile = videoProfile;
                this.videoPointerOut = videoPointerOut;
                this.mute = mute;
                this.videoOutWhilePicture = videoOutWhilePicture;
                this.survey = survey;
                this.buttonsLocal = buttonsLocal;
                this.uhdMaxMpixels = uhdMaxMpixels;
                this.chatMessageOverlayTimeout = chatMessageOverlayTimeout;
                this.chatQuickActions = chatQuickActions;
                this.allowUsbCamera = allowUsbCamera;
                this.alwaysVisible = alwaysVisible;
            }

            @Override
            public String toString() {
                return "Guest{" +
                        "videoOut='" + videoOut + '\'' +
                        ", videoOutStartup=" + videoOutStartup +
                        ", videoProfile='" + videoProfile + '\'' +
                        ", videoPointerOut=" + videoPointerOut +
                        ", mute=" + mute +
                        ", videoOutWhilePicture=" + videoOutWhilePicture +
                        ", survey=" + survey +
                        ", buttonsLocal='" + buttonsLocal + '\'' +
                        ", uhdMaxMpixels='" + uhdMaxMpixels + '\'' +
                        ", chatMessageOverlayTimeout=" + chatMessageOverlayTimeout +
                        ", chatQuickActions=" + chatQuickActions +
                        ", allowUsbCamera=" + allowUsbCamera +
                        '}';
            }
        }

        /**
         * Settings for conference attendees; it exists only when the usecase's conference id
         * resolves to a conference entry.
         */
        public static class Attendee {
            public final String videoOut;
            public final int videoOutStartup;
            public final String videoProfile;
            public final int mute;
            public final String buttonsLocal;

            public Attendee(String videoOut, int videoOutStartup, String videoProfile, int mute, String buttonsLocal) {
                this.videoOut = videoOut;
                this.videoOutStartup = videoOutStartup;
                this.videoProfile = videoProfile;
                this.mute = mute;
                this.buttonsLocal = buttonsLocal;
            }

            @Override
            public String toString() {
                return "Attendee{" +
                        "videoOut='" + videoOut + '\'' +
                        ", videoOutStartup=" + videoOutStartup +
                        ", videoProfile='" + videoProfile + '\'' +
                        ", mute=" + mute +
                        ", buttonsLocal='" + buttonsLocal + '\'' +
                        '}';
            }
        }

        /**
         * Holds the recording flags. The constructor takes host and guest speaker flags as well,
         * but only autoStart and audioOnly are kept.
         */
        @Deprecated
        public static class RecordingOptions {
            public final boolean autoStart;
            public final boolean audioOnly;

            public RecordingOptions(boolean autoStart, boolean audioOnly, boolean hostSpeaker, boolean guestSpeaker) {
                this.autoStart = autoStart;
                this.audioOnly = audioOnly;
            }
        }

        /**
         * A call button together with its configured position, used to sort a bar's buttons before
         * encoding.
         */
        public static final class PlacedButton implements Comparable<PlacedButton> {

            final CallButton button;
            final int position;

            public PlacedButton(CallButton button, int position) {
                this.button = button;
                this.position = position;
            }

            /**
             * Orders by ascending position. Collections.sort is stable, so buttons with equal
             * positions keep the order of the bar's id list.
             */
            @Override
            public int compareTo(PlacedButton o) {
                return position - o.position;
            }
        }

        /**
         * Resolves the usecase, guest and agent entries first. If any of them is missing, a
         * JSONException is logged and the whole result is null. Once they resolve, the remaining
         * sub-parsers each fail on their own and only leave their own field null.
         */
        public static Usecase load(JSONObject json, JSONObject reference) {
            try {
                // These three finders must come first because every later read uses their objects.
                // The conference lookup never throws.
                final JSONObject usecase = findUsecase(json, reference);
                final JSONObject guest = findGuest(json, usecase);
                final JSONObject agent = findAgent(json, usecase);
                final JSONObject conference = findConference(json, usecase);

                // The id and call_distribution use getInt, so a usecase missing either one fails
                // the whole load.
                final int usecaseId = usecase.getInt("id");
                final int callDistribution = usecase.getInt("call_distribution");
                final String name = usecase.optString("name");
                final String sharedUrl = guest.optString("customer_cb_default_url");

                // A -1 default means a missing "mobile" key gives false, the same as any value
                // other than 1.
                final boolean mobileAgent = usecase.optInt("mobile", -1) == 1;
                final boolean agentToAgent = "agent_to_agent".equals(usecase.optString("mobile_type"));

                // -1 marks an absent key in the camera, mute and pointer settings that follow, for
                // the guest and likewise for the agent and attendee.
                final int guestVideoOutStartup = guest.optInt("customer_camera", -1);
                final String guestVideoProfile = guest.optString("customer_video_profile");
                final int guestMute = guest.optInt("customer_muted", -1);
                final int guestVideoPointerOut = guest.optInt("customer_pointer", -1);
                final String guestVideoOut = guest.optString("mobile_video_capture");
                final Survey guestSurvey = parseSurvey(guest);
                // The guest's mobile-bar layout is built with forLocalVideo true, so it always
                // ends with a hangup button unless the bar lookup failed.
                final String guestButtons = buildButtonLayout(json, guest, "mobile-bar", true);
                // This value is read from the agent entry, under the same key as
                // agentVideoOutWhilePicture.
                final int guestVideoOutWhilePicture = agent.optInt("console_guest_video_while_take_picture", -1);
                final int uhdMaxMpixels = guest.optInt("uhd_max_mpixels", -1);
                final int chatMessageOverlayTimeout = guest.optInt("chat_message_overlay_timeout");
                final boolean chatQuickActions = guest.optInt("chat_quickbar") == 1;
                final boolean allowUsbCamera = guest.optInt("camera_usb", 1) == 1;

                final int agentVideoOutStartup = agent.optInt("agent_camera", -1);
                final String agentVideoProfile = agent.optString("agent_video_profile");
                final int agentMute = agent.optInt("agent_muted", -1);
                final int agentVideoPointerOut = agent.optInt("agent_pointer", -1);
                final String agentVideoOut = agent.optString("agent_video_capture");
                final Survey agentSurvey = parseSurvey(agent);
                final String agentButtonsLocal = buildButtonLayout(json, agent, "local-bar", true);
                // The remote bar is built with forLocalVideo false, so no hangup button is
                // appended.
                final String agentButtonsRemote = buildButtonLayout(json, agent, "remote-bar", false);
                final int agentVideoOutWhilePicture = agent.optInt("console_guest_video_while_take_picture", -1);
                // Reads the same "mobile-bar" as the guest layout but returns false instead of
                // throwing when the bar cannot be found.
                final boolean alwaysVisibleBar = isMobileBarAlwaysVisible(json, guest);

                final Agent agent2 = new Agent(agentVideoOut, agentVideoOutStartup, agentVideoProfile, agentVideoPointerOut, agentMute, agentVideoOutWhilePicture, agentSurvey, agentButtonsLocal, agentButtonsRemote);
                final Guest guest2 = new Guest(guestVideoOut, guestVideoOutStartup, guestVideoProfile, guestVideoPointerOut, guestMute, guestVideoOutWhilePicture, guestSurvey, guestButtons, uhdMaxMpixels, chatMessageOverlayTimeout, chatQuickActions, allowUsbCamera, alwaysVisibleBar);

                // Attendee stays null when findConference found nothing, so a usecase without a
                // conference has no attendee settings.
                Attendee attendee = null;
                if (conference != null) {
                    final int attendeeVideoOutStartup = conference.optInt("attendee_camera", -1);
                    final String attendeeVideoProfile = conference.optString("attendee_video_profile");
                    final int attendeeMute = conference.optInt("attendee_muted", -1);
                    final String attendeeVideoOut = conference.optString("attendee_mobile_video_capture");
                    // The attendee bar is resolved through the conference's own "bars" list, not
                    // the guest's or the agent's.
                    final String attendeeButtons = buildButtonLayout(json, conference, "attendee-bar", true);
                    attendee = new Attendee(attendeeVideoOut, attendeeVideoOutStartup, attendeeVideoProfile, attendeeMute, attendeeButtons);
                }

                final RecordingOptions recording = parseRecording(usecase, json);
                final ExportConfig pictureFormat = parseSavePicture(usecase, json);
                final Options proposition = parseProposition(usecase, json);

                // optDouble gives NaN for a missing key, and the float cast keeps it as NaN.
                final float ocrCollimatorRatio = (float) usecase.optDouble("ocr_collimator_ratio");
                final float ocrSafeArea = (float) usecase.optDouble("ocr_safe_area");

                final Consent2 guestConsent = parseGuestConsent(usecase, json);

                return new Usecase(usecaseId, callDistribution, name, sharedUrl, mobileAgent, agentToAgent, agent2, guest2, attendee, recording, pictureFormat, proposition, ocrCollimatorRatio, ocrSafeArea, guestConsent);
            } catch (JSONException e) {
                // Only JSONExceptions thrown here directly are logged; the helper parsers swallow
                // their own.
                Universal.getLog().logThrowable(e);
                return null;
            }
        }

        /**
         * Returns true only when the resolved mobile-bar has always_visible equal to 1. A missing
         * bar, "bars" array or bad reference gives false.
         */
        private static boolean isMobileBarAlwaysVisible(JSONObject json, JSONObject guestUsecaseData) {
            try {
                JSONObject mobileBar = findBar(json, guestUsecaseData, "mobile-bar");
                return mobileBar.optInt("always_visible", 0) == 1;
            } catch (JSONException e) {
                return false;
            }
        }

        /**
         * Looks up the consent whose id equals usecase.guest_consent. Title, description, link
         * label, EULA link and both button labels are all required, so a missing string makes the
         * result null.
         */
        private static Consent2 parseGuestConsent(JSONObject usecase, JSONObject json) {
            try {
                final int guestConsentId = usecase.getInt("guest_consent");
                final JSONArray guestConsents = json.getJSONArray("guestConsents");
                for (int index = 0; index < guestConsents.length(); index++) {
                    JSONObject consent = guestConsents.getJSONObject(index);
                    if (consent.getInt("id") == guestConsentId) {

                        Consent2.Builder builder = new Consent2.Builder(guestConsentId);
                        builder.title(consent.getString("title"));
                        builder.message(consent.getString("description"));
                        builder.termsLabel(consent.getString("link_label"));
                        builder.termsUrl(consent.getString("eula_link"));
                        builder.positiveButton(consent.getString("accept_label"));
                        builder.negativeButton(consent.getString("decline_label"));

                        return builder.build();
                    }
                }
            } catch (JSONException e) {
                // ignore
            }
            return null;
        }

        /**
         * Finds the usecasePropositions entry whose id equals usecase.proposition. Its title and
         * accept label are optional strings, and signature is on only when set to 1.
         */
        private static Options parseProposition(JSONObject usecase, JSONObject json) {
            try {
                final int propositionId = usecase.getInt("proposition");
                final JSONArray propositions = json.getJSONArray("usecasePropositions");
                for (int i = 0; i < propositions.length(); i++) {
                    final JSONObject proposition = propositions.getJSONObject(i);
                    if (proposition.getInt("id") == propositionId) {
                        final String title = proposition.optString("title");
                        final String acceptLabel = proposition.optString("accept_label");
                        final boolean signature = proposition.optInt("signature") == 1;
                        return new Options(title, acceptLabel, signature);
                    }
                }
            } catch (JSONException e) {
                // ignore
            }
            return null;
        }

        /**
         * Resolves the save-picture entry by id. The configured picture_type is kept only when the
         * storage is neither LOCAL nor CLOUD.
         */
        private static ExportConfig parseSavePicture(JSONObject usecase, JSONObject json) {
            try {
                final int pictureId = usecase.getInt("save_picture");
                final JSONArray savePictures = json.getJSONArray("savePictures");
                for (int i = 0; i < savePictures.length(); i++) {
                    final JSONObject savePicture = savePictures.getJSONObject(i);
                    if (savePicture.getInt("id") == pictureId) {
                        final ExportConfig.Storage storage = ExportConfig.Storage.parse(savePicture.optString("save_media"));
                        ExportConfig.ImageFormat imageFormat = ExportConfig.ImageFormat.parse(savePicture.optString("picture_type"));
                        // The storage overrides the parsed format: LOCAL always gives JPG and
                        // CLOUD always gives PNG, whatever picture_type said.
                        switch (storage) {
                            case LOCAL:
                                imageFormat = ExportConfig.ImageFormat.JPG;
                                break;
                            case CLOUD:
                                imageFormat = ExportConfig.ImageFormat.PNG;
                                break;
                        }
                        return new ExportConfig(storage, imageFormat);
                    }
                }
            } catch (JSONException e) {
                // ignore
            }
            return null;
        }

        /**
         * Returns options only when the matching conference has recording equal to 1;
         * recording_autostart is then required, and audio-only means recording_media is exactly
         * "audio_only".
         */
        private static RecordingOptions parseRecording(JSONObject usecase, JSONObject json) {
            try {
                final int conferenceId = usecase.getInt("conference");
                final JSONArray conferences = json.getJSONArray("conferences");
                for (int index = 0; index < conferences.length(); index++) {
                    JSONObject conference = conferences.getJSONObject(index);
                    if (conference.getInt("id") == conferenceId) {
                        int conferenceRecording = conference.getInt("recording");
                        if (conferenceRecording == 1) {
                            final String activeSpeaker = conference.optString("active_speaker");
                            final boolean autoStart = conference.getInt("recording_autostart") == 1;
                            final boolean audioOnly = "audio_only".equals(conference.optString("recording_media"));
                            // The active_speaker string is compared with "host" and "guest", so
                            // any other value sets both flags false.
                            final boolean recordHost = "host".equals(activeSpeaker);
                            final boolean recordGuest = "guest".equals(activeSpeaker);
                            return new RecordingOptions(autoStart, audioOnly, recordHost, recordGuest);
                        }
                        // The first conference with the matching id settles the result; recording
                        // disabled stops the scan and returns null.
                        break;
                    }
                }
            } catch (JSONException e) {
                // ignore
            }
            return null;
        }

        /**
         * Unlike the optional lookups, a missing usecase throws so that load fails as a whole.
         */
        private static JSONObject findUsecase(JSONObject json, JSONObject reference) throws JSONException {
            final int usecaseId = reference.getInt("usecase");

            final JSONArray usecases = json.getJSONArray("usecases");
            for (int index = 0; index < (usecases == null ? 0 : usecases.length()); index++) {
                JSONObject usecase = usecases.getJSONObject(index);
                if (usecaseId == usecase.getInt("id")) {
                    return usecase;
                }
            }

            throw new JSONException("missing usecase with id " + usecaseId);
        }

        /**
         * Throws when the guest id is missing or has no entry, and load then returns null.
         */
        private static JSONObject findGuest(JSONObject json, JSONObject usecase) throws JSONException {
            final int guestId = usecase.getInt("guest");

            final JSONArray guests = json.getJSONArray("guests");
            for (int index = 0; index < guests.length(); index++) {
                JSONObject guest = guests.getJSONObject(index);
                if (guestId == guest.getInt("id")) {
                    return guest;
                }
            }

            throw new JSONException("missing guest with id " + guestId);
        }

        /**
         * Throws when the agent id is missing or has no entry, and load then returns null.
         */
        private static JSONObject findAgent(JSONObject json, JSONObject usecase) throws JSONException {
            final int agentId = usecase.getInt("agent");

            final JSONArray agents = json.getJSONArray("agents");
            for (int index = 0; index < agents.length(); index++) {
                JSONObject agent = agents.getJSONObject(index);
                if (agentId == agent.getInt("id")) {
                    return agent;
                }
            }

            throw new JSONException("missing agent with id " + agentId);
        }


        /**
         * Uses only opt* accessors, so it returns null instead of throwing when the array or a
         * match is absent.
         */
        private static JSONObject findConference(JSONObject json, JSONObject usecase) {
            // A missing "conference" key reads as 0, so it matches only a conference entry whose
            // id reads as 0.
            final int conferenceId = usecase.optInt("conference");

            final JSONArray conferences = json.optJSONArray("conferences");
            if (conferences == null) {
                return null;
            }

            for (int index = 0; index < conferences.length(); index++) {
                JSONObject conference = conferences.optJSONObject(index);
                if (conference != null && conferenceId == conference.optInt("id")) {
                    return conference;
                }
            }

            return null;
        }


        /**
         * Walks the data object's bar ids in order and, for each, scans the global "bars" array.
         * It returns the first bar whose id matches and whose name equals barName, and throws if
         * there is none.
         */
        private static JSONObject findBar(JSONObject json, JSONObject data, String barName) throws JSONException {
            final JSONArray bars = json.getJSONArray("bars");
            final JSONArray barRefs = data.getJSONArray("bars");
            for (int refindex = 0; refindex < barRefs.length(); refindex++) {
                final int barId = barRefs.getInt(refindex);
                for (int index = 0; index < bars.length(); index++) {
                    final JSONObject bar = bars.getJSONObject(index);
                    if (barId == bar.getInt("id")) {
                        // The name check means the data object may list several bars and only the
                        // requested kind is chosen, for example its local-bar rather than its
                        // remote-bar.
                        if (barName.equals(bar.getString("name"))) {
                            return bar;
                        }
                    }
                }
            }

            throw new JSONException("missing bar: " + barName);
        }

        /**
         * Encodes a bar as button ordinals in ascending position, each followed by
         * CallButton.SEPARATOR. For example, a bar with MICRO at position 3 and FLASH at position
         * 1 gives FLASH, separator, MICRO, separator, then HANGUP when forLocalVideo is true.
         */
        private static String buildButtonLayout(JSONObject json, JSONObject data, String barName, boolean forLocalVideo) {
            final StringBuilder builder = new StringBuilder();
            try {
                final JSONArray buttons = json.getJSONArray("buttons");
                final ArrayList<PlacedButton> placedButtons = new ArrayList<>();
                final JSONObject bar = findBar(json, data, barName);
                final JSONArray buttonRefs = bar.getJSONArray("buttons");
                boolean containsHangup = false;
                for (int index = 0; index < buttonRefs.length(); index++) {
                    final int buttonId = buttonRefs.getInt(index);
                    // Button ids with no entry or with an unrecognised name come back null and are
                    // dropped without breaking the layout.
                    final PlacedButton placedButton = findButton(buttons, buttonId);
                    if (placedButton != null) {
                        if (placedButton.button == CallButton.HANGUP) {
                            containsHangup = true;
                        }
                        placedButtons.add(placedButton);
                    }
                }
                // Sorting happens only after every reference has resolved, so an exception in the
                // loop leaves the builder empty.
                Collections.sort(placedButtons);
                for (PlacedButton placedButton : placedButtons) {
                    builder.append(placedButton.button.ordinal());
                    builder.append(CallButton.SEPARATOR);
                }
                // The appended hangup has no trailing separator, unlike the sorted entries.
                if (forLocalVideo && !containsHangup) {
                    // Hangup button must be on local video
                    builder.append(CallButton.HANGUP.ordinal());
                }
            } catch (JSONException e) {
                // ignore
            }
            // Any JSONException yields an empty string, even when forLocalVideo is true, because
            // nothing is appended until all lookups succeed.
            return builder.toString();
        }

        /**
         * Returns the first entry in the global buttons array with the given id. Its "name" and
         * "position" are required once the id matches.
         */
        private static PlacedButton findButton(JSONArray array, int buttonId) throws JSONException {
            for (int refindex = 0; refindex < array.length(); refindex++) {
                final JSONObject button = array.getJSONObject(refindex);
                if (buttonId == button.getInt("id")) {
                    final CallButton callButton = toButton(button);
                    // Position is read only for recognised buttons, so an unknown button without a
                    // position does not throw.
                    return callButton == null ? null : new PlacedButton(callButton, button.getInt("position"));
                }
            }
            return null;
        }

        /**
         * Maps configuration names to CallButton values; several local and remote names share a
         * button, such as local-light and remote-light both giving FLASH.
         */
        private static CallButton toButton(JSONObject config) throws JSONException {
            final String name = config.getString("name");
            switch (name == null ? "" : name) {
                case "remote-light":
                case "local-light":
                    return CallButton.FLASH;
                case "remote-pause":
                case "local-pause":
                    return CallButton.VIDEO_PAUSE_RESUME;
                case "local-record":
                    return CallButton.RECORDING_PAUSE_RESUME;
                case "remote-snapshot":
                    return CallButton.SNAPSHOT;
                case "remote-erase":
                case "local-erase":
                    return CallButton.ERASE;
                case "local-share":
                case "remote-picker":
                    return CallButton.SHARE_MEDIA;
                case "toggle-camera":
                case "local-layout":
                case "remote-layout":
                    return CallButton.VIDEO_SOURCE;
                case "local-sound":
                case "remote-sound":
                    return CallButton.MICRO;
                case "remote-photo":
                    return CallButton.SHARE_PHOTO;
                case "remote-gallery-picture":
                    return CallButton.SHARE_PICTURE;
                case "local-video":
                case "remote-video":
                    return CallButton.VIDEO;
                case "mobile-geoloc":
                    return CallButton.GEOLOCATION;
                case "open-chat":
                    return CallButton.MESSAGES;
                case "remote-save":
                    return CallButton.SAVE_MEDIA;
                case "remote-screencast":
                    return CallButton.SCREENCAST;
                case "toggle-speaker":
                case "local-speaker":
                    return CallButton.AUDIO_SOURCE;
                case "local-hangup":
                    return CallButton.HANGUP;
                // An unrecognised name is logged as a warning and returns null, so callers skip
                // that button.
                default:
                    Universal.getLog().warn("Unknown button: " + name);
                    return null;
            }
        }

        /**
         * optString returns an empty string for absent keys, so a missing survey_mode matches no
         * case and gives null.
         */
        private static Survey parseSurvey(JSONObject data) {
            final String mode = data.optString("survey_mode");
            final String url = data.optString("survey_url");
            final String popup = data.optString("survey_popup_label");
            final String button = data.optString("survey_button_label");
            // "auto" keeps only the URL, "manual" also keeps the popup and button labels, and
            // "none" or anything else gives no survey.
            switch (mode) {
                case "auto":
                    return new Survey(url);
                case "none":
                    break;
                case "manual":
                    return new Survey(popup, button, url);
            }
            return null;
        }

        /**
         * Includes the agent, guest, attendee and consent but not the recording, picture,
         * proposition or OCR fields.
         */
        @Override
        public String toString() {
            return "Usecase{" +
                    "id=" + usecaseId +
                    ", mode=" + callDistribution +
                    ", name='" + name + '\'' +
                    ", sharedUrl='" + sharedUrl + '\'' +
                    ", isMobileAgent=" + mobileAgent +
                    ", isAgentToAgent=" + agentToAgent +
                    ", agent=" + agent +
                    ", guest=" + guest +
                    ", attendee=" + attendee +
                    ", guestConsent=" + guestConsent +
                    '}';
        }
    }

}
