/*
 * Static ARCore helpers: a Euclidean distance between Sceneform vectors, cached direction vectors,
 * and availability queries. checkAvailability logs a description of each availability value and
 * feeds getArCoreState, which folds those values into the app's ArCoreState.
 */
package com.lanmezo.extras.ar;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.ar.core.ArCoreApk;
import com.google.ar.sceneform.math.Vector3;
import com.lanmezo.universal.ar.ArCoreState;

final class ArCoreUtils {

    /**
     * Unit direction vectors created once for reuse.
     */
    static final Vector3 upVector = Vector3.up();
    static final Vector3 backVector = Vector3.back();
    static final Vector3 rightVector = Vector3.right();

    /**
     * Straight-line distance. For (0,0,0) and (1,2,2) it is sqrt(1+4+4) = 3. The differences are
     * floats; the root is a double.
     */
    static double distance(Vector3 vector1, Vector3 vector2) {
        float deltaX = vector2.x - vector1.x;
        float deltaY = vector2.y - vector1.y;
        float deltaZ = vector2.z - vector1.z;
        return Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
    }

    /**
     * Devices below Android N are reported unsupported without querying ARCore. Otherwise, only
     * the unsupported availability values count.
     */
    public static boolean isArCoreUnsupported(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return true;
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(context);
        return availability.isUnsupported();
    }

    /**
     * The checks run in order. A still-running check (transient) and unknown results map to
     * UNKNOWN, and unsupported maps to UNSUPPORTED. The three supported values map to READY,
     * UPDATE or INSTALL, and the final return covers anything not matched above.
     */
    public static ArCoreState getArCoreState(Context context) {
        ArCoreApk.Availability availability = ArCoreUtils.checkAvailability(context);

        if (availability.isTransient()) {
            return ArCoreState.UNKNOWN;
        }
        if (availability.isUnsupported()) {
            return ArCoreState.UNSUPPORTED;
        }
        if (availability.isUnknown()) {
            return ArCoreState.UNKNOWN;
        }
        if (availability.isSupported()) {
            switch (availability) {
                case SUPPORTED_INSTALLED:
                    return ArCoreState.READY;
                case SUPPORTED_APK_TOO_OLD:
                    return ArCoreState.UPDATE;
                case SUPPORTED_NOT_INSTALLED:
                    return ArCoreState.INSTALL;
            }
        }
        return ArCoreState.UNKNOWN;
    }

    /**
     * Queries ARCore once, writes a debug log line describing the result, and returns it
     * unchanged.
     */
    public static ArCoreApk.Availability checkAvailability(Context context) {
        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(context);
        final String availabilityName = availability.name();
        switch (availability) {
            case SUPPORTED_INSTALLED:
                Log.d("ArCoreAvailability", availabilityName + ": ARCore is supported, installed, and available to use.");
                break;
            case SUPPORTED_APK_TOO_OLD:
                Log.d("ArCoreAvailability", availabilityName + ": The device and Android version are supported, and a version of the ARCore APK is installed, but that ARCore APK version is too old.");
                break;
            case SUPPORTED_NOT_INSTALLED:
                Log.d("ArCoreAvailability", availabilityName + ": The device and Android version are supported, but the ARCore APK is not installed.");
                break;
            case UNKNOWN_TIMED_OUT:
                Log.d("ArCoreAvailability", availabilityName + ": ARCore is not installed, and the query to check if ARCore is supported timed out." +
                        " This may be due to the device being offline.");
                break;
            case UNKNOWN_CHECKING:
                Log.d("ArCoreAvailability", availabilityName + ": ARCore is not installed, and a query has been issued to check if ARCore is is supported.");
                break;
            case UNKNOWN_ERROR:
                Log.d("ArCoreAvailability", availabilityName + ": An internal error occurred while determining ARCore availability. Check logcat for more details.");
                break;
            case UNSUPPORTED_DEVICE_NOT_CAPABLE:
                Log.d("ArCoreAvailability", availabilityName + ": ARCore is not supported on this device.");
        }
        return availability;
    }
}
