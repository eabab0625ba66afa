/*
 * Stand-in for com.google.ar.core.ArCoreApk of ARCore (com.google.ar:core), which is not served:
 * the check and install of the ARCore service. Here ARCore is always supported and installed.
 */
package com.google.ar.core;

import android.app.Activity;
import android.content.Context;

import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

public class ArCoreApk {

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        SUPPORTED_INSTALLED,
        SUPPORTED_APK_TOO_OLD,
        SUPPORTED_NOT_INSTALLED,
        UNKNOWN_TIMED_OUT,
        UNKNOWN_CHECKING,
        UNKNOWN_ERROR,
        UNSUPPORTED_DEVICE_NOT_CAPABLE;

        /** The check is still running: ask again later. */
        public boolean isTransient() {
            return this == UNKNOWN_CHECKING;
        }

        public boolean isUnknown() {
            return name().startsWith("UNKNOWN_");
        }

        public boolean isSupported() {
            return name().startsWith("SUPPORTED_");
        }

        public boolean isUnsupported() {
            return name().startsWith("UNSUPPORTED_");
        }
    }

    public enum InstallStatus {
        INSTALLED,
        INSTALL_REQUESTED
    }

    public enum InstallBehavior {
        REQUIRED
    }

    public enum UserMessageType {
        FEATURE
    }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    /** SUPPORTED_INSTALLED: the stand-in's ARCore is part of the app. */
    public Availability checkAvailability(Context context) {
        return Availability.SUPPORTED_INSTALLED;
    }

    /** INSTALLED: there is nothing to install or update, so no installer is started. */
    public InstallStatus requestInstall(Activity activity, boolean userRequestedInstall,
            InstallBehavior installBehavior, UserMessageType messageType)
            throws UnavailableDeviceNotCompatibleException, UnavailableUserDeclinedInstallationException {
        return InstallStatus.INSTALLED;
    }
}
