/*
 * Part of the stand-in for the product's backend HTTP API (see BackendServer): the endpoints the
 * app's Retrofit interfaces call (AgentService, GuestApi, ReportApi, PropositionApi, UploadApi,
 * UploadPicturesService, OfflineMediaApi, OcrApi, QualityApi), each answering from BackendData and
 * storing what it was sent there.
 */
package com.lanmezo.stub.backend;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.lanmezo.stub.backend.BackendData.attributes;
import static com.lanmezo.stub.backend.BackendData.copy;
import static com.lanmezo.stub.backend.BackendData.link;
import static com.lanmezo.stub.backend.BackendData.relationships;
import static com.lanmezo.stub.backend.BackendData.resource;
import static com.lanmezo.stub.backend.Json.list;
import static com.lanmezo.stub.backend.Json.map;

/**
 * Credentials, as the app sends them: "X-Authorization-Token: Bearer t" with a live bearer token
 * (401 otherwise); "X-Authorization-Hash: Bearer x" and "X-Authorization: Token reference="x""
 * with any non-empty value; "X-Authorization: Apikey k" with a known key; "Authorization: Token t"
 * (offline session) with a live bearer token; "Authorization: Bearer s" (offline upload) with the
 * session's id.
 */
final class Endpoints {

    private static final String JSON_API = "application/vnd.api+json";
    private static final String JSON = "application/json";
    private static final Pattern TOKEN_REFERENCE = Pattern.compile("^Token reference=\"(.+)\"$");
    private static final List<String> SCENARIO_COLLECTIONS = Arrays.asList("usecases",
            "guests", "agents", "bars", "buttons", "conferences", "providers", "products",
            "locations", "languages", "customizations", "guestConsents", "savePictures",
            "usecasePropositions");

    /**
     * A status, a content type and a body (null for none).
     */
    static final class Answer {
        final int status;
        final String contentType;
        final String body;

        Answer(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    /**
     * Ends a request with an error status.
     */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final BackendData d;

    Endpoints(BackendData data) {
        this.d = data;
    }

    Answer handle(RecordedRequest r) {
        synchronized (d) {
            try {
                return route(r);
            } catch (Failure failure) {
                return error(failure.status, failure.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                return error(500, String.valueOf(e));
            }
        }
    }

    static Answer error(int status, String title) {
        return new Answer(status, JSON_API, Json.write(map("errors",
                list(map("status", String.valueOf(status), "title", title)))));
    }

    /**
     * Matches a path against a pattern whose "*" segments match any one segment.
     *
     * @return the values of the "*" segments, or null
     */
    static String[] match(String pattern, String path) {
        String[] want = pattern.split("/", -1);
        String[] have = path.split("/", -1);
        if (want.length != have.length) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) {
                if (have[i].isEmpty()) {
                    return null;
                }
                values.add(have[i]);
            } else if (!want[i].equals(have[i])) {
                return null;
            }
        }
        return values.toArray(new String[0]);
    }

