package com.lanmezo.universal.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanmezo.universal.ResourceIds;
import com.lanmezo.universal.Universal;

import net.midanex.sdk.camera.AppInfo;

import java.util.Locale;

/**
 * Application-level helpers: toasts, meta-data, locale, clipboard, the secure-screen setting and
 * the hang-up confirmation.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Opens the app's launcher activity in a fresh task, as if started from the launcher.
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            Universal.getLog().error("No launcher activity to restart");
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void showToast(Context context, int duration, int resId) {
        Toast.makeText(context, resId, duration).show();
    }

    /**
     * The string resource is a format; the arguments fill it, e.g. an error code.
     */
    public static void showFormattedToast(Context context, int duration, int resId, Object... args) {
        Toast.makeText(context, context.getString(resId, args), duration).show();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The class named by the application meta-data under the key, or null when it is not declared
     * or cannot be loaded.
     */
    public static Class<?> getMetaDataActivity(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            String className = metaData != null ? metaData.getString(key) : null;
            if (TextUtils.isEmpty(className)) {
                return null;
            }
            return Class.forName(className);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            Universal.getLog().error(String.format("Meta-data [%s]: %s", key, e));
            return null;
        }
    }

    /**
     * True when the activity was relaunched from the recent apps list.
     */
    public static boolean isLaunchedFromHistory(Activity activity) {
        Intent intent = activity.getIntent();
        return intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    /**
     * The name the user gave the device (API 25+), else its manufacturer and model.
     */
    public static String getDeviceName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return AppInfo.getDefaultName(null);
    }

    /**
     * The first locale of the app's configuration.
     */
    @SuppressWarnings("deprecation")
    public static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    /**
     * Binary units with one decimal, e.g. 512 gives "512 B" and 1536 gives "1.5 KB".
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int exponent = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(1024, exponent), "KMGTPE".charAt(exponent - 1));
    }

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * Applies the secure-screen setting: when on, the window can't be captured in screenshots or
     * shown in the recent apps list.
     */
    public static void updateSecureScreen(Activity activity) {
        if (Boolean.TRUE.equals(Universal.getSettings().secureScreen().get())) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Asks whether to end the call; "yes" interrupts the current scenario, which hangs up.
     */
    public static void confirmHangup(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(ResourceIds.universal_call_hangup_confirm)
                .setPositiveButton(ResourceIds.universal_call_hangup_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Universal.getScenarioManager().interrupt();
                    }
                })
                .setNegativeButton(ResourceIds.universal_call_hangup_no, null)
                .show();
    }
}
