/*
 * Holds two named int constants, 2131558400 and 2131558401. Both are assigned in a static
 * initializer rather than at their declarations.
 */
package com.lanmezo.extras.debug;

public final class MenuResources {
    public static final int universal_extras_debug_menu_agent;
    public static final int universal_extras_debug_menu_debug;

    static {
        universal_extras_debug_menu_agent = 2131558400;
        universal_extras_debug_menu_debug = 2131558401;
    }
}