    private Answer route(RecordedRequest r) {
        String m = r.method();
        String p = r.path();
        String[] v;
        if (match("v2/authorization-tokens", p) != null && m.equals("POST")) return createToken(r);
        if ((v = match("v2/authorization-tokens/*", p)) != null && m.equals("DELETE")) return deleteToken(v[0]);
        if (match("v2/identity", p) != null && m.equals("GET")) return getIdentity(r);
        if (match("v2/identity", p) != null && m.equals("PATCH")) return patchIdentity(r);
        if ((v = match("v2/usecases/*", p)) != null && m.equals("GET")) return getUsecase(r, v[0]);
        if ((v = match("v2/pincodes/*", p)) != null && m.equals("GET")) return getPincode(r, v[0]);
        if ((v = match("v2/pincodes/*", p)) != null && m.equals("DELETE")) return deletePincode(r, v[0]);
        if (match("v2/recordings", p) != null && m.equals("POST")) return createRecording(r);
        if ((v = match("v2/recordings/*", p)) != null && m.equals("PATCH")) return updateRecording(r, v[0]);
        if (match("v2/calls", p) != null && m.equals("POST")) return createCall(r);
        if ((v = match("v1.7/attendee/references/*", p)) != null && m.equals("GET")) return getReference(v[0]);
        if ((v = match("v1.7/external/conferenceInvitations/*", p)) != null && m.equals("GET")) return getInvitation(r, v[0]);
        if (match("v1.7/external/agentRequests", p) != null && m.equals("POST")) return createAgentRequest(r);
        if (match("v1.7/external/agentRequests", p) != null && m.equals("PUT")) return cancelAgentRequest(r, null);
        if ((v = match("v1.7/external/agentRequests/*", p)) != null && m.equals("PUT")) return cancelAgentRequest(r, v[0]);
        if (match("v1.7/external/case-reports", p) != null && m.equals("POST")) return createCaseReport(r);
        if ((v = match("v1.7/external/case-reports/*", p)) != null && m.equals("PATCH")) {
            tokenReference(r);
            return updateCaseReport(r, v[0]);
        }
        if ((v = match("v1.7/user/case-reports/*", p)) != null && m.equals("PATCH")) {
            identity(r, "X-Authorization-Token");
            return updateCaseReport(r, v[0]);
        }
        if ((v = match("v1.7/external/propositions/*", p)) != null && m.equals("PATCH")) return updateProposition(r, v[0]);
        if ((v = match("v1.7/external/propositions/*/signature", p)) != null && m.equals("POST")) return uploadSignature(r, v[0]);
        if (match("v2/upload-picture-groups", p) != null && m.equals("POST")) return createGroup(r);
        if (match("v2/upload-pictures", p) != null && m.equals("POST")) return uploadPicture(r);
        if (match("v3/offlineMediaSessions", p) != null && m.equals("POST")) return createOfflineSession(r);
        if ((v = match("v3/offlineMediaSessions/*/media", p)) != null && m.equals("POST")) return uploadOfflineMedia(r, v[0]);
        if (match("v2/ocr", p) != null && m.equals("POST")) return uploadOcr(r);
        if (match("v1.7/serviceQualities", p) != null && m.equals("POST")) return createServiceQuality(r);
        return error(404, "no endpoint " + m + " " + p);
    }

    // ------------------------------------------------------------------------------------------
    // AgentService

    /**
     * A known registration token (attributes.temporary-token) makes a new bearer token for its
     * identity and is used up; the device attributes sent are applied to the identity.
     */
    private Answer createToken(RecordedRequest r) {
        Map<String, Object> attrs = orEmpty(Json.object(member(body(r), "data"), "attributes"));
        String code = Json.string(attrs, "temporary-token");
        String identityId = code == null ? null : d.registrationCodes.get(code);
        if (identityId == null || !d.table("identities").containsKey(identityId)) {
            throw new Failure(422, "unknown registration token");
        }
        d.registrationCodes.remove(code);
        String token;
        do {
            token = "token-" + d.next("authorization-tokens");
        } while (d.tokens.containsKey(token));
        d.tokens.put(token, identityId);

        Map<String, Object> device = new LinkedHashMap<>();
        for (String name : new String[]{"device", "os-version", "fcm-token", "reference"}) {
            if (attrs.get(name) != null) {
                device.put(name, attrs.get(name));
            }
        }
        Map<String, Object> identity = d.table("identities").get(identityId);
        Json.merge(attributes(identity), device);
        attributes(identity).put("registered-at", BackendData.now());
        return jsonApi(201, map("data", resource("authorization-tokens", token, device,
                map("identity", link("identities", identityId)))));
    }

    private Answer deleteToken(String token) {
        if (d.tokens.remove(token) == null) {
            throw new Failure(404, "unknown token");
        }
        return new Answer(204, null, null);
    }

