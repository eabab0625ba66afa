package net.midanex.sdk.labels.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Describes the active network and the mobile carrier for the engine.
 */
public final class NetworkInfoHelper {

    private NetworkInfoHelper() {
    }

    /**
     * The kind of the active network.
     */
    public static final class ConnectionInfo {
        /**
         * "WIFI", "MOBILE" (or another type name given by the platform), or "NONE".
         */
        public final String typeName;

        ConnectionInfo(String typeName) {
            this.typeName = typeName;
        }
    }

    @SuppressWarnings("deprecation")
    public static ConnectionInfo getConnectionInfo(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            return new ConnectionInfo("NONE");
        }
        return new ConnectionInfo(activeNetwork.getTypeName());
    }

    /**
     * The name of the current mobile network operator, or "" when unknown.
     */
    public static String getCarrier(Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String name = telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
        return name != null ? name : "";
    }
}
