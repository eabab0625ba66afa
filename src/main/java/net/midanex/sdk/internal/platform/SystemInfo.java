package net.midanex.sdk.internal.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;

import net.midanex.sdk.camera.AppInfo;
import net.midanex.sdk.camera.Logger;

/**
 * Platform details handed to the engine: platform name and type, network id, local address, and
 * the explanation of a failed library load.
 */
public final class SystemInfo {

    private static final Logger log = Logger.getLogger(Logger.Category.ENGINE);

    /**
     * PlatformNames codes.
     */
    private static final int PLATFORM_APAD = 5;
    private static final int PLATFORM_APHONE = 6;

    private SystemInfo() {
    }

    /**
     * Logs the platform details. Rtcc runs this off the main thread once the library is
     * loaded.
     */
    public static void initialize(Context context) {
        final int type = getPlatformType(context);
        log.infoFormat("Platform %s, type=%d, network=%d", getPlatform(), type, getNetworkId(context));
    }

    public static String getPlatform() {
        return "Android";
    }

    /**
     * 5 (APAD) on a tablet, else 6 (APHONE).
     */
    public static int getPlatformType(Context context) {
        return AppInfo.isTablet() ? PLATFORM_APAD : PLATFORM_APHONE;
    }

    /**
     * The type of the active network (ConnectivityManager.TYPE_*), or -1 when there is none.
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkId(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetwork != null ? activeNetwork.getType() : -1;
    }

    /**
     * The first IPv4 address of an interface that is up and not a loopback, or null when there is
     * none or the interfaces cannot be read.
     */
    public static String getLocalIp(Logger logger) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            logger.errorWithCause("Unable to read the local ip address", e);
        }
        return null;
    }

    /**
     * Explains a failed load of libRtcc.so with the ABIs of the device and the directory the
     * library was looked for in. The error is kept as the cause.
     */
    public static RuntimeException wrapLoadError(Context context, UnsatisfiedLinkError error) {
        final String message = String.format("Unable to load [libRtcc.so] for ABIs %s from [%s]",
                Arrays.toString(Build.SUPPORTED_ABIS), context.getApplicationInfo().nativeLibraryDir);
        log.errorWithCause(message, error);
        return new RuntimeException(message, error);
    }
}
