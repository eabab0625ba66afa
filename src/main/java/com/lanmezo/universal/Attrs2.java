/*
 * Assigns an int identifier to each named attribute entry, using only public static final fields
 * and no methods. Values climb in declaration order from 2130968576 to 2130968602. The static
 * block supplies the fields that are declared without a value.
 */
package com.lanmezo.universal;

public final class Attrs2 {
    public static final int abc_action_bar_embed_tabs = 2130968576;
    public static final int abc_allow_stacked_button_bar = 2130968577;
    public static final int abc_config_actionMenuItemAllCaps = 2130968578;
    public static final int config_materialPreferenceIconSpaceReserved = 2130968579;
    public static final int mtrl_btn_textappearance_all_caps = 2130968580;
    /**
     * First of twelve blank finals filled in below. They are not compile-time constants, so they
     * are read from this class at run time rather than copied into callers, and they cannot be
     * switch case labels.
     */
    public static final int universal_feature_agent;
    public static final int universal_feature_agent_notifications;
    public static final int universal_feature_auto_verify_app_links;
    public static final int universal_feature_call_overlay;
    public static final int universal_feature_deeplink;
    public static final int universal_feature_deeplink_scheme;
    public static final int universal_feature_deeplink_uri;
    public static final int universal_feature_fcm;
    public static final int universal_feature_loading_activity;
    public static final int universal_feature_media_export;
    public static final int universal_feature_media_export_meta;
    public static final int universal_feature_media_export_scan;
    public static final int universal_init_provider_enabled = 2130968599;
    public static final int universal_isPortrait;
    public static final int universal_thumbnail_elevation;
    public static final int universal_thumbnail_outline;

    static {
        // Numbering jumps here from 2130968580 (mtrl_btn_textappearance_all_caps) to 2130968587,
        // so 2130968581 to 2130968586 belong to no field in this class. The block must assign each
        // blank final exactly once, or the class will not compile.
        universal_feature_agent = 2130968587;
        universal_feature_agent_notifications = 2130968588;
        universal_feature_auto_verify_app_links = 2130968589;
        universal_feature_call_overlay = 2130968590;
        universal_feature_deeplink = 2130968591;
        universal_feature_deeplink_scheme = 2130968592;
        universal_feature_deeplink_uri = 2130968593;
        universal_feature_fcm = 2130968594;
        universal_feature_loading_activity = 2130968595;
        universal_feature_media_export = 2130968596;
        universal_feature_media_export_meta = 2130968597;
        universal_feature_media_export_scan = 2130968598;
        universal_isPortrait = 2130968600;
        universal_thumbnail_elevation = 2130968601;
        universal_thumbnail_outline = 2130968602;
    }
}
