package net.midanex.sdk;

/**
 * Build details of the SDK, read by the debug screens by reflection. The values are those Rtcc
 * logs when it loads.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2030400;
  public static final String VERSION_NAME = "2.3.4";
  public static final int VERSION_MUCL = 260788915;
  public static final String BUILD_DATE = "2020-12-02 13:31:22 UTC";
  public static final String GIT_SHA = "22a6e34";
}
