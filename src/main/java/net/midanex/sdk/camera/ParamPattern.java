/*
 * Checks string parameters against fixed patterns; each constant compiles its regex once and
 * decides whether null passes.
 */
package net.midanex.sdk.camera;

import java.util.regex.Pattern;

public enum ParamPattern {

  APP_ID("[a-zA-Z0-9]{0,128}"),
  UID("[^&\"#%?, ]{3,128}"),
  DISPLAY_NAME("[^\"'<>:]{0,128}", true),
  TOKEN("[a-fA-F0-9]{0,128}"),
  PIN("[0-9]{6}"),
  SUFFIX("[a-zA-Z0-9]{1,128}"),
  MPID("[a-zA-Z0-9]{30}"),
  HASH("[a-fA-F0-9]{40}", true);

  public final Pattern regex;
  private final boolean nullAllowed;

  ParamPattern(String p, boolean nullAllowed) {
    this.regex = Pattern.compile(p);
    this.nullAllowed = nullAllowed;
  }

  ParamPattern(String p) {
    this.regex = Pattern.compile(p);
    this.nullAllowed = false;
  }

  /**
   * The whole string must match, so PIN accepts "123456" but rejects "1234567"; null passes only
   * for DISPLAY_NAME and HASH.
   */
  public boolean matches(String str) {
    return str == null ? nullAllowed : regex.matcher(str).matches();
  }

  @Override
  public String toString() {
    return regex.toString();
  }

}
