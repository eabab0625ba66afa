/*
 * Builds a flat JSON object that describes this device and app. On every call, collect reads fresh
 * values from Build, the display metrics, the camera count, app info, the locale and the network,
 * and nothing is cached. The only state it keeps is the application context taken in the
 * constructor.
 */
package com.lanmezo.universal.internal.call;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.util.AppUtils;

import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.labels.network.NetworkInfoHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The properties of this device that the other party asks for with GET_PROPERTIES: hardware,
 * system, screen, application and network.
 */
public class DeviceProperties {

    private final Context context;

    public DeviceProperties(Context context) {
        // Keeps the application context rather than the one given, so holding this object does not
        // keep an activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the properties as a JSON object, e.g. {"manufacturer":"Google","model":"Pixel 4",
     * "os":"android","os_version":"11","api_level":30,...}.
     */
    public String collect() {
        final JSONObject json = new JSONObject();
        // A JSONException from any put skips the puts after it. The keys already added are still
        // returned, so a failure gives a partial object rather than none.
        try {
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("name", AppUtils.getDeviceName(context));
            json.put("type", CallLayoutHelper.getDeviceType(context));
            json.put("os", "android");
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("api_level", Build.VERSION.SDK_INT);

            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            json.put("screen_width", metrics.widthPixels);
            json.put("screen_height", metrics.heightPixels);
            json.put("screen_density", metrics.densityDpi);
            json.put("cameras", Camera.getNumberOfCameras());

            json.put("app_name", AppInfo.getName(context));
            json.put("app_version", AppInfo.getAppVersion(context));
            json.put("locale", AppUtils.getLocale(context).toString());

            // Sends the enum constant's name, for example UNKNOWN when no network is active,
            // rather than a display label.
            json.put("network_type", CallLayoutHelper.getNetworkType(context).name());
            json.put("network_carrier", NetworkInfoHelper.getCarrier(context));
        } catch (JSONException e) {
            Universal.getLog().logThrowable(e);
        }
        return json.toString();
    }
}
