/*
 * Exposes the app's files through a FileProvider whose authority is the package name plus
 * ".universalfileprovider", and grants or revokes read and write access to a content URI. Granting
 * gives both flags to each package that has an activity resolving the intent as a default match.
 * Revoking drops both flags for all holders, and does nothing on a null URI.
 */
package com.lanmezo.universal.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

@Keep
public class UniversalFileProvider extends FileProvider {
    public static String getAuthority(Context context) {
        return context.getPackageName()+".universalfileprovider";
    }

    public static void grantReadWritePermission(Context context, Intent intent, Uri uri) {
        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)){
            context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    public static void revokeReadWritePermission(Context context, Uri uri) {
        if (uri != null){
            context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }
}
