package com.lanmezo.universal.quality;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.telephony.TelephonyManager;

import e.b.a.g_2;

import java.util.List;

import net.midanex.sdk.Call;

/**
 * Report body filled in by the caller through public fields. Status fields that are never set stay
 * null, and numeric fields stay 0.
 */
public class QualityOfService {
    @g_2(name = "status") public Status status;

    /**
     * These three fields are taken from the running device when the object is created.
     */
    @g_2(name = "device_os") public String deviceOs = "android";
    @g_2(name = "device_name") public String deviceName = Build.MODEL;
    @g_2(name = "device_version") public String deviceVersion = Build.VERSION.RELEASE;

    @g_2(name = "call_status") public Status callStatus;
    @g_2(name = "call_uplink_status") public Status callUplinkStatus;
    @g_2(name = "call_uplink_standard_deviation") public double callUplink;
    @g_2(name = "call_downlink_status") public Status callDownlinkStatus;
    @g_2(name = "call_downlink_standard_deviation") public double callDownlink;

    @g_2(name = "network_status") public Status networkStatus;
    @g_2(name = "network_type_status") public Status networkTypeStatus;
    @g_2(name = "network_type_value") public NetworkType networkType;
    @g_2(name = "network_latency_status") public Status networkLatencyStatus;
    @g_2(name = "network_latency_value") public long networkLatency;

    @g_2(name = "network_platform") public String networkPlatform;

    @g_2(name = "hardware_status") public Status hardwareStatus;
    @g_2(name = "hardware_cpu_count_status") public Status hardwareCpuCoreCountStatus;
    @g_2(name = "hardware_cpu_count_value") public int hardwareCpuCoreCount;
    @g_2(name = "hardware_cpu_khz_status") public Status hardwareCpuCoreSpeedKHzStatus;
    /**
     * Unit is kHz, as the field name and key say.
     */
    @g_2(name = "hardware_cpu_khz_value") public long hardwareCpuCoreSpeedKHz;
    @g_2(name = "hardware_ram_status") public Status hardwareTotalRamStatus;
    @g_2(name = "hardware_ram_value") public long hardwareTotalRam;
    @g_2(name = "hardware_battery_status") public Status hardwareBatteryLevelStatus;
    @g_2(name = "hardware_battery_value") public int hardwareBatteryLevel;

    @g_2(name = "camera_status") public Status cameraStatus;
    @g_2(name = "camera_zoom") public double cameraZoom;
    @g_2(name = "camera_flashlight") public boolean cameraFlashlight;
    @g_2(name = "camera_autofocus") public boolean cameraAutofocus;
    @g_2(name = "camera_usb_host") public boolean cameraUsb;

    @g_2(name = "nqi") public List<NqiSample> nqi;
    @g_2(name = "fps") public List<FpsSample> fps;

    public static class NqiSample {
        /**
         * Every sample field is copied as-is from the SDK entry; the timestamp stays an int.
         */
        @g_2(name = "t") public final int timestamp;
        @g_2(name = "la") public final int localAudio;
        @g_2(name = "lv") public final int localVideo;
        @g_2(name = "ra") public final int remoteAudio;
        @g_2(name = "rv") public final int remoteVideo;

        public NqiSample(Call.StatsHistory.NqiEntry nqi) {
            this.timestamp = nqi.timestamp;
            this.localAudio = nqi.localAudio;
            this.localVideo = nqi.localVideo;
            this.remoteAudio = nqi.remoteAudio;
            this.remoteVideo = nqi.remoteVideo;
        }
    }

    public static class FpsSample {
        @g_2(name = "t") public final int timestamp;
        @g_2(name = "g") public final int gfps;
        @g_2(name = "s") public final int sfps;
        @g_2(name = "r") public final int rfps;

        public FpsSample(Call.StatsHistory.FpsEntry fps) {
            this.timestamp = fps.timestamp;
            this.gfps = fps.gfps;
            this.sfps = fps.sfps;
            this.rfps = fps.rfps;
        }
    }

    public enum Status {
        @g_2(name = "success") SUCCESS,
        @g_2(name = "warning") WARNING,
        @g_2(name = "failure") FAILURE
    }

    public enum NetworkType {
        @g_2(name = "") UNKNOWN,
        @g_2(name = "2G") MOBILE_2G,
        @g_2(name = "3G") MOBILE_3G,
        @g_2(name = "4G") MOBILE_4G,
        @g_2(name = "5G") MOBILE_5G,
        @g_2(name = "WiFi") WIFI;

        /**
         * Returns UNKNOWN if ACCESS_NETWORK_STATE is not granted, null if no network is connected,
         * and otherwise maps the active network's type.
         */
        public static NetworkType currentNetworkType(Context context) {
            // PackageManager.PERMISSION_GRANTED is 0.
            boolean hasPermission = (context.checkPermission("android.permission.ACCESS_NETWORK_STATE", Process.myPid(), Process.myUid()) == 0);
            if (!hasPermission) return UNKNOWN;

            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
            // null, not UNKNOWN, means there is no connected network; callers must handle both.
            if (networkInfo == null || !networkInfo.isConnected()) return null;
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                // WiMAX and Ethernet are also reported as WIFI.
                case ConnectivityManager.TYPE_WIMAX:
                case ConnectivityManager.TYPE_ETHERNET:
                    return WIFI;
                case ConnectivityManager.TYPE_MOBILE:
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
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
            // Mobile subtypes not listed above, and other connection types, end up here.
            return UNKNOWN;
        }
    }

    /**
     * Wraps the report under the "serviceQuality" key for the request body.
     */
    public static class ServiceQualityRequest {
        @g_2(name = "serviceQuality") public final QualityOfService qos;

        public ServiceQualityRequest(QualityOfService qos) {
            this.qos = qos;
        }
    }

    public static class ServiceQualityResponse {
        @g_2(name = "serviceQuality") public Data data;

        /**
         * data must be set; a response body without it makes this throw.
         */
        public String getUrl() {
            return data.url;
        }

        public static class Data {
            @g_2(name = "url") public String url;
        }
    }
}
