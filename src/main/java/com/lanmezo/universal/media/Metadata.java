/*
 * Describes one saved picture and is stored as JSON through JsonMapper under the @Json names.
 * create and createNamed first bump a per-call counter of saved pictures kept in the call's
 * parameter extras. They then capture the current time, the call's active duration, a reference,
 * the origin and position, a file name expanded from the usecase's save template, and the storage
 * and extension choices. The template's ${key} placeholders are filled from the call, the context
 * and the clock. The non-final fields are filled from JSON or through setNumber and setCloudGroup
 * after creation.
 */
package com.lanmezo.universal.media;

import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.m.CallContext;
import com.lanmezo.universal.m.JsonMapper;
import com.lanmezo.universal.util.RegexReplacer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.squareup.moshi.Json;
import net.midanex.sdk.Call;

public class Metadata {
    /**
     * Matches ${key} where the key is made only of lowercase letters and underscores; ${case_id}
     * captures case_id, while ${Date} or ${time-code} do not match this pattern.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([a-z_]+)\\}");
    @Json(name = "number") int number;
    @Json(name = "usecaseId") final int usecaseId;
    @Json(name = "timestamp") final long timestamp;
    @Json(name = "timecode") final long timecode;
    @Json(name = "reference") final String reference;
    @Json(name = "caseReportId") final String caseReportId;
    @Json(name = "origin") final Origin origin;
    @Json(name = "lat") final double lat;
    @Json(name = "lng") final double lng;
    @Json(name = "pathName") final String pathName;
    @Json(name = "environment") String environment;
    @Json(name = "cloudGroup") String cloudGroup;
    @Json(name = "localGroup") String localGroup;
    @Json(name = "storage") private final Storage storage;
    @Json(name = "extension") private final Extension extension;
    @Json(name = "filename") String filename;

    public enum Storage {
        @Json(name = "CLOUD") CLOUD,
        @Json(name = "LOCAL") LOCAL;
        static Storage DEFAULT = LOCAL;
    }

    public enum Extension {
        @Json(name = "PNG") PNG,
        @Json(name = "JPG") JPG;
        static Extension DEFAULT = PNG;
    }

    public enum Origin {
        @Json(name = "UNKNOWN") UNKNOWN,
        @Json(name = "CAMERA") CAMERA,
        @Json(name = "PHOTO") PHOTO,
        @Json(name = "VIDEO") VIDEO,
        @Json(name = "PICTURE") PICTURE,
        @Json(name = "URL") URL,
        @Json(name = "UHD") UHD
    }

    /**
     * Used by create; environment, localGroup and filename stay null.
     */
    private Metadata(int usecaseId, long timestamp, long timecode,
                     String reference, String caseReportId, Origin origin, double lat, double lng, String pathName,
                     Storage storage, Extension extension) {
        this.usecaseId = usecaseId;
        this.timestamp = timestamp;
        this.timecode = timecode;
        this.reference = reference;
        this.caseReportId = caseReportId;
        this.origin = origin;
        this.lat = lat;
        this.lng = lng;
        this.pathName = pathName;
        this.storage = storage;
        this.extension = extension;
    }

    /**
     * Used by createNamed; cloudGroup and number stay at their defaults until set.
     */
    private Metadata(int usecaseId, String filename, long timestamp, long timecode,
                     String reference, String caseReportId, Origin origin, double lat, double lng, String pathName,
                     String environment, String localGroup, Storage storage, Extension extension) {
        this.usecaseId = usecaseId;
        this.timestamp = timestamp;
        this.timecode = timecode;
        this.reference = reference;
        this.caseReportId = caseReportId;
        this.origin = origin;
        this.lat = lat;
        this.lng = lng;
        this.environment = environment;
        this.localGroup = localGroup;
        this.pathName = pathName;
        this.storage = storage;
        this.extension = extension;
        this.filename = filename;
    }

    public static Metadata create(Call call, CallContext context,
                                  String caseReportId, Origin origin,
                                  Usecase usecase,
                                  Usecase.SavePicture save, double lat, double lng) {
        // The counter is bumped before formatFilename runs, so a ${number} placeholder sees the
        // new count: the first picture of a call gets 1, not 0.
        incrementSavedPictureCount(call);
        // The reference here is the params guest link, whereas createNamed stores the params token
        // in the same field.
        return new Metadata(usecase.getIdAsInt(),
                System.currentTimeMillis(), call.getActiveDuration(),
                context.params.getGuestLink(), caseReportId, origin,
                lat, lng, formatFilename(save, call, context, origin),
                storageOf(save), extensionOf(save));
    }

    public static Metadata createNamed(Call call, String filename,
                                       CallContext context,
                                       String caseReportId, Origin origin,
                                       Usecase usecase, Usecase.SavePicture save,
                                       String environment, String localGroup, double lat, double lng) {
        incrementSavedPictureCount(call);
        // The extension is fixed to JPG whatever the save type says, while storage still follows
        // the save media.
        return new Metadata(usecase.getIdAsInt(), filename,
                System.currentTimeMillis(), call.getActiveDuration(),
                context.params.getToken(), caseReportId, origin,
                lat, lng, formatFilename(save, call, context, origin),
                environment, localGroup,
                storageOf(save), Metadata.Extension.JPG);
    }

