/*
 * Maps a fixed set of Android permission strings to enum values, and reports for each one whether
 * the running process holds it and the description the system gives for it.
 */
package net.midanex.sdk.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Process;

public enum Permission {
    INTERNET("android.permission.INTERNET"),
    CAMERA("android.permission.CAMERA"),
    RECORD_AUDIO("android.permission.RECORD_AUDIO"),
    MODIFY_AUDIO_SETTINGS("android.permission.MODIFY_AUDIO_SETTINGS"),
    BLUETOOTH("android.permission.BLUETOOTH"),
    READ_PHONE_STATE("android.permission.READ_PHONE_STATE");

    private final String permission;
    Permission(String permission) {
        this.permission = permission;
    }

    public String getDescription(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();

            PermissionInfo permissionInfo;
            permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);

            CharSequence desc = permissionInfo.loadDescription(packageManager);
            // Falls back to the raw permission string when the system has no description, the same
            // result as when the permission is unknown.
            return desc != null ? desc.toString() : permission;
        } catch (PackageManager.NameNotFoundException e) {
            return permission;
        }
    }

    public boolean isGranted(Context context) {
        // Checks against this process's own pid and uid, so the answer is about the running app
        // itself.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public String getName() {
        return permission;
    }
}
