/*
 * Builds plain-text diagnostic reports and packages them as an email intent, which can also be
 * posted behind a notification. dump and crash join fixed-order sections, each starting "\n\n#
 * NAME\n" and followed by "key=value" lines: app and SDK versions, feature flags, messaging ids,
 * system features, display and device. crash puts the stack trace and thread details first. report
 * wraps the text in an ACTION_SEND_MULTIPLE intent and attaches the log and media files through a
 * FileProvider. notifyDump and notifyCrash post that intent as the tap action of a high-priority
 * notification.
 */
package com.lanmezo.extras.debug;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lanmezo.universal.R;
import com.lanmezo.universal.util.UniversalFeature;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.camera.AppInfo;

@Keep
public class Reporter {


    /**
     * The four overloads each write one "attr=value\n" line and are chosen by the static type of
     * value; for example, append(b, "width", 1080) writes "width=1080". A null String value is
     * written as "null".
     */
    private static StringBuilder append(StringBuilder builder, String attr, int value) {
        builder.append(attr);
        builder.append("=");
        builder.append(value);
        builder.append("\n");
        return builder;
    }

    private static StringBuilder append(StringBuilder builder, String attr, long value) {
        builder.append(attr);
        builder.append("=");
        builder.append(value);
        builder.append("\n");
        return builder;
    }

    private static StringBuilder append(StringBuilder builder, String attr, float value) {
        builder.append(attr);
        builder.append("=");
        builder.append(value);
        builder.append("\n");
        return builder;
    }

    private static StringBuilder append(StringBuilder builder, String attr, String value) {
        builder.append(attr);
        builder.append("=");
        builder.append(value);
        builder.append("\n");
        return builder;
    }

    /**
     * Runs before every report notification; creating a channel whose id already exists adds no
     * second channel.
     */
    private static void buildNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String id = context.getString(StringResources.universal_extras_debug_report_notification_channel_id);
            CharSequence name = context.getText(StringResources.universal_extras_debug_report_notification_channel_name);
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Builds and returns the intent without starting it; the first line is the current
     * Date.toString(), and the sections follow in the order listed.
     */
    public static Intent dump(Context context) {
        String reportContent = new Date().toString()
                + appInfoToString(context)
                + mediaSdkInfoToString(context)
                + sdkInfoToString(context)
                + sdkModules(context)
                + fcmInfo(context)
                + systemFeatures(context)
                + displayInfo(context)
                + device();

        return report(context, subject(context, "Report"), reportContent);
    }

    private static String appInfoToString(Context context) {
        StringBuilder b = new StringBuilder();
        b.append("\n\n# APPLICATION\n");
        DebugInfo info = DebugInfo.create(context);
        DebugInfo.AppInfo appInfo = info.appInfo;
        append(b, "packageName", appInfo.packageName);
        append(b, "buildType", appInfo.buildType);
        append(b, "flavor", appInfo.flavor);
        append(b, "versionName", appInfo.versionName);
        append(b, "versionCode", appInfo.versionCode);
        append(b, "date", appInfo.buildDate);
        append(b, "git", appInfo.gitSha);
        append(b, "installer", appInfo.installerPackage);
        append(b, "appStandbyBucket", appInfo.appStandbyBucket);
        return b.toString();
    }

    private static String sdkInfoToString(Context context) {
        StringBuilder b = new StringBuilder();
        b.append("\n\n# RTCC\n");
        DebugInfo info = DebugInfo.create(context);
        DebugInfo.SdkVersionInfo sdkVersionInfo = info.sdkVersion;
        // The status comes live from the SDK instance, while the version fields come from
        // DebugInfo.
        append(b, "status", Rtcc.instance().status().name());
        append(b, "version", sdkVersionInfo.versionName);
        append(b, "mucl", sdkVersionInfo.versionCode);
        append(b, "date", sdkVersionInfo.buildDate);
        append(b, "git", sdkVersionInfo.gitSha);
        return b.toString();
    }

    private static String mediaSdkInfoToString(Context context) {
        StringBuilder b = new StringBuilder();
        b.append("\n\n# UNIVERSAL\n");
        DebugInfo info = DebugInfo.create(context);
        DebugInfo.UniversalVersionInfo universalVersionInfo = info.universalVersion;
        // The scenario manager's current status is read at report time, next to the static build
        // fields.
        append(b, "status", com.lanmezo.universal.Universal.getScenarioManager().getStatus().name());
        append(b, "versionName", universalVersionInfo.versionName);
        append(b, "versionCode", universalVersionInfo.versionCode);
        append(b, "date", universalVersionInfo.buildDate);
        append(b, "git", universalVersionInfo.gitSha);
        return b.toString();
    }

