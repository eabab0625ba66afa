/*
 * Keeps a snapshot of the device's battery, mobile data link, wifi link and call user, and pushes
 * it as JSON through the DEVICE_STATUS data-channel action. create fills the snapshot once. start
 * registers two broadcast receivers and a telephony listener; each event rebuilds one part, and an
 * update helper stores it and reports whether it differs from the stored value. Only a real change
 * triggers a push, and sendDeviceStatus sends only while Rtcc is CONNECTED and the current call is
 * ACTIVE. The monitoring flag makes repeated start or stop calls do nothing, so registrations
 * always come in pairs.
 */
package com.lanmezo.universal.internal.model;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lanmezo.universal.api.SkipValue;
import com.lanmezo.universal.m.JsonMapper;
import com.squareup.moshi.Json;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

/**
 * Tracks the device's {@link Battery}, SIM and wifi state.
 * Sends notification through data channel when values change.
 */
public class DeviceMonitoring {

    /**
     * Application context taken in the constructor; the same instance registers and unregisters
     * the receivers, which Android requires for unregisterReceiver to find them.
     */
    @SkipValue
    private final Context           context;

    /**
     * Each of battery, sim and wifi is null when that part cannot be read, and is replaced as a
     * whole by its update helper rather than modified in place.
     */
    @Json(name = "battery")
    private Battery battery;
    @Json(name = "sim")
    private SimStatus sim;
    @Json(name = "wifi")
    private WifiStatus wifi;

    @Json(name = "user")
    private final UserInfo          user;

    /**
     * True between startMonitoring and stopMonitoring; it guards against registering twice or
     * unregistering receivers that were never registered.
     */
    @SkipValue
    private boolean                 monitoring;

