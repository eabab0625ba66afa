/*
 * Names the backend environments. Each has a default base URL that can be replaced at runtime, and
 * with() maps a URL to an environment by pattern.
 */
package com.lanmezo.universal.api;

import android.text.TextUtils;

import androidx.annotation.Keep;

import java.util.regex.Pattern;

@Keep
public enum Environment {
    PROD("prod", "https://api.vendor.example/api/"),
    PPR("ppr", "https://api-ppr.vendor.example/api/"),
    QUALIF("qualif", "https://api-qualif.vendor.example/api/"),
    ;

    /**
     * Regex compiled from value on first use in with(), then reused.
     */
    private String baseUrl;
    private String overrideBaseUrl;
    private Pattern pattern;
    private final String value;

    Environment(String value, String baseUrl) {
        this.value = value;
        this.baseUrl = baseUrl;
    }

    /**
     * Null or empty text gives PROD. Otherwise each constant's value is tried as a regex in
     * declaration order, and the first one found anywhere in the text wins. For example, text
     * containing "qualif" gives QUALIF, and text matching no value gives PROD.
     */
    public static Environment with(final String baseUrl) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            return PROD;
        }
        for (Environment item : values()) {
            if (item.pattern == null) {
                item.pattern = Pattern.compile(item.value);
            }
            if (item.pattern.matcher(baseUrl).find()) {
                return item;
            }
        }
        return PROD;
    }

    /**
     * A non-empty override wins. Because the override is stored on the enum constant, it applies
     * process-wide, and setting null or "" restores the default.
     */
    public final String baseUrl() {
        return !TextUtils.isEmpty(overrideBaseUrl)
                ? overrideBaseUrl
                : baseUrl;
    }

    /**
     * Already cached services keep the URL they were built with; see ApiProvider.create.
     */
    public void overrideBaseUrl(String baseUrl) {
        this.overrideBaseUrl = baseUrl;
    }
}