    private static String sdkModules(Context context) {
        StringBuilder b = new StringBuilder();
        b.append("\n\n# FEATURES\n");
        append(b, "enabled", findSdkModules(context, true));
        append(b, "disabled", findSdkModules(context, false));
        return b.toString();
    }

    /**
     * Collects the flag name of every UniversalFeature whose isEnabled result equals the enabled
     * argument and joins them with ", ". For example, with A and B enabled and C disabled, true
     * gives "A, B" and false gives "C". When nothing matches, the result is empty, giving a line
     * such as "disabled=".
     */
    private static String findSdkModules(Context context, boolean enabled) {
        StringBuilder b = new StringBuilder();
        List<String> list = new ArrayList<>();
        for (UniversalFeature module : UniversalFeature.values()) {
            if (module.isEnabled(context) == enabled) {
                list.add(module.getFlagName());
            }
        }
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                b.append(", ");
            }
            b.append(list.get(i));
        }
        return b.toString();
    }

    private static String fcmInfo(Context context) {
        StringBuilder b = new StringBuilder();
        b.append("\n\n# FCM\n");
        append(b, "senderId", com.lanmezo.universal.Universal.getFcmManager().getSenderId());
        append(b, "token", com.lanmezo.universal.Universal.getFcmManager().getToken());
        return b.toString();
    }

    private static String systemFeatures(Context context) {
        StringBuilder b = new StringBuilder();
        b.append("\n\n# SYSTEM FEATURES\n");
        // Catching Throwable keeps a failing package manager query from aborting the whole report;
        // the error message, or "null" if it has none, replaces the list.
        try {
            PackageManager packageManager = context.getPackageManager();
            for (FeatureInfo featureInfo : packageManager.getSystemAvailableFeatures()) {
                b.append(featureInfo.name);
                b.append("\n");
            }
        } catch (Throwable e) {
            b.append(e.getMessage());
        }
        return b.toString();
    }

    private static String device() {
        StringBuilder b = new StringBuilder();
        b.append("\n\n# DEVICE\n");
        append(b, "model", Build.MODEL);
        append(b, "manufacturer", Build.MANUFACTURER);
        append(b, "brand", Build.BRAND);
        append(b, "product", Build.PRODUCT);
        append(b, "sdk_int", Build.VERSION.SDK_INT);
        append(b, "release", Build.VERSION.RELEASE);
        return b.toString();
    }

    private static String displayInfo(Context context) {
        StringBuilder b = new StringBuilder();
        b.append("\n\n# DISPLAY\n");
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Display.getName exists only from API 17, so both id and name are written only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            append(b, "id", display.getDisplayId());
            append(b, "name", display.getName());
        }
        Point point = new Point();
        // getSize gives the area available to the app. From API 17, getRealMetrics gives the full
        // physical display, so width and height may differ from widthPixels and heightPixels.
        display.getSize(point);
        append(b, "width", point.x);
        append(b, "height", point.y);
        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(metrics);
        } else {
            display.getMetrics(metrics);
        }
        append(b, "density", metrics.density);
        append(b, "densityDpi", metrics.densityDpi);
        append(b, "scaledDensity", metrics.scaledDensity);
        append(b, "widthPixels", metrics.widthPixels);
        append(b, "heightPixels", metrics.heightPixels);
        append(b, "xdpi", metrics.xdpi);
        append(b, "ydpi", metrics.ydpi);
        append(b, "rotation", display.getRotation());
        append(b, "refreshRate", display.getRefreshRate());
        return b.toString();
    }

    /**
     * printStackTrace also prints the cause chain, so nested exceptions appear in full.
     */
    private static String stackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        return "\n\n # STACKTRACE:\n" + writer.toString();
    }

    /**
     * A null thread produces a note instead of thread fields; the group name is written only when
     * the thread still has a group.
     */
    private static String thread(Thread t) {
        StringBuilder b = new StringBuilder();
        b.append("\n\n# THREAD\n");
        if (t != null) {
            append(b, "id", t.getId());
            append(b, "name", t.getName());
            append(b, "priority", t.getPriority());
            if (t.getThreadGroup() != null) {
                append(b, "groupname", t.getThreadGroup().getName());
            }
        } else {
            b.append("No broken thread, this might be a silent exception.\n");
        }
        return b.toString();
    }

    /**
     * For example, app name "Foo", label "Crash" and versionName "1.2" give "Foo ~ Crash ~ 1.2".
     */
    private static String subject(Context context, String label) {
        return String.format("%s ~ %s ~ %s",
                AppInfo.getAppName(context),
                label,
                DebugInfo.create(context).appInfo.versionName);
    }

    /**
     * Same sections as dump, but with the stack trace and thread details placed right after the
     * date.
     */
    private static Intent crash(Context context, Thread thread, Throwable e) {

        String reportContent = new Date().toString()
                + stackTrace(e)
                + thread(thread)
                + appInfoToString(context)
                + mediaSdkInfoToString(context)
                + sdkInfoToString(context)
                + sdkModules(context)
                + fcmInfo(context)
                + systemFeatures(context)
                + displayInfo(context)
                + device();

        return report(context, subject(context, "Crash"), reportContent);
    }

    /**
     * The authority must match a FileProvider the app declares; otherwise getUriForFile throws
     * IllegalArgumentException.
     */
    private static String getFileProviderAuthority(Context context){
        return context.getPackageName() + ".universaldebugprovider";
    }

    private static Intent report(Context context, String subject, String reportContent) {
        // A file that is null or does not exist is skipped, so the attachment list may be empty.
        File logcatFile = LogcatRecorder.prepareLogFile(context);
        File mediaFile = MediaStatsDumper.latestMediaFile(context);
        final String fileProviderAuthority = getFileProviderAuthority(context);
        ArrayList<Uri> attachments = new ArrayList<>();
        if (logcatFile != null && logcatFile.exists()) {
            Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, logcatFile);
            attachments.add(uri);
        }
        if (mediaFile != null && mediaFile.exists()) {
            Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, mediaFile);
            attachments.add(uri);
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The message/rfc822 type limits matching activities to apps that handle email.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(StringResources.universal_extras_debug_email)});
        intent.putExtra(Intent.EXTRA_TEXT, reportContent);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // setFlags replaces all existing flags. NEW_TASK allows the intent to be started from a
        // non-activity context, and the grant flags apply when it is launched.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        // Also grants read and write access on every attachment URI to each app that can handle
        // the intent, so access does not depend on how the intent is later launched.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            for (Uri attachment : attachments) {
                context.grantUriPermission(packageName, attachment, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        return intent;
    }

    private static void notify(Context context, Intent intent, CharSequence title, CharSequence content) {
        buildNotificationChannel(context);
        NotificationCompat.Builder n = new NotificationCompat.Builder(context, context.getString(StringResources.universal_extras_debug_report_notification_channel_id));
        n.setDefaults(Color.WHITE);
        n.setPriority(Notification.PRIORITY_MAX);
        n.setCategory("status");
        n.setWhen(System.currentTimeMillis());
        n.setTicker(title);
        n.setContentTitle(title);
        n.setContentText(content);
        // Using the current time as the request code, truncated to int, makes successive calls
        // produce separate PendingIntents. Otherwise, with flags 0, a matching earlier one would
        // be returned still holding the old report's extras.
        n.setContentIntent(PendingIntent.getActivity(
                context.getApplicationContext(),
                (int) System.currentTimeMillis(),
                intent,
                0));
        n.setColor(ContextCompat.getColor(context, R.color.universal_colorNotification));
        n.setLargeIcon(NotificationHelper.getIcon(context));
        n.setSmallIcon(DrawableResources.universal_extras_debug_ic_inbox_24dp);
        // The notification stays after being tapped and must be dismissed by hand.
        n.setAutoCancel(false);
        n.setLocalOnly(true);
        Notification notification = n.build();
        // A new random UUID is passed for every call, so a new report never passes the same value
        // as an earlier one.
        NotificationHelper.notify(
                context,
                notification,
                R.id.universal_extras_debug_report_notification_id,
                UUID.randomUUID().toString());
    }

    /**
     * Builds a full dump and posts it behind the dump title and text.
     */
    static void notifyDump(Context context) {
        Intent intent = dump(context);
        notify(context,
                intent,
                context.getText(StringResources.universal_extras_debug_notification_dump_title),
                context.getText(StringResources.universal_extras_debug_notification_dump_text));
    }

    /**
     * Builds the crash report and posts it; the crash title resource is formatted with the app
     * name.
     */
    static void notifyCrash(Context context, Thread thread, Throwable ex) {
        Intent intent = crash(context, thread, ex);
        notify(context,
                intent,
                context.getString(
                        StringResources.universal_extras_debug_notification_crash_title, AppInfo.getAppName(context)),
                context.getText(
                        StringResources.universal_extras_debug_notification_crash_text));
    }
}
