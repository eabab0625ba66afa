package net.midanex.sdk.camera;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;

import net.midanex.sdk.BuildConfig;

/**
 * Static helpers about the running application, its package and the platform version. The
 * version helpers read the package of the given context, not the SDK; only
 * {@link #getVersionCode()} describes the SDK itself.
 */
public final class AppInfo {

    /**
     * Application meta-data key holding the API key handed to the engine with the OSS data.
     */
    public static final String META_DATA_API_KEY = "net.midanex.sdk.API_KEY";

    private static final int SMALLEST_TABLET_WIDTH_DP = 600;

    private AppInfo() {
    }

    /**
     * The whole stack trace, causes included, as one string, as {@link Log#getStackTraceString}
     * gives it.
     */
    public static String stackTraceOf(Throwable t) {
        return Log.getStackTraceString(t);
    }

    /**
     * Throws a NullPointerException naming the parameter when the value is null.
     *
     * @return the value, never null
     */
    public static <T> T checkNotNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException("[" + name + "] must not be null");
        }
        return value;
    }

    /**
     * Closes the given object, ignoring a null reference and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Nothing can be done with a failed close.
        }
    }

    /**
     * Upper-cases the first letter, for example "samsung" gives "Samsung". Null and empty input
     * are returned as given.
     */
    public static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        return s.substring(0, 1).toUpperCase(Locale.US) + s.substring(1);
    }

    /**
     * The version code of the SDK.
     */
    public static int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    /**
     * "Android" followed by the release name of the platform, for example "Android 11".
     */
    public static String getOsVersion(Context context) {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * The value of the {@link #META_DATA_API_KEY} application meta-data, or null when the
     * manifest does not declare it.
     */
    public static String getApiKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null ? metaData.getString(META_DATA_API_KEY) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The application label as shown in the launcher.
     */
    public static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * Same as {@link #getAppName(Context)}.
     */
    public static String getName(Context context) {
        return getAppName(context);
    }

    /**
     * The application label when a context is given, otherwise the device model with its
     * manufacturer, for example "Google Pixel 4".
     */
    public static String getDefaultName(Context context) {
        if (context != null) {
            return getAppName(context);
        }
        if (Build.MODEL.toLowerCase(Locale.US).startsWith(Build.MANUFACTURER.toLowerCase(Locale.US))) {
            return capitalize(Build.MODEL);
        }
        return capitalize(Build.MANUFACTURER) + " " + Build.MODEL;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The versionName of the application package, or null when it cannot be read.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null ? info.versionName : null;
    }

    /**
     * The versionCode of the application package, or 0 when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /**
     * Same as {@link #getVersionCode(Context)}.
     */
    public static int getVersion(Context context) {
        return getVersionCode(context);
    }

    /**
     * Same as {@link #getVersionName(Context)}.
     */
    public static String getAppVersion(Context context) {
        return getVersionName(context);
    }

    /**
     * A tablet has a smallest screen width of at least 600dp.
     */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= SMALLEST_TABLET_WIDTH_DP;
    }

    public static boolean isAtLeastJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isAtLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Same as {@link #isAtLeastOreo()}.
     */
    public static boolean isAtLeastO() {
        return isAtLeastOreo();
    }

    /**
     * From Honeycomb on, a process is not killed before its activity is stopped, so work may go
     * on while the activity is only paused, and an activity can be recreated in place.
     */
    public static boolean isBackgroundAllowed() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * The shutter sound is played through MediaActionSound, which exists from Jelly Bean on.
     */
    public static boolean shouldPlayShutterSound() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Custom tabs need Jelly Bean or later.
     */
    public static boolean supportsCustomTabs() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Notification channels exist from Oreo on.
     */
    public static boolean supportsNotificationChannels() {
        return isAtLeastOreo();
    }
}
