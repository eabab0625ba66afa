/*
 * Holds one int constant, copied into referencing classes at compile.
 */
package com.lanmezo.extras.qos;

public final class MenuResources {
    public static final int universal_extras_qos_menu = 2131558402;
}
