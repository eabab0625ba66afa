/*
 * Part of the stand-in for the product's backend HTTP API (see BackendServer): the data the
 * backend holds, in memory. The server answers every request from it and writes what it was sent
 * into it; tests seed it, change it and read it through the methods below.
 */
package com.lanmezo.stub.backend;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.lanmezo.stub.backend.Json.list;
import static com.lanmezo.stub.backend.Json.map;

/**
 * Records are kept by type, then id. The JSON:API types (see {@link #JSON_API_TYPES}) keep their
 * wire form {type, id, attributes, relationships}, relationships as {name: {data: linkage}}. The
 * other types ("references", "case-reports", "agentRequests", "conferenceInvitations",
 * "conferences", "members", "propositions", "ocr", "offline-media", "serviceQualities") are plain
 * objects with an "id". Uploaded bytes are kept apart, see {@link #blob}. The guest scenario data
 * that reference answers carry (usecases, guests, agents, bars, buttons, ...) is kept per
 * collection, see {@link #scenarioItems}. Every accessor returns copies.
 */
public final class BackendData {

    /**
     * Types kept in JSON:API form.
     */
    public static final Set<String> JSON_API_TYPES = new HashSet<>(Arrays.asList(
            "identities", "providers", "provider-customizations", "usecases", "agent-consents",
            "pincodes", "products", "languages", "locations", "offline-media-usecases",
            "live-ocr-models", "integrations", "recordings", "calls", "upload-picture-groups",
            "upload-pictures", "offlineMediaSessions"));

    /**
     * Status of a new agent request while its usecase's queue is open.
     */
    public static final String ACD_OPEN = "waiting_time";

