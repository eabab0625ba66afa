/*
 * Holds integer identifiers for XML entries, numbered 0x7f120000 through 0x7f120008 without a gap.
 * The backup rules and both file provider paths fields are compile-time constants copied into
 * callers. The six preference fields are blank finals set by the static block and read from this
 * class at run time.
 */
package com.lanmezo.extras.debug;

public final class XmlResources {

    public static final int universal_backup_rules = 0x7f120000;

    public static final int universal_extras_debug_file_provider_paths = 0x7f120001;

    public static final int universal_extras_debug_preferences;

    public static final int universal_extras_debug_preferences_agent;

    public static final int universal_extras_debug_preferences_application;

    public static final int universal_extras_debug_preferences_device;

    public static final int universal_extras_debug_preferences_rtcc;

    public static final int universal_extras_debug_preferences_universal;

    public static final int universal_file_provider_paths = 0x7f120008;

    static {
        // Assigns 0x7f120002 through 0x7f120007 in order, filling the slots between the two file
        // provider constants, 0x7f120001 and 0x7f120008.
        universal_extras_debug_preferences = 0x7f120002;
        universal_extras_debug_preferences_agent = 0x7f120003;
        universal_extras_debug_preferences_application = 0x7f120004;
        universal_extras_debug_preferences_device = 0x7f120005;
        universal_extras_debug_preferences_rtcc = 0x7f120006;
        universal_extras_debug_preferences_universal = 0x7f120007;
    }

}