    private Answer getIdentity(RecordedRequest r) {
        Map<String, Object> identity = d.table("identities").get(identity(r, "X-Authorization-Token"));
        attributes(identity).put("connected-at", BackendData.now());
        return jsonApi(200, document(identity, r.queryParameter("include")));
    }

    /**
     * Applies the non-null attributes sent (e.g. fcm-token) and answers the identity.
     */
    private Answer patchIdentity(RecordedRequest r) {
        Map<String, Object> identity = d.table("identities").get(identity(r, "X-Authorization-Token"));
        Map<String, Object> attrs = orEmpty(Json.object(member(body(r), "data"), "attributes"));
        attrs.values().removeIf(value -> value == null);
        Json.merge(attributes(identity), attrs);
        return jsonApi(200, document(identity, r.queryParameter("include")));
    }

    private Answer getUsecase(RecordedRequest r, String id) {
        identity(r, "X-Authorization-Token");
        return jsonApi(200, document(existing("usecases", id), r.queryParameter("include")));
    }

    private Answer getPincode(RecordedRequest r, String id) {
        Map<String, Object> pincode = owned(identity(r, "X-Authorization-Token"), "pincodes", id);
        return jsonApi(200, document(pincode, r.queryParameter("include")));
    }

    /**
     * Removes the pincode; it stops being its identity's current pincode.
     */
    private Answer deletePincode(RecordedRequest r, String id) {
        String owner = identity(r, "X-Authorization-Token");
        owned(owner, "pincodes", id);
        d.remove("pincodes", id);
        d.owners.remove("pincodes/" + id);
        Map<String, Object> rels = relationships(d.table("identities").get(owner));
        if (id.equals(Json.string(Json.object(rels.get("pincode"), "data"), "id"))) {
            rels.put("pincode", link("pincodes", null));
        }
        return new Answer(204, null, null);
    }

    private Answer createRecording(RecordedRequest r) {
        String owner = identity(r, "X-Authorization-Token");
        Map<String, Object> data = member(body(r), "data");
        String id = d.nextId("recordings");
        d.put("recordings", resource("recordings", id, Json.object(data, "attributes"),
                Json.object(data, "relationships")));
        d.owners.put("recordings/" + id, owner);
        return jsonApi(201, map("data", d.get("recordings", id)));
    }

    /**
     * Merges the attributes and relationships sent into the recording.
     */
    private Answer updateRecording(RecordedRequest r, String id) {
        Map<String, Object> recording = owned(identity(r, "X-Authorization-Token"), "recordings", id);
        Map<String, Object> data = member(body(r), "data");
        Json.merge(attributes(recording), orEmpty(Json.object(data, "attributes")));
        Json.merge(relationships(recording), orEmpty(Json.object(data, "relationships")));
        return jsonApi(200, map("data", copy(recording)));
    }

    // ------------------------------------------------------------------------------------------
    // GuestApi

    /**
     * The guest's next action: "call" while a pincode with the value sent in attributes.pincode
     * exists, "wait" otherwise.
     */
    private Answer createCall(RecordedRequest r) {
        hash(r);
        Map<String, Object> data = member(body(r), "data");
        Map<String, Object> attrs = orEmpty(Json.object(data, "attributes"));
        String pincode = Json.string(attrs, "pincode");
        attrs.put("next-action", pincode != null && d.table("pincodes").containsKey(pincode) ? "call" : "wait");
        String id = d.nextId("calls");
        d.put("calls", resource("calls", id, attrs, Json.object(data, "relationships")));
        return jsonApi(201, map("data", d.get("calls", id)));
    }

    /**
     * The reference with the whole scenario data it points into.
     */
    private Answer getReference(String reference) {
        Map<String, Object> out = map("reference", existing("references", reference));
        Set<String> names = new LinkedHashSet<>(SCENARIO_COLLECTIONS);
        names.addAll(d.scenario.keySet());
        for (String name : names) {
            out.put(name, d.scenarioItems(name));
        }
        return new Answer(200, JSON, Json.write(out));
    }

