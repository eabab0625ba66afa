/*
 * Describes a post-call survey whose URL holds ${...} placeholders. with builds it from usecase
 * metadata, update stores call details as string extras, and uri fills every placeholder from the
 * extras or the device before parsing the result. Call update before uri, or the call-related
 * placeholders resolve to empty strings. The object is Parcelable, and writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package com.lanmezo.universal.internal.model;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.call.CallLayoutHelper;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.util.AppUtils;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.labels.network.NetworkInfoHelper;

@Keep
public class Survey implements Parcelable {

    /**
     * Keys into extras; the extra-backed placeholders, such as DISPLAY_NAME and REFERENCE, read
     * these same keys.
     */
    private static final String EXTRA_REFERENCE = "extra.reference";
    private static final String EXTRA_DISPLAY_NAME = "extra.displayname";
    private static final String EXTRA_AGENT_LOGIN = "extra.agentlogin";
    private static final String EXTRA_NETWORK_TYPE = "extra.networktype";
    private static final String EXTRA_NETWORK_CARRIER = "extra.networkcarrier";
    private static final String EXTRA_CASE_REPORT_ID = "extra.casereportid";
    private static final String EXTRA_USECASE_NAME = "extra.usecasename";

    /**
     * True for an automatic survey built without a title or button, false for a manual one.
     */
    public final boolean immediate;
    public final String title;
    public final String button;
    /**
     * The unresolved URL template; uri substitutes placeholders into a copy and leaves this
     * unchanged.
     */
    public final String raw;

    private final Bundle extras;

    public Survey(String url) {
        this.immediate = true;
        this.title = null;
        this.button = null;
        this.raw = url;
        this.extras = new Bundle();
    }

    public Survey(String title, String button, String url) {
        this.immediate = false;
        this.title = title;
        this.button = button;
        this.raw = url;
        this.extras = new Bundle();
    }

    /**
     * Returns null when meta or its mode is missing. MANUAL gives a titled survey with a button,
     * and AUTO gives an immediate one with only the URL.
     */
    public static Survey with(Usecase.Survey meta) {
        if(meta == null) return null;
        Usecase.Survey.Mode mode = meta.getMode();
        if(mode == null) return null;

        switch (mode) {
            case MANUAL:
                return new Survey(meta.getTitle(), meta.getButton(), meta.getUrl());
            case AUTO:
                return new Survey(meta.getUrl());
            default:
                return null;
        }
    }

    public String getExtra(String key) {
        return extras.getString(key);
    }

    /**
     * Only checks that a template exists, not that it parses to a usable URI.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(raw);
    }

    public void putExtra(String key, String value) {
        extras.putString(key, value);
    }

    @Override
    public String toString() {
        return "Survey{" +
                "immediate=" + immediate +
                ", title='" + title + '\'' +
                ", button='" + button + '\'' +
                ", raw='" + raw + '\'' +
                ", extras=" + extras.toString() +
                '}';
    }

    /**
     * Overwrites earlier values for the same keys. The display name and case id are stored only
     * when non-null, and the agent login only for an internal user with a known agent, so missing
     * values later resolve to empty strings in uri.
     */
    public void update(Context context, CallContext callContext) {
        putExtra(EXTRA_REFERENCE, callContext.getCode());

        User user = Rtcc.instance().user();
        if(user != null) {
            String displayName = user.getDisplayName();
            if(displayName != null) {
                putExtra(EXTRA_DISPLAY_NAME, displayName);
            }

            if(user instanceof User.InternalUser) {
                Agent agent = Universal.getAgentManager().getAgent();
                if(agent != null) {
                    putExtra(EXTRA_AGENT_LOGIN, agent.getLogin());
                }
            }
        }

        putExtra(EXTRA_NETWORK_TYPE, CallLayoutHelper.getNetworkType(context).name());
        putExtra(EXTRA_NETWORK_CARRIER, NetworkInfoHelper.getCarrier(context));

        putExtra(EXTRA_USECASE_NAME, callContext.usecase.getName());

        String caseReportId = callContext.getRoomName();
        if(caseReportId != null) {
            putExtra(EXTRA_CASE_REPORT_ID, caseReportId);
        }
    }

    public Uri uri(Context context) {
        if(raw == null) return null;

        String template = raw;
        // Each placeholder replaces all of its literal occurrences with its URI-encoded value, so
        // "a b" becomes "a%20b", and a null value becomes an empty string. Every placeholder is
        // resolved, even if the template lacks it.
        for(Placeholder placeholder : Placeholder.values()) {
            template = template.replace(placeholder.template, notNull(Uri.encode(placeholder.resolve(context, this))));
        }

        // Drop any placeholder left unresolved
        template = template.replaceAll("\\$\\{.*?\\}", "");
        // Unknown placeholders were removed non-greedily, so "?a=${x}&b=${y}" becomes "?a=&b="
        // rather than losing the text between them.
        return Uri.parse(template);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the same order the Parcel constructor reads them; changing one
        // side without the other corrupts restored surveys.
        dest.writeByte(this.immediate ? (byte) 1 : (byte) 0);
        dest.writeString(this.title);
        dest.writeString(this.button);
        dest.writeString(this.raw);
        dest.writeBundle(this.extras);
    }

    protected Survey(Parcel in) {
        this.immediate = in.readByte() != 0;
        this.title = in.readString();
        this.button = in.readString();
        this.raw = in.readString();
        // Survey's class loader is passed for unparcelling the bundle, whose values are only
        // strings put by putExtra.
        this.extras = in.readBundle(Survey.class.getClassLoader());
    }

    public static final Creator<Survey> CREATOR = new Creator<Survey>() {
        @Override
        public Survey createFromParcel(Parcel source) {
            return new Survey(source);
        }

        @Override
        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };

    /**
     * Keeps String.replace from receiving null, which it does not accept.
     */
    private static String notNull(String value) {
        return (value == null) ? "" : value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each constant pairs a literal ${name} token with a resolver. Device-based tokens are
     * computed from the context on every uri call, and the rest read extras set by update.
     */
    private enum Placeholder {
        OS_TYPE("${os_type}") {
            @Override
            public String resolve(Context context, Survey survey) {
                return "android";
            }
        },
        OS_VERSION("${os_version}") {
            @Override
            public String resolve(Context context, Survey survey) {
                // Gives the numeric API level, such as "33", not the release name.
                return String.valueOf(Build.VERSION.SDK_INT);
            }
        },
        COUNTRY_CODE("${country_code}") {
            @Override
            public String resolve(Context context, Survey survey) {
                return AppUtils.getLocale(context).getCountry();
            }
        },
        LANGUAGE_CODE("${language_code}") {

            @Override
            public String resolve(Context context, Survey survey) {
                return AppUtils.getLocale(context).getLanguage();
            }
        },
        DEVICE_TYPE("${device_type}") {

            @Override
            public String resolve(Context context, Survey survey) {
                return CallLayoutHelper.getDeviceType(context);
            }
        },
        DEVICE_NAME("${device_name}") {

            @Override
            public String resolve(Context context, Survey survey) {
                return AppUtils.getDeviceName(context);
            }
        },
        APP_VERSION("${app_version}") {

            @Override
            public String resolve(Context context, Survey survey) {
                return AppInfo.getAppVersion(context);
            }
        },
        DISPLAY_NAME("${display_name}") {

            @Override
            public String resolve(Context context, Survey survey) {
                return survey.getExtra(EXTRA_DISPLAY_NAME);
            }
        },
        REFERENCE("${reference}") {

            @Override
            public String resolve(Context context, Survey survey) {
                return survey.getExtra(EXTRA_REFERENCE);
            }
        },
        NETWORK_TYPE("${network_type}") {

            @Override
            public String resolve(Context context, Survey survey) {
                return survey.getExtra(EXTRA_NETWORK_TYPE);
            }
        },
        NETWORK_CARRIER("${network_carrier}") {

            @Override
            public String resolve(Context context, Survey survey) {
                return survey.getExtra(EXTRA_NETWORK_CARRIER);
            }
        },
        /**
         * The token is ${login}; its extra is set only for internal users.
         */
        AGENT_LOGIN("${login}") {

            @Override
            public String resolve(Context context, Survey survey) {
                return survey.getExtra(EXTRA_AGENT_LOGIN);
            }
        },
        CASE_REPORT_ID("${case_id}") {

            @Override
            public String resolve(Context context, Survey survey) {
                return survey.getExtra(EXTRA_CASE_REPORT_ID);
            }
        },
        USECASE_NAME("${usecase_name}") {

            @Override
            public String resolve(Context context, Survey survey) {
                return survey.getExtra(EXTRA_USECASE_NAME);
            }
        };

        private final String template;

        public abstract String resolve(Context context, Survey survey);

        Placeholder(String s) {
            this.template = s;
        }
    }
}
