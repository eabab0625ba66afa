/*
 * Builds the JSON report that QualityReporter posts, using Moshi field names. Each checked area
 * (call, network, hardware, camera) has a Status plus its measured values, with an overall status
 * on top, and the device fields fill themselves from Build at construction. NqiSample and
 * FpsSample turn SDK call history entries into compact samples. NetworkType maps the device's
 * current connection to a reported label. ServiceQualityRequest and ServiceQualityResponse wrap
 * the report and the reply under the key serviceQuality.
 */
package com.lanmezo.universal.quality;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.squareup.moshi.Json;

import java.util.List;

import net.midanex.sdk.Call;

public class QualityOfService {
    @Json(name = "status") public Status status;

    /**
     * These three are filled when the object is created, so callers set only the measured fields.
     */
    @Json(name = "device_os") public String deviceOs = "android";
    @Json(name = "device_name") public String deviceName = Build.MODEL;
    @Json(name = "device_version") public String deviceVersion = Build.VERSION.RELEASE;

    @Json(name = "call_status") public Status callStatus;
    @Json(name = "call_uplink_status") public Status callUplinkStatus;
    @Json(name = "call_uplink_standard_deviation") public double callUplink;
    @Json(name = "call_downlink_status") public Status callDownlinkStatus;
    @Json(name = "call_downlink_standard_deviation") public double callDownlink;

    @Json(name = "network_status") public Status networkStatus;
    @Json(name = "network_type_status") public Status networkTypeStatus;
    @Json(name = "network_type_value") public NetworkType networkType;
    @Json(name = "network_latency_status") public Status networkLatencyStatus;
    @Json(name = "network_latency_value") public long networkLatency;

    @Json(name = "network_platform") public String networkPlatform;

    @Json(name = "hardware_status") public Status hardwareStatus;
    @Json(name = "hardware_cpu_count_status") public Status hardwareCpuCoreCountStatus;
    @Json(name = "hardware_cpu_count_value") public int hardwareCpuCoreCount;
    @Json(name = "hardware_cpu_khz_status") public Status hardwareCpuCoreSpeedKHzStatus;
    @Json(name = "hardware_cpu_khz_value") public long hardwareCpuCoreSpeedKHz;
    @Json(name = "hardware_ram_status") public Status hardwareTotalRamStatus;
    @Json(name = "hardware_ram_value") public long hardwareTotalRam;
    @Json(name = "hardware_battery_status") public Status hardwareBatteryLevelStatus;
    @Json(name = "hardware_battery_value") public int hardwareBatteryLevel;

    @Json(name = "camera_status") public Status cameraStatus;
    @Json(name = "camera_zoom") public double cameraZoom;
    @Json(name = "camera_flashlight") public boolean cameraFlashlight;
    @Json(name = "camera_autofocus") public boolean cameraAutofocus;
    @Json(name = "camera_usb_host") public boolean cameraUsb;

    /**
     * Left null when not set; Moshi by default omits null fields from the output.
     */
    @Json(name = "nqi") public List<NqiSample> nqi;
    @Json(name = "fps") public List<FpsSample> fps;

    public static class NqiSample {
        /**
         * The SDK entry holds one indicator per side (plus network and media ones, not sent), so
         * each side's indicator is reported for both its audio and its video; the timestamp stays
         * an int.
         */
        @Json(name = "t") public final int timestamp;
        @Json(name = "la") public final int localAudio;
        @Json(name = "lv") public final int localVideo;
        @Json(name = "ra") public final int remoteAudio;
        @Json(name = "rv") public final int remoteVideo;

        /**
         * Example: an entry with local 4 and remote 2 becomes la=4, lv=4, ra=2, rv=2.
         */
        public NqiSample(Call.StatsHistory.NqiEntry nqi) {
            this.timestamp = nqi.timestamp;
            this.localAudio = nqi.local;
            this.localVideo = nqi.local;
            this.remoteAudio = nqi.remote;
            this.remoteVideo = nqi.remote;
        }
    }

    /**
     * One frame-rate sample per SDK history entry, written with single-letter keys to keep the
     * list short.
     */
    public static class FpsSample {
        @Json(name = "t") public final int timestamp;
        @Json(name = "g") public final int gfps;
        @Json(name = "s") public final int sfps;
        @Json(name = "r") public final int rfps;

        public FpsSample(Call.StatsHistory.FpsEntry fps) {
            this.timestamp = fps.timestamp;
            // Grabbed, sent and rendered frame rates.
            this.gfps = fps.grabRate;
            this.sfps = fps.frameRate;
            this.rfps = fps.displayRate;
        }
    }

    /**
     * Written in lower case, so WARNING becomes "warning".
     */
    public enum Status {
        @Json(name = "success") SUCCESS,
        @Json(name = "warning") WARNING,
        @Json(name = "failure") FAILURE
    }

    public enum NetworkType {
        /**
         * UNKNOWN is written as an empty string.
         */
        @Json(name = "") UNKNOWN,
        @Json(name = "2G") MOBILE_2G,
        @Json(name = "3G") MOBILE_3G,
        @Json(name = "4G") MOBILE_4G,
        @Json(name = "5G") MOBILE_5G,
        @Json(name = "WiFi") WIFI;

        /**
         * Needs ACCESS_NETWORK_STATE. Without it the answer is UNKNOWN, and when there is no
         * connected active network the answer is null.
         */
        public static NetworkType currentNetworkType(Context context) {
            // 0 is PackageManager.PERMISSION_GRANTED.
            boolean hasPermission = (context.checkPermission("android.permission.ACCESS_NETWORK_STATE", Process.myPid(), Process.myUid()) == 0);
            if (!hasPermission) return UNKNOWN;

            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) return null;
            // Wi-Fi, WiMAX and Ethernet all report as WiFi; only mobile connections are split by
            // radio generation.
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_ETHERNET:
                    return WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // Example: a mobile connection on LTE returns MOBILE_4G, written as "4G"; a
                    // subtype not listed here falls through to UNKNOWN.
                    switch (telephonyManager.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case 19:
                            return MOBILE_4G;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case 17:
                            return MOBILE_3G;
                        case TelephonyManager.NETWORK_TYPE_NR:
                            return MOBILE_5G;
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            return MOBILE_2G;

                    }
            }
            // Reached by connection types other than those above and by mobile subtypes not
            // listed.
            return UNKNOWN;
        }
    }

    /**
     * Nests the report under serviceQuality, the body shape the endpoint takes.
     */
    public static class ServiceQualityRequest {
        @Json(name = "serviceQuality") public final QualityOfService qos;

        public ServiceQualityRequest(QualityOfService qos) {
            this.qos = qos;
        }
    }

    public static class ServiceQualityResponse {
        @Json(name = "serviceQuality") public Data data;

        /**
         * Reads the url from the nested serviceQuality object.
         */
        public String getUrl() {
            return data.url;
        }

        public static class Data {
            @Json(name = "url") public String url;
        }
    }
}