    private Answer getInvitation(RecordedRequest r, String id) {
        tokenReference(r);
        Map<String, Object> invitation = existing("conferenceInvitations", id);
        Map<String, Object> conference = d.get("conferences", Json.string(invitation, "conference"));
        Map<String, Object> host = conference == null ? null : d.get("members", Json.string(conference, "host"));
        return new Answer(200, JSON, Json.write(map("conferenceInvitation", invitation,
                "conferences", conference != null ? list(conference) : list(),
                "members", host != null ? list(host) : list())));
    }

    /**
     * While the usecase's queue is open the request waits 30 s per open request of that usecase,
     * its own included; a closed queue answers 410 with its status.
     */
    private Answer createAgentRequest(RecordedRequest r) {
        tokenReference(r);
        Map<String, Object> request = member(body(r), "agent_request");
        String usecase = Json.string(request, "usecase");
        String status = d.acdStatus.getOrDefault(usecase, BackendData.ACD_OPEN);
        long waiting = 0;
        if (BackendData.ACD_OPEN.equals(status)) {
            waiting = 30;
            for (Map<String, Object> other : d.table("agentRequests").values()) {
                if (String.valueOf(usecase).equals(Json.string(other, "usecase"))
                        && BackendData.ACD_OPEN.equals(other.get("status"))) {
                    waiting += 30;
                }
            }
        }
        String id = d.nextId("agentRequests");
        Map<String, Object> stored = copy(request);
        stored.put("id", id);
        stored.put("status", status);
        stored.put("waiting_time", waiting);
        d.put("agentRequests", stored);
        return new Answer(BackendData.ACD_OPEN.equals(status) ? 201 : 410, JSON,
                Json.write(map("agent_request", stored)));
    }

    private Answer cancelAgentRequest(RecordedRequest r, String pathId) {
        tokenReference(r);
        Map<String, Object> cancel = member(body(r), "agent_request");
        Map<String, Object> request = existing("agentRequests", pathId != null ? pathId : Json.string(cancel, "id"));
        if (!"attendee_cancel".equals(cancel.get("status"))) {
            throw new Failure(422, "status must be attendee_cancel");
        }
        d.update("agentRequests", Json.string(request, "id"), map("status", "attendee_cancel", "waiting_time", 0));
        return new Answer(200, JSON, Json.write(map("agent_request", d.get("agentRequests", Json.string(request, "id")))));
    }

    // ------------------------------------------------------------------------------------------
    // ReportApi, PropositionApi

    /**
     * A new case report from the "case-report" sent, plus the fields set for the reference named
     * by the token (see BackendData.setCaseReportSettings).
     */
    private Answer createCaseReport(RecordedRequest r) {
        String reference = tokenReference(r);
        Map<String, Object> report = member(body(r), "case-report");
        String id = d.nextId("case-reports");
        Map<String, Object> stored = copy(report);
        stored.put("id", id);
        Map<String, Object> settings = d.reportSettings.get(reference);
        if (settings != null) {
            Json.merge(stored, settings);
        }
        d.put("case-reports", stored);
        d.history(id).add(copy(report));
        return new Answer(201, JSON, Json.write(map("case-report", d.get("case-reports", id))));
    }

    private Answer updateCaseReport(RecordedRequest r, String id) {
        existing("case-reports", id);
        Map<String, Object> report = member(body(r), "case-report");
        report.remove("id");
        d.update("case-reports", id, report);
        d.history(id).add(copy(report));
        return new Answer(200, JSON, Json.write(map("case-report", d.get("case-reports", id))));
    }

