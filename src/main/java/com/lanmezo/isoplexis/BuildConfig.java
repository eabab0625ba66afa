package com.lanmezo.isoplexis;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lanmezo.isoplexis";
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_DATE = "2021-01-07 16:25:32 UTC";
    public static final String GIT_SHA = "2b123ba";
    public static final int VERSION_CODE = 10000000;
    public static final String VERSION_NAME = "1.0.0";
}
