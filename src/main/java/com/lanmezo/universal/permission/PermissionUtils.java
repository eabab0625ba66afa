/*
 * Checks Android runtime permissions: one helper tells whether every entry of a permission result
 * array is granted, the other whether the app already holds each permission in
 * requiredPermissions, the list of internet, camera and microphone access.
 */
package com.lanmezo.universal.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public final class PermissionUtils {
    /**
     * Only PERMISSION_DENIED counts as a refusal, and an empty array counts as granted: {} or
     * {GRANTED, GRANTED} gives true, {GRANTED, DENIED} gives false.
     */
    static boolean allGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasRequiredPermissions(Context context) {
        // Returns false at the first permission not held.
        for (String requiredPermission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(context, requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static final String[] requiredPermissions = new String[]{
            Manifest.permission.INTERNET,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };
}