    private Answer updateProposition(RecordedRequest r, String id) {
        tokenReference(r);
        existing("propositions", id);
        Map<String, Object> proposition = member(body(r), "proposition");
        proposition.remove("id");
        d.update("propositions", id, proposition);
        return new Answer(200, JSON, Json.write(map("proposition", d.get("propositions", id))));
    }

    private Answer uploadSignature(RecordedRequest r, String id) {
        tokenReference(r);
        existing("propositions", id);
        RecordedRequest.Part part = r.part("signature");
        if (part == null || part.body().length == 0) {
            throw new Failure(422, "missing signature part");
        }
        d.blobs.put("propositions/" + id, part.body());
        d.update("propositions", id, map("signature", map("filename", part.filename(),
                "content-type", part.contentType(), "size", part.body().length)));
        return new Answer(201, JSON, Json.write(map("proposition", d.get("propositions", id))));
    }

    // ------------------------------------------------------------------------------------------
    // UploadApi, UploadPicturesService, OfflineMediaApi, OcrApi, QualityApi

    private Answer createGroup(RecordedRequest r) {
        uploader(r);
        Map<String, Object> data = member(body(r), "data");
        String id = d.nextId("upload-picture-groups");
        d.put("upload-picture-groups", resource("upload-picture-groups", id,
                Json.object(data, "attributes"), Json.object(data, "relationships")));
        return jsonApi(201, map("data", d.get("upload-picture-groups", id)));
    }

    /**
     * Keeps the decoded base64 content as the picture's blob and the other attributes as the
     * record. A group named in relationships.group must exist.
     */
    private Answer uploadPicture(RecordedRequest r) {
        uploader(r);
        Map<String, Object> data = member(body(r), "data");
        Map<String, Object> attrs = member(data, "attributes");
        Map<String, Object> rels = Json.object(data, "relationships");
        String group = Json.string(Json.object(Json.object(rels, "group"), "data"), "id");
        if (group != null && !d.table("upload-picture-groups").containsKey(group)) {
            throw new Failure(422, "unknown group " + group);
        }
        Object base64 = attrs.remove("content");
        byte[] content;
        try {
            content = base64 instanceof String ? Base64.getMimeDecoder().decode((String) base64) : new byte[0];
        } catch (IllegalArgumentException e) {
            content = new byte[0];
        }
        if (content.length == 0) {
            throw new Failure(422, "missing or malformed content");
        }
        String id = d.nextId("upload-pictures");
        d.put("upload-pictures", resource("upload-pictures", id, attrs, rels));
        d.blobs.put("upload-pictures/" + id, content);
        return jsonApi(201, map("data", d.get("upload-pictures", id)));
    }

    /**
     * The session answers the absolute uploadUrl its files go to.
     */
    private Answer createOfflineSession(RecordedRequest r) {
        String token = credential(r.header("Authorization"), "Token ");
        String owner = token == null ? null : d.tokens.get(token);
        if (owner == null) {
            throw new Failure(401, "unknown or missing token in Authorization");
        }
        Map<String, Object> data = member(body(r), "data");
        String id = d.nextId("offlineMediaSessions");
        Map<String, Object> attrs = orEmpty(Json.object(data, "attributes"));
        attrs.put("uploadUrl", d.baseUrl + "v3/offlineMediaSessions/" + id + "/media");
        d.put("offlineMediaSessions", resource("offlineMediaSessions", id, attrs, Json.object(data, "relationships")));
        d.owners.put("offlineMediaSessions/" + id, owner);
        return jsonApi(201, map("data", d.get("offlineMediaSessions", id)));
    }

