/*
 * Resolves a BuildConfig class by reflection so its static fields can be read by name. The
 * single-argument constructor loads "<package>.BuildConfig" directly. The Context constructor
 * first tries the app's own package; if that class is absent, it reads a manifest meta-data entry
 * naming another package and tries that instead, logging a hint when nothing is found. Either way
 * the result, possibly null, is fixed in buildConfigClass, and getBuildConfigField reads from it
 * afterwards.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;

public class BuildConfigResolver {

    /**
     * Null when no BuildConfig class could be loaded; each constructor sets it exactly once.
     */
    private final Class<?> buildConfigClass;

    public BuildConfigResolver(String packageName) {
        Class<?> buildConfigClass = null;
        try {
            buildConfigClass = loadBuildConfig(packageName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        this.buildConfigClass = buildConfigClass;
    }

    /**
     * Appends ".BuildConfig" to the package, so package "a.b" loads class "a.b.BuildConfig";
     * throws when no such class can be found.
     */
    private static Class<?> loadBuildConfig(String packageName) throws ClassNotFoundException {
        return Class.forName(packageName + ".BuildConfig");
    }

    /**
     * Looks the field up among the class's own declared fields and reads it with a null receiver,
     * so only static fields give a value. A missing or non-static field, or any reflection
     * failure, yields null. When no class was resolved, the requested name itself is returned.
     */
    public Object getBuildConfigField(String name) {
        if (buildConfigClass == null) return name;
        try {
            Field field = buildConfigClass.getDeclaredField(name);
            return field.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    public BuildConfigResolver(Context context, Class<?> referenceClass) {
        Class<?> buildConfigClass = null;

        final String packageName = context.getPackageName();
        try {
            buildConfigClass = loadBuildConfig(packageName);
        } catch (ClassNotFoundException e) {
            final PackageManager pm = context.getPackageManager();
            try {
                // This lookup runs only after the app's own package failed; GET_META_DATA is
                // needed for the metaData bundle to be filled.
                final ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                final Bundle metaData = applicationInfo.metaData;

                final Package referencePackage = referenceClass.getPackage();
                if (referencePackage != null) {
                    // The key is derived from the reference class's package, so a reference class
                    // in package "x.y" reads the entry "x.y.context".
                    final String originalPackageKey = referencePackage.getName() + ".context";
                    if (metaData != null && metaData.containsKey(originalPackageKey)) {
                        final String originalPackage = metaData.getString(originalPackageKey);
                        try {
                            buildConfigClass = loadBuildConfig(originalPackage);
                        } catch (ClassNotFoundException e1) {
                            String msg = "Unable to find fallback " + originalPackage + ".BuildConfig class.\n";
                            msg += "This file might have been removed during the build. Add this rule to your Proguard config:\n";
                            msg += "-keep class " + originalPackage + ".BuildConfig { *; }";

                            Log.e(referenceClass.getSimpleName(), msg, e1);
                        }
                    } else {
                        String msg = "Unable to find " + packageName + ".BuildConfig class.\n";
                        msg += "This file might have been removed during the build. Add this rule to your Proguard config:\n";
                        msg += "-keep class " + packageName + ".BuildConfig { *; }\n";
                        msg += "Or the PackageName might be different from the applicationId. Add this meta-data to your AndroidManifest file:\n";
                        msg += "<meta-data android:name=\"" + originalPackageKey + "\" android:value=\"ORIGINAL-PACKAGE-NAME-HERE\" />";

                        Log.e(referenceClass.getSimpleName(), msg);
                    }
                }
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
        }
        this.buildConfigClass = buildConfigClass;
    }

}