    /**
     * Returns null when the JSON cannot be parsed, because JsonMapper.fromJson catches the error.
     */
    static Metadata fromJson(String json) {
    	return JsonMapper.fromJson(Metadata.class, json);
    }

    // Resolves the ${...} placeholders of a file name template
    private static RegexReplacer.Replacer createPlaceholderResolver(final Call call,
                                                                    final CallContext context,
                                                                    final Origin origin) {
        return new RegexReplacer.Replacer() {
            @Override public String replacement(Matcher matcher) {
                String key = matcher.group(1);
                switch (key) {
                    case "date":
                        // A new formatter is built for each match, and each placeholder reads the
                        // clock on its own.
                        return new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                .format(new Date());
                    case "time":
                        // The quoted h is literal text, so a time of 9:05:30 becomes 09h05:30.
                        return new SimpleDateFormat("HH'h'mm:ss", Locale.US)
                                .format(new Date());
                    case "timestamp":
                        return String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                    case "time_code":
                        // The active duration is given in whole seconds, zero-padded to six
                        // digits: 83500 ms becomes 000083.
                        return String.format(Locale.ROOT, "%06d",
                                TimeUnit.MILLISECONDS.toSeconds(call.getActiveDuration()));
                    case "number":
                        return String.valueOf(getSavedPictureCount(call));
                    case "reference":
                        return context.getCode();
                    case "case_id":
                        return context.getRoomName();
                    case "usecase_name":
                        return context.usecase.getName();
                    // Only a host with a logged-in agent yields a login; every other case returns
                    // null, the same as an unknown key.
                    case "agent_login":
                        if (context.getParams().getRole() == CallContext.Role.HOST) {
                            final Agent agent = Universal.getAgentManager().getAgent();
                            if (agent != null) {
                                return agent.getLogin();
                            }
                        }
                        return null;
                    case "type":
                        // UNKNOWN, UHD, CAMERA and VIDEO count as video captures, while PHOTO, URL
                        // and PICTURE count as shared content.
                        switch (origin) {
                            case UNKNOWN:
                            case UHD:
                            case CAMERA:
                            case VIDEO:
                                return "video";
                            case PHOTO:
                            case URL:
                            case PICTURE:
                                return "share";
                            default:
                                return null;
                        }
                    default:
                        break;
                }
                return null;
            }
        };
    }

    private static void incrementSavedPictureCount(Call call) {
        // The count lives in the call's extras under saved_picture_count, so it is kept per call
        // and reads as 0 when the key is absent.
        int count = getSavedPictureCount(call);
        call.getParameters().getExtras().putInt("saved_picture_count", count+1);
    }

    private static int getSavedPictureCount(Call call) {
        return call.getParameters().getExtras().getInt("saved_picture_count", 0);
    }

    public String getCloudGroup() {
        return cloudGroup;
    }

    public String getEnvironment() {
        return environment;
    }

    public Extension getExtension() {
        // Falls back to PNG when the field is null, such as after reading JSON without an
        // extension.
        if (extension == null)
            return Extension.DEFAULT;
        else
            return extension;
    }

    private static Extension extensionOf(final Usecase.SavePicture save) {
        // A null type, or any type other than JPG or PNG, maps to PNG.
        Usecase.SavePicture.Type type = save.getType();
        if (type != null) {
            switch (type) {
                case JPG:
                    return Extension.JPG;
                case PNG:
                    return Extension.PNG;
            }
        }
        return Extension.DEFAULT;
    }

    public String getFilename() {
        return filename;
    }

    private static String formatFilename(final Usecase.SavePicture save, final Call call,
                                         final CallContext context, Origin origin) {
        // A null or empty template means no file name, so pathName is null.
        if (TextUtils.isEmpty(save.name))
            return null;
        return RegexReplacer
                .replaceAll(save.name, PLACEHOLDER_PATTERN, createPlaceholderResolver(call, context, origin));
    }

    public String getLocalGroup() {
        return localGroup;
    }

    public int getNumber() {
        return number;
    }

    public Origin getOrigin() {
        return origin;
    }

    public String getReference() {
        return reference;
    }

    public void setCloudGroup(String cloudGroup) {
        this.cloudGroup = cloudGroup;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public Storage getStorage() {
        // Falls back to LOCAL when no storage is set.
        if (storage == null)
            return Storage.DEFAULT;
        else
            return storage;
    }

    private static Storage storageOf(final Usecase.SavePicture save) {
        // Media values other than CLOUD and LOCAL map to LOCAL through Storage.DEFAULT.
        switch (save.getMedia()) {
            case CLOUD:
                return Storage.CLOUD;
            case LOCAL:
                return Storage.LOCAL;
            default:
                return Storage.DEFAULT;
        }
    }

    String toJson() {
        return JsonMapper.toJson(Metadata.class, this);
    }

    public int getUsecaseId() {
        return usecaseId;
    }
}
