package com.lanmezo.universal.agent;

import android.text.TextUtils;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

/**
 * The agent's current pincode with its local state (deleted, resent). Kept as JSON by
 * SessionStorage and posted on the bus on each change.
 */
public class Code {
    @Json(name = "value") String value;
    @Json(name = "media") String media;
    @Json(name = "recipient") String recipient;
    @Json(name = "reference") String reference;
    @Json(name = "url") String url;
    @Json(name = "mpi") String mpi;
    @Json(name = "usecase-id") String usecaseId;
    /**
     * From the case-report relationship, replaced by a newer id carried by a guest-ready push.
     */
    @Json(name = "case-report-id") String caseReportId;
    @Json(name = "deleted") boolean deleted;
    @Json(name = "resent") boolean resent;

    Code(Pincode pincode) {
        this.value = pincode.id;
        final Pincode.PincodeAttributes attributes = pincode.attributes;
        if (attributes != null) {
            this.media = attributes.media;
            this.recipient = attributes.recipient;
            this.reference = attributes.reference;
            this.url = attributes.url;
            this.mpi = attributes.mpi;
        }
        final Pincode.PincodeRelationships relationships = pincode.relationships;
        if (relationships != null) {
            final JsonApi.Linkage usecase = JsonApi.Document.dataOrNull(relationships.usecase);
            final JsonApi.Linkage caseReport = JsonApi.Document.dataOrNull(relationships.caseReport);
            this.usecaseId = usecase != null ? usecase.getId() : null;
            this.caseReportId = caseReport != null ? caseReport.getId() : null;
        }
    }

    /**
     * Same code value for the same usecase; null never matches.
     */
    public boolean matches(Code other) {
        return other != null && TextUtils.equals(value, other.value) && TextUtils.equals(usecaseId, other.usecaseId);
    }

    /**
     * Carries the local state over from the code this one replaces. The case report id is taken
     * only when this code has none.
     */
    void copyStateFrom(Code other) {
        deleted = other.deleted;
        resent = other.resent;
        if (TextUtils.isEmpty(caseReportId)) {
            caseReportId = other.caseReportId;
        }
    }

    public String getValue() {
        return value;
    }

    public String getMedia() {
        return media;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getReference() {
        return reference;
    }

    public String getUrl() {
        return url;
    }

    public String getMpi() {
        return mpi;
    }

    public String getUsecaseId() {
        return usecaseId;
    }

    public String getCaseReportId() {
        return caseReportId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isResent() {
        return resent;
    }

    @Override
    public String toString() {
        return "Code{" +
                "value='" + value + '\'' +
                ", usecaseId='" + usecaseId + '\'' +
                ", deleted=" + deleted +
                ", resent=" + resent +
                '}';
    }
}