    @SkipValue
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A full Battery is parsed from each broadcast; nothing is sent when level, charging
            // and plugged are all unchanged.
            if (Battery.updateBattery(DeviceMonitoring.this, Battery.fromIntent(intent))) {
                sendDeviceStatus();
            }
        }
    };

    @SkipValue
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Network-state and connectivity broadcasts may carry a NetworkInfo; when one is
            // present and describes a non-wifi network, such as a mobile link change, the event is
            // ignored.
            Parcelable info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            boolean hasInfo = info instanceof NetworkInfo;
            if (hasInfo && ((NetworkInfo)info).getType() != ConnectivityManager.TYPE_WIFI) {
                return;
            }

            // Intents without a NetworkInfo extra, for example RSSI changes, are read with null
            // info, so read skips its connected-or-connecting check.
            if (WifiStatus.updateWifi(DeviceMonitoring.this, WifiStatus.read(context, hasInfo ? (NetworkInfo)info : null))) {
                sendDeviceStatus();
            }
        }
    };

    @SkipValue
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        // Last value seen by onSignalStrengthsChanged, shared with the other two callbacks so
        // their rebuilt SimStatus keeps the current bar count; while still null, getSignalLevel
        // falls back to 4.
        SignalStrength signalStrength;

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            super.onDataConnectionStateChanged(state, networkType);
            if (SimStatus.updateSim(DeviceMonitoring.this, SimStatus.read(context, signalStrength))) {
                sendDeviceStatus();
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            if (SimStatus.updateSim(DeviceMonitoring.this, SimStatus.read(context, signalStrength))) {
                sendDeviceStatus();
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // Stored before reading so later data-connection and service-state events reuse this
            // value.
            this.signalStrength = signalStrength;
            if (SimStatus.updateSim(DeviceMonitoring.this, SimStatus.read(context, signalStrength))) {
                sendDeviceStatus();
            }
        }
    };

    private DeviceMonitoring(final Context context, User u) {
        this.context = context.getApplicationContext();

        // The kind of user decides which UserInfo fields are filled: internal users give only a
        // uid from the "uid" extra, external users give a suffix and external uid, six-digit users
        // give a suffix and pin with no uid.
        if (u instanceof User.InternalUser) {
            this.user = new UserInfo();
            this.user.uid = u.getExtras().getString("uid");
        } else if (u instanceof User.ExternalUser) {
            this.user = new UserInfo();
            this.user.suffix = ((User.ExternalUser)u).getSuffix();
            this.user.uid = ((User.ExternalUser)u).getExternalUid();
        } else if (u instanceof User.SixDigitsUser) {
            this.user = new UserInfo();
            this.user.suffix = ((User.SixDigitsUser)u).getSuffix();
            this.user.pin = ((User.SixDigitsUser)u).getPin();
        } else {
            // Any other user kind falls back to the "uid" extra; a null user leaves the user field
            // null.
            this.user = u != null ? new UserInfo() : null;
            if (u != null) {
                this.user.uid = u.getExtras().getString("uid");
            }
        }

        // Fills the snapshot right away so notifyStatus can send meaningful values even before
        // start is called.
        this.readState();
    }

    /**
     * Creates a monitoring instance.
     * Monitoring is not activated until {@link #start}.
     * @param context Android context
     * @param u RTCC user
     * @return a new monitoring instance.
     */
    public static DeviceMonitoring create(final Context context, User u) {
        return new DeviceMonitoring(context, u);
    }

    /**
     * Any of the three parts may come back null, for example when mobile data is disconnected or
     * wifi is off.
     */
    private void readState() {
        this.battery = Battery.fromContext(context);
        this.sim = SimStatus.fromContext(context);
        this.wifi = WifiStatus.fromContext(context);
    }

    private void startMonitoring() {
        if (this.monitoring) {
            return;
        }

        this.context.registerReceiver(batteryReceiver, Battery.filter);
        this.context.registerReceiver(networkReceiver, WifiStatus.filter);

        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // One listener covers service state, signal strength and data connection changes; each
        // callback rebuilds the whole SimStatus.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE |
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

        // The flag is set first, then the snapshot is read again because state may have changed
        // since create, and one unconditional push gives the remote side a full snapshot even if
        // nothing changed.
        this.monitoring = true;
        readState();
        sendDeviceStatus();
    }

    private void stopMonitoring() {
        if (!this.monitoring) {
            return;
        }

        this.context.unregisterReceiver(batteryReceiver);
        this.context.unregisterReceiver(networkReceiver);

        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops all callbacks to this listener.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        this.monitoring = false;
    }

    private void sendDeviceStatus() {
        Rtcc rtcc = Rtcc.instance();
        Call call = rtcc.call().getCall();

        // Changes outside an active, connected call are stored but not queued; the stored values
        // are sent by the next push, whether from a later change, start or notifyStatus.
        if (call == null || call.getStatus() != Call.CallStatus.ACTIVE || rtcc.status() != Rtcc.Status.CONNECTED) {
            return;
        }

        // The whole object is serialized, so one push carries battery, sim, wifi and user
        // together.
        DataChannelAction.DEVICE_STATUS.send(JsonMapper.toJson(DeviceMonitoring.class, this));
    }

    /**
     * Starts monitoring battery and network.
     * @param monitoring The monitoring to be started.
     */
    public static void start(final DeviceMonitoring monitoring) {
        // The static wrappers accept null and then do nothing, so callers need no null check.
        if (monitoring == null) {
            return;
        }

        monitoring.startMonitoring();
    }

    /**
     * Stops monitoring battery and network.
     * @param monitoring The monitoring to be stopped.
     */
    public static void stop(final DeviceMonitoring monitoring) {
        if (monitoring == null) {
            return;
        }

        monitoring.stopMonitoring();
    }

    /**
     * Pushes device status through datachannel.
     *
     * @param monitoring The monitoring to be pushed.
     */
    public static void notifyStatus(final DeviceMonitoring monitoring) {
        if (monitoring == null) {
            return;
        }

        monitoring.sendDeviceStatus();
    }

    @Override
    public String toString() {
        return "DeviceMonitoring{" +
                "wifi=" + wifi +
                ", user=" + user +
                ", battery=" + battery +
                ", sim=" + sim +
                ", isMonitoring=" + monitoring +
                '}';
    }

    /**
     * Immutable battery snapshot; equality over level, charging and plugged decides whether
     * updateBattery reports a change.
     */
    private static class Battery {

        /**
         * plugged is left null when the source is none or not one of these three.
         */
        private enum Plugged {
            @Json(name = "AC")
            AC,
            @Json(name = "USB")
            USB,
            @Json(name = "WIRELESS")
            WIRELESS,
        }

        /**
         * ACTION_BATTERY_CHANGED is a sticky broadcast, which lets fromContext read the last value
         * without waiting for an event.
         */
        private static final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        /**
         * Percentage 0-100.
         */
        @Json(name = "level")
        final int     level;

        @Json(name = "charging")
        final boolean charging;

        @Json(name = "plugged")
        final Plugged plugged;

        private Battery(int level, boolean charging, Plugged plugged) {
            this.level = level;
            this.charging = charging;
            this.plugged = plugged;
        }

        static Battery fromContext(Context context) {
            // A null receiver returns the current sticky intent without registering anything; if
            // there is none, fromIntent returns null.
            return fromIntent(context.registerReceiver(null, filter));
        }

        /**
         * Extracts battery information from an {@link Intent}
         */
        static Battery fromIntent(Intent intent) {
            if (intent == null) {
                return null;
            }

            int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Converts to a percentage using integer division: raw 150 on scale 200 gives 75, raw
            // 1 on scale 3 gives 33; a missing level reads as 0.
            int level = rawLevel * 100 / scale;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // FULL also counts as charging, so a full battery still on power reports true.
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

            Plugged plugged = null;
            int rawPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            if (rawPlugged == BatteryManager.BATTERY_PLUGGED_USB) {
                plugged = Plugged.USB;
            } else if (rawPlugged == BatteryManager.BATTERY_PLUGGED_AC) {
                plugged = Plugged.AC;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && rawPlugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                plugged = Plugged.WIRELESS;
            }

            return new Battery(level, charging, plugged);
        }

        /**
         * Returns true whenever the stored value changes, including to or from null: a stored
         * snapshot followed by a null one fails equals, so the stored value becomes null and a
         * push follows.
         */
        public static boolean updateBattery(DeviceMonitoring dm, Battery newBattery) {
            if (dm.battery == null && newBattery == null) {
                return false;
            }

            if (dm.battery != null && dm.battery.equals(newBattery)) {
                return false;
            }

            dm.battery = newBattery;
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Battery battery = (Battery) o;

            if (level != battery.level) {
                return false;
            }
            if (charging != battery.charging) {
                return false;
            }
            return plugged == battery.plugged;
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals.
            int result = level;
            result = 31 * result + (charging ? 1 : 0);
            result = 31 * result + (plugged != null ? plugged.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Battery{" +
                    "level=" + level +
                    ", charging=" + charging +
                    ", plugged=" + plugged +
                    '}';
        }
    }

    /**
     * JSON names are the network generation labels; WIFI is never produced by SimStatus.read.
     */
    private enum Type {
        @Json(name = "2G")
        _2G, @Json(name = "3G")
        _3G, @Json(name = "4G")
        _4G, @Json(name = "5G")
        _5G, @Json(name = "WIFI")
        WIFI
    }

    /**
     * Handles SIM information.
     */
    private static class SimStatus {

        @Json(name = "type")
        final Type type;
        @Json(name = "carrier")
        final String carrier;
        @Json(name = "strength")
        final int strength;

        /**
         * Immutable mobile data snapshot; only built when a data connection is up.
         */
        private SimStatus(Type type, String carrier, int strength) {
            this.carrier = carrier;
            this.type = type;
            this.strength = strength;
        }

        @TargetApi(Build.VERSION_CODES.M)
        static int getSignalLevel(SignalStrength signalStrength) {
            // getLevel gives 0 to 4 bars; a null strength or any Exception from the call yields 4.
            int strength = 4;
            try {
                strength = signalStrength != null ? signalStrength.getLevel() : 4;
            } catch (Exception ignore) { }
            return strength;
        }

        /**
         * @param tm Telephony manager.
         * @return Network generation based on network type.
         */
        private static Type getNetworkGeneration(TelephonyManager tm) {
            // Unlisted or unknown network types map to 3G, and IWLAN counts as 4G.
            switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return Type._2G;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return Type._3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                case 19: // LTE_CA
                    return Type._4G;
                case 20: // NR
                    return Type._5G;
                default:
                    return Type._3G;
            }
        }

        static SimStatus fromContext(Context context) {
            return read(context, null);
        }

        /**
         * Returns null when the telephony service is missing, the data link is not DATA_CONNECTED,
         * or getDataState throws SecurityException.
         */
        static SimStatus read(final Context context, SignalStrength signalStrength) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return null;
            }

            Type type = getNetworkGeneration(telephonyManager);
            if (type == null) {
                return null;
            }

            try {
                // A suspended or disconnected data link gives null, which updateSim then stores,
                // clearing sim and pushing once.
                if (telephonyManager.getDataState() != TelephonyManager.DATA_CONNECTED) {
                    return null;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                return null;
            }

            // The carrier is the network operator name, so it can change while roaming even if the
            // SIM does not.
            String carrier = telephonyManager.getNetworkOperatorName();

            int strength = getSignalLevel(signalStrength);
            return new SimStatus(type, carrier, strength);
        }

        /**
         * Updates Sim information from device.
         * @param dm Device monitoring instance.
         * @param sim Sim status inferred from device.
         * @return true if sim information was updated, false otherwise.
         */
        public static boolean updateSim(DeviceMonitoring dm, SimStatus sim) {
            // Same rule as updateBattery: true on any change, including to or from null.
            if (dm.sim == null && sim == null) {
                return false;
            }

            if (dm.sim != null && dm.sim.equals(sim)) {
                return false;
            }

            dm.sim = sim;
            return true;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SimStatus simStatus = (SimStatus) o;

            // Strength is part of equality, so a drop from 3 to 2 bars alone triggers a push.
            if (strength != simStatus.strength) {
                return false;
            }
            if (carrier != null ? !carrier.equals(simStatus.carrier) : simStatus.carrier != null) {
                return false;
            }
            return type == simStatus.type;
        }

        @Override
        public int hashCode() {
            int hashCode = carrier != null ? carrier.hashCode() : 0;
            hashCode = 31 * hashCode + type.hashCode();
            hashCode = 31 * hashCode + strength;
            return hashCode;
        }

        @Override
        public String toString() {
            return "Sim{" +
                    "carrier='" + carrier + '\'' +
                    ", type=" + type +
                    ", strength=" + strength +
                    '}';
        }
    }

    private static class WifiStatus {

        /**
         * Covers wifi network state, wifi on/off, RSSI and general connectivity changes, all
         * handled by networkReceiver.
         */
        private static final IntentFilter filter            = new IntentFilter() {{
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            addAction(WifiManager.RSSI_CHANGED_ACTION);
            addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }};

        @Json(name = "ssid")
        final String ssid;
        @Json(name = "speed")
        final String speed;
        @Json(name = "strength")
        final int    strength;

        private WifiStatus(String ssid, int speed, int strength) {
            // Unknown SSID markers become "", and one pair of surrounding quotes is stripped, so
            // "\"Home\"" becomes Home.
            this.ssid = ssid == null ? null : isUnknownSsid(ssid) ? "" : ssid.replaceAll("^\"(.*)\"$", "$1");
            // Speed is kept as text: 54 becomes "54 Mbps", while 0 or -1 become null.
            this.speed = speed > 0 ? speed + " Mbps" : null;
            this.strength = strength;
        }

        static WifiStatus fromContext(final Context context) {
            return read(context, null);
        }

        /**
         * Reads wifi status from the system services.
         * Makes sure that the network info state is connected or connecting and wifi state is enabled.
         * If the state is valid, tries to get the ssid and link speed.
         *
         * @param context Android context.
         * @param info Static information about the network interface.
         *             We are looking if the network state is {@link NetworkInfo.State#CONNECTED} or
         *             {@link NetworkInfo.State#CONNECTING}.
         * @return a wifi status on success, null on failure.
         */
        static WifiStatus read(Context context, NetworkInfo info) {
            // Returns null unless wifi is enabled, its state is WIFI_STATE_ENABLED, any given
            // NetworkInfo is connected or connecting, and connection info is available.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final boolean wifiEnabled = wifiManager.isWifiEnabled();
            final int wifiState = wifiManager.getWifiState();

            if (!wifiEnabled) {
                return null;
            }

            if (wifiState != WifiManager.WIFI_STATE_ENABLED) {
                return null;
            }

            if (info != null && !info.isConnectedOrConnecting()) {
                return null;
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                return null;
            }

            String ssid = wifiInfo.getSSID();
            int speed = wifiInfo.getLinkSpeed();
            // Maps RSSI onto five levels, 0 to 4, matching the range of the mobile strength.
            int strength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);

            // An unknown SSID with a link speed of -1 means no network is joined, so wifi enabled
            // but not associated yields null.
            if (isUnknownSsid(ssid) && speed == -1) {
                return null;
            }

            return new WifiStatus(ssid, speed, strength);
        }

        /**
         * Updates wifi information from device.
         * @param dm Device monitoring instance.
         * @param newWifi New information about wifi inferred from device.
         * @return true if new information should be sent, false otherwise.
         */
        public static boolean updateWifi(DeviceMonitoring dm, WifiStatus newWifi) {
            // Same rule as the other update helpers: true on any change, including to or from
            // null.
            if (dm.wifi == null && newWifi == null) {
                return false;
            }

            if (dm.wifi != null && dm.wifi.equals(newWifi)) {
                return false;
            }

            dm.wifi = newWifi;
            return true;
        }

        private static boolean isUnknownSsid(String ssid) {
            // Either marker is treated as an unknown SSID.
            return "<unknown ssid>".equals(ssid) || "0x".equals(ssid);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            WifiStatus that = (WifiStatus) o;

            // Equality covers strength, SSID and speed text, so an RSSI change of one level is
            // enough to push.
            if (strength != that.strength) {
                return false;
            }
            if (ssid != null ? !ssid.equals(that.ssid) : that.ssid != null) {
                return false;
            }
            return speed != null ? speed.equals(that.speed) : that.speed == null;
        }

        @Override
        public int hashCode() {
            int result = ssid != null ? ssid.hashCode() : 0;
            result = 31 * result + (speed != null ? speed.hashCode() : 0);
            result = 31 * result + strength;
            return result;
        }

        @Override
        public String toString() {
            return "Wifi{" +
                    "ssid='" + ssid + '\'' +
                    ", speed='" + speed + '\'' +
                    ", strength=" + strength +
                    '}';
        }
    }

    /**
     * Only the fields matching the user kind are set in the constructor; the rest stay null.
     */
    private static class UserInfo {
        @Json(name = "uid")
        String uid;
        @Json(name = "suffix")
        String suffix;
        @Json(name = "pin")
        String pin;

        @Override
        public String toString() {
            return "User{" +
                    "uid='" + uid + '\'' +
                    ", suffix='" + suffix + '\'' +
                    ", pin='" + pin + '\'' +
                    '}';
        }
    }

}
