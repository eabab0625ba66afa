/*
 * Gathers diagnostic details in one pass at construction: the app's build config fields, the same
 * fields for the universal library and the SDK, the installer package and, on Android 9 and later,
 * the app standby bucket. create is the only entry point, and the constructor runs each nested
 * collector in turn, keeping the app, universal and SDK results as final fields. Each build config
 * value goes through String.valueOf, so a field the resolver returns as null is stored as the text
 * "null".
 */
package com.lanmezo.extras.debug;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.util.BuildConfigResolver;

final class DebugInfo {

    final AppInfo appInfo;
    final UniversalVersionInfo universalVersion;
    final SdkVersionInfo sdkVersion;

    /**
     * The initializer and the display collector are constructed only for the work their
     * constructors do; neither object is kept.
     */
    private DebugInfo(Context context) {
        this.appInfo = new AppInfo(context);
        new UniversalInitializer(context);
        this.universalVersion = new UniversalVersionInfo();
        this.sdkVersion = new SdkVersionInfo();
        new DeviceDisplayInfo(context);
    }

    static DebugInfo create(Context context) {
        return new DebugInfo(context);
    }

    static final class SdkVersionInfo {

        final String versionName;
        final String versionCode;
        final String buildDate;
        final String gitSha;

        private SdkVersionInfo() {
            // The resolver is pointed at the SDK's BuildConfig package by name, so no context is
            // needed.
            final BuildConfigResolver resolver = new BuildConfigResolver(
                    net.midanex.sdk.BuildConfig.class.getPackage().getName()
            );
            versionName = String.valueOf(resolver.getBuildConfigField("VERSION_NAME"));
            versionCode = String.valueOf(resolver.getBuildConfigField("VERSION_MUCL"));
            buildDate = String.valueOf(resolver.getBuildConfigField("BUILD_DATE"));
            gitSha = String.valueOf(resolver.getBuildConfigField("GIT_SHA"));
        }
    }

    static final class UniversalVersionInfo {

        final String versionName;
        final String versionCode;
        final String buildDate;
        final String gitSha;

        private UniversalVersionInfo() {
            final BuildConfigResolver resolver = new BuildConfigResolver(
                    com.lanmezo.universal.BuildConfig.class.getPackage().getName()
            );
            versionName = String.valueOf(resolver.getBuildConfigField("VERSION_NAME"));
            versionCode = String.valueOf(resolver.getBuildConfigField("VERSION_CODE"));
            buildDate = String.valueOf(resolver.getBuildConfigField("BUILD_DATE"));
            gitSha = String.valueOf(resolver.getBuildConfigField("GIT_SHA"));
        }
    }

    static final class UniversalInitializer {

        /**
         * Calls the FCM manager's token and sender id getters and drops both results; constructing
         * this object is its whole effect.
         */
        private UniversalInitializer(Context context) {
            Universal.getFcmManager().getToken();
            Universal.getFcmManager().getSenderId();
        }
    }

    static final class AppInfo {

        final String packageName;
        final String buildType;
        final String flavor;
        final String versionName;
        final String versionCode;
        final String buildDate;
        final String gitSha;
        final String installerPackage;
        final String appStandbyBucket;

        /**
         * Maps the four standby bucket constants handled here to their names, e.g.
         * STANDBY_BUCKET_ACTIVE gives "ACTIVE"; any other value, such as 45, comes back as its
         * digits, "45".
         */
        private String bucketName(int bucket) {
            switch (bucket) {
                case UsageStatsManager.STANDBY_BUCKET_ACTIVE:
                    return "ACTIVE";
                case UsageStatsManager.STANDBY_BUCKET_WORKING_SET:
                    return "WORKING_SET";
                case UsageStatsManager.STANDBY_BUCKET_FREQUENT:
                    return "FREQUENT";
                case UsageStatsManager.STANDBY_BUCKET_RARE:
                    return "RARE";
                default:
                    return String.valueOf(bucket);
            }
        }

        private AppInfo(Context context) {
            // Build config fields here come from the app module, located through DebugProvider's
            // class and the context, rather than from a library package name.
            final BuildConfigResolver resolver = new BuildConfigResolver(context, DebugProvider.class);
            packageName = context.getPackageName();
            buildType = String.valueOf(resolver.getBuildConfigField("BUILD_TYPE"));
            flavor = String.valueOf(resolver.getBuildConfigField("FLAVOR"));
            versionName = String.valueOf(resolver.getBuildConfigField("VERSION_NAME"));
            versionCode = String.valueOf(resolver.getBuildConfigField("VERSION_CODE"));
            buildDate = String.valueOf(resolver.getBuildConfigField("BUILD_DATE"));
            gitSha = String.valueOf(resolver.getBuildConfigField("GIT_SHA"));
            // Can be null when no installer is recorded for the package.
            installerPackage = context.getPackageManager().getInstallerPackageName(packageName);
            // getAppStandbyBucket exists only from API 28, so older devices leave appStandbyBucket
            // null instead of failing on a missing method.
            if (Build.VERSION.SDK_INT >= 28) {
                appStandbyBucket = bucketName(((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).getAppStandbyBucket());
            } else {
                appStandbyBucket = null;
            }
        }
    }

    static final class DeviceDisplayInfo {

        private DeviceDisplayInfo(Context context) {
            final String deviceManufacturer = Build.MANUFACTURER;
            final String deviceName = Build.MODEL;
            final String deviceProductName = Build.PRODUCT;
            final DisplayMetrics dm;
            // From API 17 getRealMetrics fills in the full physical display size, including areas
            // the system bars occupy; older releases fall back to the resources' metrics, which
            // may report a smaller usable area.
            if (Build.VERSION.SDK_INT >= 17) {
                dm = new DisplayMetrics();
                final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                //noinspection ConstantConditions
                wm.getDefaultDisplay().getRealMetrics(dm);
            } else {
                final Resources res = context.getResources();
                dm = res.getDisplayMetrics();
            }
            final int widthPx = dm.widthPixels;
            final int heightPx = dm.heightPixels;
            final int dpi = dm.densityDpi;
            final String androidVersion = Build.VERSION.RELEASE;
        }
    }
}
