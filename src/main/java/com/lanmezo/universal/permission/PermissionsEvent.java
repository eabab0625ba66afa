/*
 * Carries one permission answer across the SDK bus: the permissions, their grant results, the
 * rationale flags read after the answer, and whether a denial can no longer be asked again. The
 * arrays are stored as given and exposed only through allGranted and toString.
 */
package com.lanmezo.universal.permission;

import android.content.pm.PackageManager;

import java.util.Arrays;

public class PermissionsEvent {
    private final boolean[] shouldShowRationales;
    private final String[] permissions;
    private final int[] grantResults;
    private final boolean neverAskAgain;

    /**
     * Package-private, so only this package creates events.
     */
    PermissionsEvent(String[] permissions, int[] grantResults, boolean[] shouldShowRationales, boolean neverAskAgain) {
        this.permissions = permissions;
        this.grantResults = grantResults;
        this.shouldShowRationales = shouldShowRationales;
        this.neverAskAgain = neverAskAgain;
    }

    /**
     * Same rule as PermissionUtils.allGranted: true unless some entry is PERMISSION_DENIED, and
     * true for an empty array.
     */
    public boolean allGranted() {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "PermissionsEvent{" +
                "permissions=" + Arrays.toString(permissions) +
                ", grantResults=" + Arrays.toString(grantResults) +
                ", shouldShowRationales=" + Arrays.toString(shouldShowRationales) +
                ", neverAskAgain=" + neverAskAgain +
                '}';
    }
}
