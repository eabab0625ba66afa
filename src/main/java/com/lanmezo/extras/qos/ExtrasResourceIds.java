/*
 * Integer resource identifiers used by this module, held as static final int fields.
 */
package com.lanmezo.extras.qos;

public final class ExtrasResourceIds {
    public static final int abc_action_bar_embed_tabs = 0x7f040000;
    public static final int abc_allow_stacked_button_bar = 0x7f040001;
    public static final int abc_config_actionMenuItemAllCaps = 0x7f040002;
    public static final int config_materialPreferenceIconSpaceReserved = 0x7f040003;
    public static final int mtrl_btn_textappearance_all_caps = 0x7f040004;
    /**
     * These two are given no value here and are assigned in the static block. Unlike the others,
     * they are not compile-time constants, so they cannot be used as switch case labels and are
     * read at run time rather than inlined.
     */
    public static final int universal_extras_qos_menu_restart;
    public static final int universal_extras_qos_menu_share;
    public static final int universal_feature_agent = 0x7f04000b;
    public static final int universal_feature_agent_notifications = 0x7f04000c;
    public static final int universal_feature_auto_verify_app_links = 0x7f04000d;
    public static final int universal_feature_call_overlay = 0x7f04000e;
    public static final int universal_feature_deeplink = 0x7f04000f;
    public static final int universal_feature_deeplink_scheme = 0x7f040010;
    public static final int universal_feature_deeplink_uri = 0x7f040011;
    public static final int universal_feature_fcm = 0x7f040012;
    public static final int universal_feature_loading_activity = 0x7f040013;
    public static final int universal_feature_media_export = 0x7f040014;
    public static final int universal_feature_media_export_meta = 0x7f040015;
    public static final int universal_feature_media_export_scan = 0x7f040016;
    public static final int universal_init_provider_enabled = 0x7f040017;
    public static final int universal_isPortrait = 0x7f040018;
    public static final int universal_thumbnail_elevation = 0x7f040019;
    public static final int universal_thumbnail_outline = 0x7f04001a;

    static {
        // The block runs once during class initialisation, before any code can read these two
        // fields.
        universal_extras_qos_menu_restart = 0x7f040009;
        universal_extras_qos_menu_share = 0x7f04000a;
    }
}
