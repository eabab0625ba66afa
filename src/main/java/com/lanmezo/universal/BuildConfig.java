package com.lanmezo.universal;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    @Deprecated
    public static final String APPLICATION_ID = "com.lanmezo.universal";
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_DATE = "2020-12-18 09:58:29 UTC";
    public static final String GIT_SHA = "d332a29d";
    public static final String LIBRARY_PACKAGE_NAME = "com.lanmezo.universal";
    public static final int VERSION_CODE = 4030900;
    public static final String VERSION_NAME = "4.3.9";
    public static final boolean VERSION_SNAPSHOT = false;
    public static final int VERSION_MAJOR = 4;
    public static final int VERSION_MINOR = 3;
    public static final int VERSION_PATCH = 9;
    public static final int VERSION_BUILD = 0;
    public static final String FLAVOR = "";
}
