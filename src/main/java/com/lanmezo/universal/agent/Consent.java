/*
 * Holds a consent resource as Moshi maps it from JSON:API, with its id and type at the top level
 * and the texts to show in a nested attributes holder. Each text getter reads one field of that
 * holder. The getters never fall back on defaults of their own, so a text missing from the JSON
 * comes back as null.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

/**
 * Consent text the agent has to accept ("agent-consents"), resolved from the identity's consent
 * relationship.
 */
public class Consent implements JsonApi.Resource {

    static class ConsentAttributes {
        @Json(name = "version") String version;
        @Json(name = "language") String language;
        @Json(name = "copyright") String copyright;
        @Json(name = "title") String title;
        @Json(name = "description") String description;
        @Json(name = "link-label") String linkLabel;
        @Json(name = "link-url") String linkUrl;
        @Json(name = "positive-button") String positiveButton;
        @Json(name = "negative-button") String negativeButton;
    }

    @Json(name = "id") String id;
    /**
     * Defaults to the resource type and is kept unless the JSON supplies another value.
     */
    @Json(name = "type") String type = "agent-consents";
    /**
     * Created up front so that the text getters don't throw when the attributes key is absent from
     * the JSON.
     */
    @Json(name = "attributes") ConsentAttributes attributes = new ConsentAttributes();

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getVersion() {
        return attributes.version;
    }

    public String getLanguage() {
        return attributes.language;
    }

    public String getCopyright() {
        return attributes.copyright;
    }

    public String getTitle() {
        return attributes.title;
    }

    public String getDescription() {
        return attributes.description;
    }

    public String getLinkLabel() {
        return attributes.linkLabel;
    }

    public String getLinkUrl() {
        return attributes.linkUrl;
    }

    public String getPositiveButton() {
        return attributes.positiveButton;
    }

    public String getNegativeButton() {
        return attributes.negativeButton;
    }
}