    /**
     * One file of a session (parts "name" and "file"). A file sent again under the same name
     * replaces the first; no more than filesCount names are taken.
     */
    private Answer uploadOfflineMedia(RecordedRequest r, String session) {
        Map<String, Object> stored = existing("offlineMediaSessions", session);
        if (!session.equals(credential(r.header("Authorization"), "Bearer "))) {
            throw new Failure(401, "Authorization must carry the session id");
        }
        RecordedRequest.Part name = r.part("name");
        RecordedRequest.Part file = r.part("file");
        if (name == null || file == null) {
            throw new Failure(422, "parts name and file are required");
        }
        String id = null;
        int count = 0;
        for (Map<String, Object> media : d.table("offline-media").values()) {
            if (session.equals(media.get("session"))) {
                count++;
                if (name.bodyString().equals(media.get("name"))) {
                    id = Json.string(media, "id");
                }
            }
        }
        String filesCount = Json.string(attributes(stored), "filesCount");
        if (id == null && filesCount != null && count >= Long.parseLong(filesCount)) {
            throw new Failure(422, "session already holds " + filesCount + " files");
        }
        if (id == null) {
            id = d.nextId("offline-media");
        }
        d.put("offline-media", map("id", id, "session", session, "name", name.bodyString(),
                "filename", file.filename(), "content-type", file.contentType(), "size", file.body().length));
        d.blobs.put("offline-media/" + id, file.body());
        return jsonApi(201, map("data", resource("offline-media", id,
                map("name", name.bodyString(), "filename", file.filename(), "size", file.body().length),
                map("session", link("offlineMediaSessions", session)))));
    }

    /**
     * Part "data" holds {attributes: {agent, picture}, type: "ocr"}; the picture is the part named
     * by attributes.picture.
     */
    private Answer uploadOcr(RecordedRequest r) {
        String hash = hash(r);
        RecordedRequest.Part dataPart = r.part("data");
        Object meta;
        try {
            meta = dataPart == null ? null : Json.parse(dataPart.bodyString());
        } catch (IOException | RuntimeException e) {
            meta = null;
        }
        String picture = Json.string(Json.object(meta, "attributes"), "picture");
        RecordedRequest.Part file = picture == null ? null : r.part(picture);
        if (file == null || file.body().length == 0) {
            throw new Failure(422, "parts data and its picture are required");
        }
        String id = d.nextId("ocr");
        d.put("ocr", map("id", id, "data", meta, "hash", hash, "filename", file.filename(),
                "content-type", file.contentType(), "size", file.body().length));
        d.blobs.put("ocr/" + id, file.body());
        return jsonApi(201, map("data", resource("ocr", id, Json.object(meta, "attributes"), null)));
    }

