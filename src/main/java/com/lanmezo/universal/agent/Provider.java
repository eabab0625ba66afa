/*
 * Maps an included providers resource holding an environment, an app id, a path, a name, a dead
 * party timeout, and chat and transcript switches.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Provider implements JsonApi.Resource {

    @Json(name = "id") String id;
    @Json(name = "type") String type = "providers";

    static class ProviderAttributes {
        @Json(name = "rtcc-env") String rtccEnv;
        @Json(name = "webapp-id") String appId;
        @Json(name = "hap-path") String hapPath;
        @Json(name = "name") String name;
        /**
         * The primitive int and boolean fields read as 0 and false when the payload omits them, so
         * absence can't be told apart from an explicit value.
         */
        @Json(name = "deadparty-timeout") int deadpartyTimeout;
        @Json(name = "chat") boolean chat;
        @Json(name = "chat-transcript") boolean chatTranscript;
        @Json(name = "ocr-transcript") boolean ocrTranscript;
    }

    @Json(name = "attributes") ProviderAttributes attributes;

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public String getId() {
        return id;
    }
}