    final String baseUrl;
    final Map<String, LinkedHashMap<String, Map<String, Object>>> records = new HashMap<>();
    final Map<String, List<Map<String, Object>>> scenario = new LinkedHashMap<>();
    final Map<String, byte[]> blobs = new HashMap<>();
    final Map<String, Map<String, Object>> reportSettings = new HashMap<>();
    final Map<String, List<Object>> caseReportHistory = new HashMap<>();
    /** Registration (temporary) token to identity id; a token is used up by its registration. */
    final Map<String, String> registrationCodes = new HashMap<>();
    /** Bearer token to identity id. */
    final Map<String, String> tokens = new LinkedHashMap<>();
    /** "type/id" of pincodes, recordings and offline sessions to the identity that owns them. */
    final Map<String, String> owners = new HashMap<>();
    final Set<String> apiKeys = new HashSet<>();
    /** Usecase id to the status new agent requests get; absent means {@link #ACD_OPEN}. */
    final Map<String, String> acdStatus = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    BackendData(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The server's base URL, ending in "/api/".
     */
    public String baseUrl() {
        return baseUrl;
    }

    // ------------------------------------------------------------------------------------------
    // Records

    /**
     * A copy of the record, or null.
     */
    public synchronized Map<String, Object> get(String type, String id) {
        Map<String, Object> record = table(type).get(id);
        return record == null ? null : copy(record);
    }

    /**
     * Copies of all records of the type, in the order they were stored.
     */
    public synchronized List<Map<String, Object>> all(String type) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> record : table(type).values()) {
            result.add(copy(record));
        }
        return result;
    }

    /**
     * Stores (or replaces) a record; its "id" names it.
     */
    public synchronized void put(String type, Map<String, Object> record) {
        Map<String, Object> copy = copy(record);
        String id = Json.string(copy, "id");
        if (id == null) {
            throw new IllegalArgumentException("record without id: " + record);
        }
        if (JSON_API_TYPES.contains(type)) {
            copy.put("type", type);
        }
        table(type).put(id, copy);
    }

    /**
     * Merges changes into a stored record: into its attributes for a JSON:API type, into the
     * record itself otherwise.
     */
    public synchronized void update(String type, String id, Map<String, Object> changes) {
        Map<String, Object> record = table(type).get(id);
        if (record == null) {
            throw new IllegalArgumentException("no " + type + " " + id);
        }
        Json.merge(JSON_API_TYPES.contains(type) ? attributes(record) : record, changes);
    }

    public synchronized boolean remove(String type, String id) {
        blobs.remove(type + "/" + id);
        return table(type).remove(id) != null;
    }

    /**
     * The bytes uploaded for a record ("upload-pictures", "offline-media", "ocr", and the signature
     * of a "propositions" record), or null.
     */
    public synchronized byte[] blob(String type, String id) {
        byte[] bytes = blobs.get(type + "/" + id);
        return bytes == null ? null : bytes.clone();
    }

    /**
     * Empties everything, the seeded data included.
     */
    public synchronized void clear() {
        records.clear();
        scenario.clear();
        blobs.clear();
        reportSettings.clear();
        caseReportHistory.clear();
        registrationCodes.clear();
        tokens.clear();
        owners.clear();
        apiKeys.clear();
        acdStatus.clear();
        counters.clear();
    }

    /**
     * A JSON:API resource in wire form; relationships as built by {@link #link}/{@link #links}.
     */
    public static Map<String, Object> resource(String type, String id, Map<String, Object> attributes,
                                               Map<String, Object> relationships) {
        return map("type", type, "id", id,
                "attributes", attributes != null ? attributes : new LinkedHashMap<>(),
                "relationships", relationships != null ? relationships : new LinkedHashMap<>());
    }

    /**
     * A to-one relationship {data: {type, id}}, or {data: null} for a null id.
     */
    public static Map<String, Object> link(String type, String id) {
        return map("data", id == null ? null : map("type", type, "id", id));
    }

    /**
     * A to-many relationship {data: [{type, id}, ...]}.
     */
    public static Map<String, Object> links(String type, String... ids) {
        List<Object> data = new ArrayList<>();
        for (String id : ids) {
            data.add(map("type", type, "id", id));
        }
        return map("data", data);
    }

    // ------------------------------------------------------------------------------------------
    // Agents

    /**
     * Makes code a registration token that registers the identity (once).
     */
    public synchronized void addRegistrationCode(String code, String identityId) {
        registrationCodes.put(code, identityId);
    }

    /**
     * The live bearer tokens of the identity, oldest first.
     */
    public synchronized List<String> tokensOf(String identityId) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : tokens.entrySet()) {
            if (entry.getValue().equals(identityId)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * Drops a bearer token on the server side: the app's next call with it gets 401.
     */
    public synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    /**
     * Creates a pincode for the identity and usecase, as the agent console does, with its case
     * report (state "pincode-created"), and makes it the identity's current pincode. The pincode's
     * id is its value (six digits). Extra attributes (media, recipient, reference, url, mpi) are
     * taken as given; media defaults to "code".
     *
     * @return the pincode id
     */
    public synchronized String createPincode(String identityId, String usecaseId, Map<String, Object> attributes) {
        Map<String, Object> identity = table("identities").get(identityId);
        if (identity == null || !table("usecases").containsKey(usecaseId)) {
            throw new IllegalArgumentException("no identity " + identityId + " or usecase " + usecaseId);
        }
        String value = String.valueOf(100000 + next("pincodes"));
        String caseId = nextId("case-reports");
        Map<String, Object> caseReport = map("id", caseId, "state", "pincode-created",
                "usecase", usecaseId.matches("\\d+") ? (Object) Long.valueOf(usecaseId) : usecaseId,
                "pincode", map("value", value));
        table("case-reports").put(caseId, caseReport);
        history(caseId).add(Json.normalize(caseReport));

        Map<String, Object> attrs = map("media", "code");
        if (attributes != null) {
            attrs.putAll(attributes);
        }
        put("pincodes", resource("pincodes", value, attrs, map(
                "usecase", link("usecases", usecaseId),
                "case-report", link("case-reports", caseId))));
        owners.put("pincodes/" + value, identityId);
        relationships(identity).put("pincode", link("pincodes", value));
        return value;
    }

    // ------------------------------------------------------------------------------------------
    // Guests

    /**
     * Stores a guest reference: {id, usecase, provider, product, location, language,
     * customizations: [ids]} with the ids of scenario items.
     */
    public synchronized void putReference(Map<String, Object> reference) {
        put("references", reference);
    }

    /**
     * Copies of a scenario collection ("usecases", "guests", "agents", "bars", "buttons",
     * "conferences", "providers", "products", "locations", "languages", "customizations",
     * "guestConsents", "savePictures", "usecasePropositions").
     */
    public synchronized List<Map<String, Object>> scenarioItems(String collection) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> item : collection(collection)) {
            result.add(copy(item));
        }
        return result;
    }

    /**
     * Adds a scenario item, or replaces the one with the same "id".
     */
    public synchronized void putScenarioItem(String collection, Map<String, Object> item) {
        Map<String, Object> copy = copy(item);
        List<Map<String, Object>> items = collection(collection);
        for (int i = 0; i < items.size(); i++) {
            if (String.valueOf(items.get(i).get("id")).equals(String.valueOf(copy.get("id")))) {
                items.set(i, copy);
                return;
            }
        }
        items.add(copy);
    }

    /**
     * Fields the server sets on the case reports created with this reference's token, e.g.
     * display_name_mode, display_name, display_consent.
     */
    public synchronized void setCaseReportSettings(String reference, Map<String, Object> settings) {
        reportSettings.put(reference, copy(settings));
    }

    /**
     * Each "case-report" object received for the id (created, then updated), in order.
     */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> caseReportHistory(String id) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : history(id)) {
            result.add((Map<String, Object>) Json.normalize(item));
        }
        return result;
    }

    /**
     * The status new agent requests for the usecase get: {@link #ACD_OPEN}, or a closed one
     * ("service_closed", "service_unavailable", "agent_unavailable"), answered with 410.
     */
    public synchronized void setAcdStatus(String usecaseId, String status) {
        acdStatus.put(usecaseId, status);
    }

    /**
     * Accepts "Apikey key" on the service-quality endpoint.
     */
    public synchronized void addApiKey(String key) {
        apiKeys.add(key);
    }

    // ------------------------------------------------------------------------------------------
    // For the server

    LinkedHashMap<String, Map<String, Object>> table(String type) {
        return records.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    List<Map<String, Object>> collection(String name) {
        return scenario.computeIfAbsent(name, n -> new ArrayList<>());
    }

    List<Object> history(String caseId) {
        return caseReportHistory.computeIfAbsent(caseId, id -> new ArrayList<>());
    }

    int next(String type) {
        int n = counters.getOrDefault(type, 0) + 1;
        counters.put(type, n);
        return n;
    }

    /**
     * The next free numeric id of the type.
     */
    String nextId(String type) {
        String id;
        do {
            id = String.valueOf(next(type));
        } while (table(type).containsKey(id));
        return id;
    }

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> attributes(Map<String, Object> resource) {
        return (Map<String, Object>) resource.computeIfAbsent("attributes", k -> new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> relationships(Map<String, Object> resource) {
        return (Map<String, Object>) resource.computeIfAbsent("relationships", k -> new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copy(Map<String, Object> record) {
        return (Map<String, Object>) Json.normalize(record);
    }

    // ------------------------------------------------------------------------------------------
    // Seed

    /**
     * The data a fresh server holds: one agent (identity "1", login "agent1") who registers with
     * "reg-agent1", its provider, consent, CODE usecase "10" and, through its guest product, ACD
     * usecase "12"; the guest references "ref-code" (usecase 10, with guest consent),
     * "ref-direct" (11) and "ref-acd" (12, whose queue is this server's agentRequests URL); the
     * conference invitations 1 (live) and 2 (expired); proposition "1"; the API keys the app
     * holds.
     */
    void seed() {
        // Agent side (JSON:API)
        put("providers", resource("providers", "1", map("rtcc-env", "prod", "webapp-id", "webapp1",
                "hap-path", "/hap", "name", "Lanmezo", "deadparty-timeout", 30, "chat", true,
                "chat-transcript", true, "ocr-transcript", false),
                map("customizations", links("provider-customizations", "1"))));
        put("provider-customizations", resource("provider-customizations", "1",
                map("name", "primary-color", "value", "#00695C"), null));
        put("agent-consents", resource("agent-consents", "1", map("version", "1", "language", "en",
                "title", "Recording consent", "description", "Calls may be recorded.",
                "copyright", "Lanmezo", "link-label", "Terms", "link-url", "https://example.invalid/terms",
                "positive-button", "Accept", "negative-button", "Decline"), null));
        put("usecases", resource("usecases", "10", usecase("Video expertise", "code"), null));
        put("usecases", resource("usecases", "12", usecase("Home insurance queue", "acd"), null));
        put("products", resource("products", "1", map("number", 2, "name", "Home insurance",
                "hash-value", "product-1"), map("usecase", link("usecases", "12"))));
        put("languages", resource("languages", "1", map("code", "en", "number", 1), null));
        put("locations", resource("locations", "1", map("name", "Paris"), null));
        put("offline-media-usecases", resource("offline-media-usecases", "1", map("name", "Claims",
                "reference-visible", true, "reference-mandatory", true, "reference-label", "Claim",
                "reference-placeholder", "C-0000", "object-id-visible", false,
                "object-id-mandatory", false), null));
        put("live-ocr-models", resource("live-ocr-models", "1", map("name", "plates"), null));
        put("integrations", resource("integrations", "1", map("name", "crm"), null));
        put("identities", resource("identities", "1", map("login", "agent1",
                "displayname", "Agent One", "language", "en", "type", "agent",
                "phone-number", "+33100000000", "email-address", "agent1@example.invalid",
                "require-consent", false, "recording", true, "test", false,
                "live-ocr-teacher", false), map(
                "provider", link("providers", "1"),
                "usecases", links("usecases", "10"),
                "consent", link("agent-consents", "1"),
                "pincode", link("pincodes", null),
                "guest-product", link("products", "1"),
                "guest-language", link("languages", "1"),
                "guest-location", link("locations", "1"),
                "offline-media-usecases", links("offline-media-usecases", "1"),
                "live-ocr-models", links("live-ocr-models", "1"),
                "integrations", links("integrations", "1"))));
        addRegistrationCode("reg-agent1", "1");

        // Guest side (v1.7 scenario data)
        putScenarioItem("usecases", map("id", 10, "call_distribution", 2, "name", "Video expertise",
                "guest", 1, "agent", 1, "conference", 1, "save_picture", 1, "proposition", 1,
                "guest_consent", 1, "ocr_collimator_ratio", 1.586, "ocr_safe_area", 0.1));
        putScenarioItem("usecases", map("id", 11, "call_distribution", 1, "name", "Direct call",
                "guest", 1, "agent", 1, "save_picture", 1));
        putScenarioItem("usecases", map("id", 12, "call_distribution", 0, "name", "Home insurance queue",
                "guest", 1, "agent", 1));
        putScenarioItem("guests", map("id", 1, "customer_camera", 1, "customer_video_profile", "sd",
                "customer_muted", 0, "customer_pointer", 1, "mobile_video_capture", "rear",
                "survey_mode", "none", "chat_quickbar", 1, "chat_message_overlay_timeout", 10,
                "camera_usb", 1, "bars", list(1)));
        putScenarioItem("agents", map("id", 1, "agent_camera", 1, "agent_video_profile", "sd",
                "agent_muted", 0, "agent_pointer", 1, "agent_video_capture", "front",
                "console_guest_video_while_take_picture", 1, "survey_mode", "none", "bars", list(2, 3)));
        putScenarioItem("bars", map("id", 1, "name", "mobile-bar", "always_visible", 0, "buttons", list(1, 2, 3, 4)));
        putScenarioItem("bars", map("id", 2, "name", "local-bar", "buttons", list(1, 2, 4)));
        putScenarioItem("bars", map("id", 3, "name", "remote-bar", "buttons", list(5, 6)));
        putScenarioItem("bars", map("id", 4, "name", "attendee-bar", "buttons", list(1, 2, 4)));
        String[] buttons = {"local-sound", "local-video", "toggle-camera", "local-hangup", "remote-snapshot", "remote-light"};
        for (int i = 0; i < buttons.length; i++) {
            putScenarioItem("buttons", map("id", i + 1, "name", buttons[i], "position", i < 4 ? i + 1 : i - 3));
        }
        putScenarioItem("conferences", map("id", 1, "recording", 1, "recording_autostart", 0,
                "recording_media", "audio_video", "active_speaker", "host", "attendee_camera", 1,
                "attendee_video_profile", "sd", "attendee_muted", 0,
                "attendee_mobile_video_capture", "front", "bars", list(4)));
        putScenarioItem("providers", map("id", 1, "webapp_id", "webapp1", "hap_path", "/hap",
                "env", "prod", "chat_transcript", 1, "deadparty_timeout", 30));
        putScenarioItem("products", map("id", 1, "product_number", 2));
        putScenarioItem("locations", map("id", 1, "location_number", 3));
        putScenarioItem("languages", map("id", 1, "language_number", 1));
        putScenarioItem("customizations", map("id", 1, "name", "attendee_acd_external",
                "value", baseUrl + "v1.7/external/agentRequests"));
        putScenarioItem("guestConsents", map("id", 1, "title", "Consent",
                "description", "The call may be recorded.", "link_label", "Terms",
                "eula_link", "https://example.invalid/terms", "accept_label", "Accept", "decline_label", "Decline"));
        putScenarioItem("savePictures", map("id", 1, "save_media", "cloud", "picture_type", "png"));
        putScenarioItem("usecasePropositions", map("id", 1, "title", "Quote", "accept_label", "Accept",
                "signature", 1));
        putReference(map("id", "ref-code", "usecase", 10, "provider", 1, "product", 1,
                "location", 1, "language", 1));
        putReference(map("id", "ref-direct", "usecase", 11, "provider", 1));
        putReference(map("id", "ref-acd", "usecase", 12, "provider", 1, "product", 1,
                "location", 1, "language", 1, "customizations", list(1)));

        // Guest side (v1.7 external data)
        put("conferenceInvitations", map("id", 1, "suffix", "Expertise", "conference", 5));
        put("conferenceInvitations", map("id", 2, "suffix", "Old expertise", "conference", 6));
        put("conferences", map("id", 5, "host", 7, "expired", null, "mpi", "conference5mpi0123456789abcdef", "case_id", "case-5"));
        put("conferences", map("id", 6, "host", 7, "expired", "2020-01-01T00:00:00Z", "mpi", "conference6mpi0123456789abcdef", "case_id", "case-6"));
        put("members", map("id", 7, "login", "agent1"));
        put("case-reports", map("id", "case-5", "state", "pincode-created", "usecase", 10));
        put("propositions", map("id", "1", "state", "pending", "usecase", 10));
        for (String key : new String[]{"YOUR_PROD_API_KEY", "YOUR_PPR_API_KEY", "YOUR_QUALIF_API_KEY"}) {
            addApiKey(key);
        }
    }

    private static Map<String, Object> usecase(String name, String distribution) {
        return map("name", name, "call-distribution", distribution, "is-default", true,
                "reference-required", false, "appointment", false, "mobile", false,
                "active-speaker", "host", "pincode-deleted-auto", true, "send-email", false,
                "send-sms", false, "send-pincode", true, "show-url", false, "mode-default", "code",
                "media-default", "code", "sms-country-default", "FR",
                "ocr-safe-area", 0.1, "ocr-collimator-ratio", 1.586,
                "save-picture", map("mode", "auto", "media", "cloud", "type", "png", "name", "${reference}_${number}"),
                "recording", map("name", "", "autostart", false, "media", "audio_video"),
                "agent", map("video-profile", "sd", "video-capture", "front", "camera", true,
                        "muted", false, "pointer", true, "chat", true,
                        "guest-video-while-take-picture", true, "guest-take-picture-menu", true,
                        "pickup-mode", "confirm", "survey", map("mode", "none")),
                "guest", map("video-profile", "sd", "video-capture", "rear", "camera", true,
                        "muted", false, "pointer", true,
                        "chat", map("quickbar", true, "message-overlay-timeout", 10)),
                "multiparty", map("attendee", map("video-profile", "sd", "video-capture", "front",
                        "camera", true, "muted", false)),
                "bars", list(
                        map("role", "local", "always-visible", false, "buttons", list(map("role", "local-sound", "position", 1),
                                map("role", "local-video", "position", 2), map("role", "local-hangup", "position", 3))),
                        map("role", "remote", "always-visible", false, "buttons", list(map("role", "remote-snapshot", "position", 1),
                                map("role", "remote-light", "position", 2)))));
    }
}