    private Answer createServiceQuality(RecordedRequest r) {
        String key = credential(r.header("X-Authorization"), "Apikey ");
        if (key == null || !d.apiKeys.contains(key)) {
            throw new Failure(401, "unknown or missing Apikey");
        }
        Map<String, Object> quality = member(body(r), "serviceQuality");
        String id = d.nextId("serviceQualities");
        String url = d.baseUrl + "v1.7/serviceQualities/" + id;
        d.put("serviceQualities", map("id", id, "url", url, "serviceQuality", quality));
        return new Answer(201, JSON, Json.write(map("serviceQuality", map("id", id, "url", url))));
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    private static Answer jsonApi(int status, Map<String, Object> document) {
        return new Answer(status, JSON_API, Json.write(document));
    }

    /**
     * A JSON:API document of the resource; "included" holds the resources reached through each
     * comma-separated include path ("pincode.usecase" follows pincode, then its usecase).
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> document(Map<String, Object> primary, String include) {
        Map<String, Object> document = map("data", copy(primary));
        if (include == null || include.isEmpty()) {
            return document;
        }
        List<Object> included = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        seen.add(primary.get("type") + "/" + primary.get("id"));
        for (String path : include.split(",")) {
            List<Map<String, Object>> current = new ArrayList<>();
            current.add(primary);
            for (String name : path.trim().split("\\.")) {
                List<Map<String, Object>> next = new ArrayList<>();
                for (Map<String, Object> resource : current) {
                    Map<String, Object> relationship = Json.object(Json.object(resource, "relationships"), name);
                    Object data = relationship == null ? null : relationship.get("data");
                    List<Object> linkages = data instanceof List ? (List<Object>) data
                            : data == null ? list() : list(data);
                    for (Object linkage : linkages) {
                        Map<String, Object> target = resolve(Json.string(linkage, "type"), Json.string(linkage, "id"));
                        if (target == null) {
                            continue;
                        }
                        next.add(target);
                        if (seen.add(target.get("type") + "/" + target.get("id"))) {
                            included.add(target);
                        }
                    }
                }
                current = next;
            }
        }
        document.put("included", included);
        return document;
    }

    /**
     * A copy of the record in JSON:API form (a plain record's fields become its attributes), or
     * null.
     */
    private Map<String, Object> resolve(String type, String id) {
        Map<String, Object> record = type == null || id == null ? null : d.get(type, id);
        if (record == null || BackendData.JSON_API_TYPES.contains(type)) {
            return record;
        }
        record.remove("id");
        return resource(type, id, record, null);
    }

    private Map<String, Object> existing(String type, String id) {
        Map<String, Object> record = id == null ? null : d.table(type).get(id);
        if (record == null) {
            throw new Failure(404, "no " + type + " " + id);
        }
        return record;
    }

    /**
     * The record, when it belongs to the identity; 404 otherwise.
     */
    private Map<String, Object> owned(String identityId, String type, String id) {
        Map<String, Object> record = existing(type, id);
        if (!identityId.equals(d.owners.get(type + "/" + id))) {
            throw new Failure(404, "no " + type + " " + id);
        }
        return record;
    }

    /**
     * The identity id of the live bearer token in the header; 401 otherwise.
     */
    private String identity(RecordedRequest r, String header) {
        String token = credential(r.header(header), "Bearer ");
        String identityId = token == null ? null : d.tokens.get(token);
        if (identityId == null || !d.table("identities").containsKey(identityId)) {
            throw new Failure(401, "unknown or missing token in " + header);
        }
        return identityId;
    }

    private static String hash(RecordedRequest r) {
        String hash = credential(r.header("X-Authorization-Hash"), "Bearer ");
        if (hash == null) {
            throw new Failure(401, "missing X-Authorization-Hash");
        }
        return hash;
    }

    private static String tokenReference(RecordedRequest r) {
        String value = r.header("X-Authorization");
        Matcher matcher = TOKEN_REFERENCE.matcher(value == null ? "" : value.trim());
        if (!matcher.matches()) {
            throw new Failure(401, "missing X-Authorization: Token reference=\"...\"");
        }
        return matcher.group(1);
    }

    /**
     * Upload calls carry either an agent's bearer token or a guest's hash.
     */
    private void uploader(RecordedRequest r) {
        if (r.header("X-Authorization-Token") != null) {
            identity(r, "X-Authorization-Token");
        } else {
            hash(r);
        }
    }

    /**
     * The non-empty value after the scheme, or null.
     */
    private static String credential(String header, String scheme) {
        if (header == null || !header.startsWith(scheme)) {
            return null;
        }
        String value = header.substring(scheme.length()).trim();
        return value.isEmpty() ? null : value;
    }

    private static Map<String, Object> body(RecordedRequest r) {
        Object json;
        try {
            json = Json.parse(r.bodyString());
        } catch (IOException | RuntimeException e) {
            throw new Failure(400, "malformed JSON");
        }
        if (!(json instanceof Map)) {
            throw new Failure(400, "expected a JSON object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> object = (Map<String, Object>) json;
        return object;
    }

    private static Map<String, Object> member(Map<String, Object> object, String name) {
        Map<String, Object> member = Json.object(object, name);
        if (member == null) {
            throw new Failure(422, "missing " + name);
        }
        return member;
    }

    private static Map<String, Object> orEmpty(Map<String, Object> object) {
        return object != null ? object : new LinkedHashMap<>();
    }
}
