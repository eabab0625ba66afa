/*
 * Holds integer identifiers for text entries as public static final int fields, each pairing a
 * name with a fixed number; there are no methods and no other state. Most fields get their number
 * from an initializer, which makes them compile-time constants that javac copies into every class
 * that reads them. Seventeen fields are declared without a value and are filled in by the static
 * block at the end, so those are read from this class at run time. All numbers share the upper
 * half 0x7f0f, are distinct, and rise as the names rise in plain character order, with the block's
 * values filling slots between their neighbours.
 */
package com.lanmezo.extras.debug;

/**
 * Final with no written constructor, so it cannot be subclassed but still gets Java's implicit
 * public no-argument constructor; every member is static, so callers use the fields through the
 * class name.
 */
public final class StringResources {

    /**
     * Lowest number in the class; from here through abc_toolbar_collapse_description the values
     * climb by exactly one per field, from 0x7f0f0005 to 0x7f0f001f, twenty-seven fields in all.
     */
    public static final int abc_action_bar_home_description = 0x7f0f0005;

    public static final int abc_action_bar_up_description = 0x7f0f0006;

    public static final int abc_action_menu_overflow_description = 0x7f0f0007;

    public static final int abc_action_mode_done = 0x7f0f0008;

    public static final int abc_activity_chooser_view_see_all = 0x7f0f0009;

    /**
     * Placed after abc_activity_chooser_view_see_all and numbered one above it (0x7f0f000a against
     * 0x7f0f0009), because '_' (0x5F) sorts before 'c' (0x63) when the two names are compared
     * character by character.
     */
    public static final int abc_activitychooserview_choose_application = 0x7f0f000a;

    public static final int abc_capital_off = 0x7f0f000b;

    public static final int abc_capital_on = 0x7f0f000c;

    /**
     * Nine shortcut label fields, alt through sym, take 0x7f0f000d to 0x7f0f0015 in alphabetical
     * order of the key word; abc_prepend_shortcut_label follows at 0x7f0f0016 because 'p' sorts
     * after 'm'.
     */
    public static final int abc_menu_alt_shortcut_label = 0x7f0f000d;

    public static final int abc_menu_ctrl_shortcut_label = 0x7f0f000e;

    public static final int abc_menu_delete_shortcut_label = 0x7f0f000f;

    public static final int abc_menu_enter_shortcut_label = 0x7f0f0010;

    public static final int abc_menu_function_shortcut_label = 0x7f0f0011;

    public static final int abc_menu_meta_shortcut_label = 0x7f0f0012;

    public static final int abc_menu_shift_shortcut_label = 0x7f0f0013;

    public static final int abc_menu_space_shortcut_label = 0x7f0f0014;

    public static final int abc_menu_sym_shortcut_label = 0x7f0f0015;

    public static final int abc_prepend_shortcut_label = 0x7f0f0016;

    /**
     * Sorts ahead of the five searchview fields because "search_" wins over "searchv" at the
     * underscore, so it holds 0x7f0f0017 and they hold 0x7f0f0018 to 0x7f0f001c.
     */
    public static final int abc_search_hint = 0x7f0f0017;

    public static final int abc_searchview_description_clear = 0x7f0f0018;

    public static final int abc_searchview_description_query = 0x7f0f0019;

    public static final int abc_searchview_description_search = 0x7f0f001a;

    public static final int abc_searchview_description_submit = 0x7f0f001b;

    public static final int abc_searchview_description_voice = 0x7f0f001c;

    public static final int abc_shareactionprovider_share_with = 0x7f0f001d;

    public static final int abc_shareactionprovider_share_with_application = 0x7f0f001e;

    public static final int abc_toolbar_collapse_description = 0x7f0f001f;

    /**
     * Steps from 0x7f0f001f on the field above to 0x7f0f0021; no field in this class holds
     * 0x7f0f0020, so a field's number cannot be worked out by counting declarations.
     */
    public static final int appbar_scrolling_view_behavior = 0x7f0f0021;

    public static final int bottom_sheet_behavior = 0x7f0f0022;

    public static final int character_counter_content_description = 0x7f0f0023;

    public static final int character_counter_pattern = 0x7f0f0024;

    /**
     * Fifteen fields share this prefix and hold 0x7f0f0025 to 0x7f0f0033 in name order, with
     * "unknown" < "unsupported" < "update" < "updating" < "wear" fixing the tail.
     */
    public static final int common_google_play_services_enable_button = 0x7f0f0025;

    public static final int common_google_play_services_enable_text = 0x7f0f0026;

    public static final int common_google_play_services_enable_title = 0x7f0f0027;

    public static final int common_google_play_services_install_button = 0x7f0f0028;

    public static final int common_google_play_services_install_text = 0x7f0f0029;

    public static final int common_google_play_services_install_title = 0x7f0f002a;

    public static final int common_google_play_services_notification_channel_name = 0x7f0f002b;

    public static final int common_google_play_services_notification_ticker = 0x7f0f002c;

    public static final int common_google_play_services_unknown_issue = 0x7f0f002d;

    public static final int common_google_play_services_unsupported_text = 0x7f0f002e;

    public static final int common_google_play_services_update_button = 0x7f0f002f;

    public static final int common_google_play_services_update_text = 0x7f0f0030;

    public static final int common_google_play_services_update_title = 0x7f0f0031;

    public static final int common_google_play_services_updating_text = 0x7f0f0032;

    public static final int common_google_play_services_wear_update_text = 0x7f0f0033;

    public static final int common_open_on_phone = 0x7f0f0034;

    public static final int common_signin_button_text = 0x7f0f0035;

    public static final int common_signin_button_text_long = 0x7f0f0036;

    /**
     * Sits between the common_ fields and expand_button_title because "cop" sorts after "com";
     * values from 0x7f0f0025 through hide_bottom_view_on_scroll_behavior at 0x7f0f003e run without
     * a gap.
     */
    public static final int copy = 0x7f0f0037;

    public static final int expand_button_title = 0x7f0f0038;

    public static final int fab_transformation_scrim_behavior = 0x7f0f0039;

    public static final int fab_transformation_sheet_behavior = 0x7f0f003a;

    public static final int fcm_fallback_notification_channel_label = 0x7f0f003b;

    public static final int gcm_defaultSenderId = 0x7f0f003c;

    public static final int google_app_id = 0x7f0f003d;

    public static final int hide_bottom_view_on_scroll_behavior = 0x7f0f003e;

    /**
     * Steps from 0x7f0f003e to 0x7f0f0040, so no field here holds 0x7f0f003f.
     */
    public static final int mtrl_chip_close_icon_content_description = 0x7f0f0040;

    public static final int not_set = 0x7f0f0041;

    public static final int password_toggle_content_description = 0x7f0f0042;

    /**
     * The four path_password fields order by their full names: the plain eye entry (0x7f0f0043)
     * comes before its two mask variants (0x7f0f0044, 0x7f0f0045), and strike_through (0x7f0f0046)
     * comes last because 's' sorts after 'e'.
     */
    public static final int path_password_eye = 0x7f0f0043;

    public static final int path_password_eye_mask_strike_through = 0x7f0f0044;

    public static final int path_password_eye_mask_visible = 0x7f0f0045;

    public static final int path_password_strike_through = 0x7f0f0046;

    public static final int preference_copied = 0x7f0f0047;

    public static final int search_menu_title = 0x7f0f0048;

    public static final int status_bar_notification_info_overflow = 0x7f0f0049;

    public static final int summary_collapsed_preference_list = 0x7f0f004a;

    /**
     * First of the universal_ names, which run from 0x7f0f004b up to universal_yes at 0x7f0f0166,
     * with several stretches between them that no field here occupies.
     */
    public static final int universal_accept = 0x7f0f004b;

    /**
     * Follows universal_accept because "acd" sorts after "acc"; the four acd fields fill
     * 0x7f0f004c to 0x7f0f004f.
     */
    public static final int universal_acd_message_estimated_wait_time = 0x7f0f004c;

    public static final int universal_acd_message_queue = 0x7f0f004d;

    public static final int universal_acd_message_ready = 0x7f0f004e;

    public static final int universal_acd_title = 0x7f0f004f;

    public static final int universal_agent_fcm_token_error = 0x7f0f0050;

    /**
     * Two notification groups of four, agent call request (0x7f0f0051 to 0x7f0f0054) and guest
     * ready (0x7f0f0055 to 0x7f0f0058), each ordered accept, deny, text, title by their last word.
     */
    public static final int universal_agent_notification_agent_call_request_accept = 0x7f0f0051;

    public static final int universal_agent_notification_agent_call_request_deny = 0x7f0f0052;

    public static final int universal_agent_notification_agent_call_request_text = 0x7f0f0053;

    public static final int universal_agent_notification_agent_call_request_title = 0x7f0f0054;

    public static final int universal_agent_notification_guest_ready_accept = 0x7f0f0055;

    public static final int universal_agent_notification_guest_ready_deny = 0x7f0f0056;

    public static final int universal_agent_notification_guest_ready_text = 0x7f0f0057;

    public static final int universal_agent_notification_guest_ready_title = 0x7f0f0058;

    public static final int universal_agent_registration_error = 0x7f0f0059;

    public static final int universal_agent_registration_success = 0x7f0f005a;

    public static final int universal_call_error_video_file = 0x7f0f005b;

    /**
     * The hangup again, confirm, no and yes fields hold 0x7f0f005c to 0x7f0f005f; further down,
     * reconnecting_cancel lands right after reconnecting (0x7f0f0061, 0x7f0f0062) because a name
     * sorts after any prefix of itself.
     */
    public static final int universal_call_hangup_again = 0x7f0f005c;

    public static final int universal_call_hangup_confirm = 0x7f0f005d;

    public static final int universal_call_hangup_no = 0x7f0f005e;

    public static final int universal_call_hangup_yes = 0x7f0f005f;

    public static final int universal_call_local_bar_label = 0x7f0f0060;

    public static final int universal_call_reconnecting = 0x7f0f0061;

    public static final int universal_call_reconnecting_cancel = 0x7f0f0062;

    public static final int universal_call_remote_bar_label = 0x7f0f0063;

    public static final int universal_call_report_ended_unexpected = 0x7f0f0064;

    public static final int universal_call_report_error = 0x7f0f0065;

    public static final int universal_call_report_locally_ended = 0x7f0f0066;

    public static final int universal_call_report_remotely_ended = 0x7f0f0067;

    public static final int universal_call_share_content_title = 0x7f0f0068;

    public static final int universal_call_share_picture_camera = 0x7f0f0069;

    public static final int universal_call_share_picture_gallery = 0x7f0f006a;

    public static final int universal_call_share_video_gallery = 0x7f0f006b;

    public static final int universal_cancel = 0x7f0f006c;

    public static final int universal_connection_error_authentication = 0x7f0f006d;

    public static final int universal_connection_error_network = 0x7f0f006e;

    public static final int universal_connection_error_unavailable = 0x7f0f006f;

    /**
     * Each field here ending in _channel_id is followed by its _channel_name one number higher:
     * here 0x7f0f0070/0x7f0f0071, then low at 0x7f0f0072/0x7f0f0073 and the plain default at
     * 0x7f0f0074/0x7f0f0075, with "high" < "low" < "notification" setting the order.
     */
    public static final int universal_default_high_notification_channel_id = 0x7f0f0070;

    public static final int universal_default_high_notification_channel_name = 0x7f0f0071;

    public static final int universal_default_low_notification_channel_id = 0x7f0f0072;

    public static final int universal_default_low_notification_channel_name = 0x7f0f0073;

    public static final int universal_default_notification_channel_id = 0x7f0f0074;

    public static final int universal_default_notification_channel_name = 0x7f0f0075;

    public static final int universal_deny = 0x7f0f0076;

    public static final int universal_dialog_accept = 0x7f0f0077;

    /**
     * Follows 0x7f0f0077 with 0x7f0f007a, so no field in this class holds 0x7f0f0078 or
     * 0x7f0f0079.
     */
    public static final int universal_dialog_camera_front = 0x7f0f007a;

    public static final int universal_dialog_camera_rear = 0x7f0f007b;

    public static final int universal_dialog_deny = 0x7f0f007c;

    public static final int universal_dialog_grant = 0x7f0f007d;

    public static final int universal_dialog_overlay_permission = 0x7f0f007e;

    public static final int universal_dialog_screen_sharing = 0x7f0f007f;

    /**
     * Jumps from 0x7f0f007f to 0x7f0f0085, so no field here holds 0x7f0f0080 through 0x7f0f0084.
     */
    public static final int universal_error_camera_unavailable = 0x7f0f0085;

    /**
     * Opens an unbroken run from 0x7f0f0086 to 0x7f0f0102, 125 numbers for the
     * universal_extras_debug_ fields, which includes every value the static block assigns.
     */
    public static final int universal_extras_debug_agent_code_caseReportId_title = 0x7f0f0086;

    /**
     * Section _category fields sort by name rather than coming first: code_category (0x7f0f0087)
     * follows code_caseReportId (0x7f0f0086) because 's' sorts before 't'.
     */
    public static final int universal_extras_debug_agent_code_category = 0x7f0f0087;

    public static final int universal_extras_debug_agent_code_isDeleted_title = 0x7f0f0088;

    public static final int universal_extras_debug_agent_code_isResent_title = 0x7f0f0089;

    public static final int universal_extras_debug_agent_code_media_title = 0x7f0f008a;

    public static final int universal_extras_debug_agent_code_mpi_title = 0x7f0f008b;

    public static final int universal_extras_debug_agent_code_recipient_title = 0x7f0f008c;

    public static final int universal_extras_debug_agent_code_reference_title = 0x7f0f008d;

    public static final int universal_extras_debug_agent_code_url_title = 0x7f0f008e;

    public static final int universal_extras_debug_agent_code_usecaseId_title = 0x7f0f008f;

    public static final int universal_extras_debug_agent_code_value_title = 0x7f0f0090;

    public static final int universal_extras_debug_agent_consent_category = 0x7f0f0091;

    public static final int universal_extras_debug_agent_consent_copyright_title = 0x7f0f0092;

    public static final int universal_extras_debug_agent_consent_description_title = 0x7f0f0093;

    public static final int universal_extras_debug_agent_consent_language_title = 0x7f0f0094;

    public static final int universal_extras_debug_agent_consent_linkLabel_title = 0x7f0f0095;

    public static final int universal_extras_debug_agent_consent_linkUrl_title = 0x7f0f0096;

    public static final int universal_extras_debug_agent_consent_negativeButton_title = 0x7f0f0097;

    public static final int universal_extras_debug_agent_consent_positiveButton_title = 0x7f0f0098;

    public static final int universal_extras_debug_agent_consent_required_title = 0x7f0f0099;

    public static final int universal_extras_debug_agent_consent_title_title = 0x7f0f009a;

    public static final int universal_extras_debug_agent_consent_version_title = 0x7f0f009b;

    /**
     * Sits between the consent and identity fields at 0x7f0f009c because "consent" < "delete" <
     * "identity".
     */
    public static final int universal_extras_debug_agent_delete = 0x7f0f009c;

    public static final int universal_extras_debug_agent_identity_category = 0x7f0f009d;

    public static final int universal_extras_debug_agent_identity_email_title = 0x7f0f009e;

    public static final int universal_extras_debug_agent_identity_environment_title = 0x7f0f009f;

    public static final int universal_extras_debug_agent_identity_fcm_token_title = 0x7f0f00a0;

    public static final int universal_extras_debug_agent_identity_hap_title = 0x7f0f00a1;

    public static final int universal_extras_debug_agent_identity_language_title = 0x7f0f00a2;

    public static final int universal_extras_debug_agent_identity_last_connection_date_title = 0x7f0f00a3;

    public static final int universal_extras_debug_agent_identity_login_title = 0x7f0f00a4;

    public static final int universal_extras_debug_agent_identity_name_title = 0x7f0f00a5;

    public static final int universal_extras_debug_agent_identity_phone_title = 0x7f0f00a6;

    public static final int universal_extras_debug_agent_identity_registration_date_title = 0x7f0f00a7;

    public static final int universal_extras_debug_agent_identity_token_title = 0x7f0f00a8;

    public static final int universal_extras_debug_agent_refresh = 0x7f0f00a9;

    public static final int universal_extras_debug_agent_summary = 0x7f0f00aa;

    public static final int universal_extras_debug_agent_title = 0x7f0f00ab;

    public static final int universal_extras_debug_agent_usecases_category = 0x7f0f00ac;

    /**
     * Holds 0x7f0f00ad, one below application_bucket_title, because '_' (0x5F) sorts before 'l'
     * (0x6C) after the shared "app".
     */
    public static final int universal_extras_debug_app_info = 0x7f0f00ad;

    public static final int universal_extras_debug_application_bucket_title = 0x7f0f00ae;

    public static final int universal_extras_debug_application_build_type_title = 0x7f0f00af;

    public static final int universal_extras_debug_application_date_title = 0x7f0f00b0;

    public static final int universal_extras_debug_application_flavor_title = 0x7f0f00b1;

    public static final int universal_extras_debug_application_git_title = 0x7f0f00b2;

    public static final int universal_extras_debug_application_installer_title = 0x7f0f00b3;

    public static final int universal_extras_debug_application_package_title = 0x7f0f00b4;

    /**
     * In each section that has both, summary sits one number below title, for example application
     * 0x7f0f00b5/0x7f0f00b6, bootstrap 0x7f0f00b9/0x7f0f00ba and device 0x7f0f00dc/0x7f0f00dd.
     */
    public static final int universal_extras_debug_application_summary = 0x7f0f00b5;

    public static final int universal_extras_debug_application_title = 0x7f0f00b6;

    public static final int universal_extras_debug_application_version_code_title = 0x7f0f00b7;

    public static final int universal_extras_debug_application_version_name_title = 0x7f0f00b8;

    public static final int universal_extras_debug_bootstrap_summary = 0x7f0f00b9;

    public static final int universal_extras_debug_bootstrap_title = 0x7f0f00ba;

    /**
     * A blank final with no initializer, so the static block must assign it exactly once; it gets
     * 0x7f0f00bb there, between bootstrap_title's 0x7f0f00ba and debug_api_summary's 0x7f0f00bc.
     * Unlike its neighbours it is not a constant variable, so a reading class fetches it at run
     * time, and it cannot serve as a switch case label or an annotation value.
     */
    public static final int universal_extras_debug_bootstrap_toast;

    /**
     * The debug_debug_ fields pair summary and title one apart from 0x7f0f00bc to 0x7f0f00d2,
     * grouped by the middle word in name order from api to strict.
     */
    public static final int universal_extras_debug_debug_api_summary = 0x7f0f00bc;

    public static final int universal_extras_debug_debug_api_title = 0x7f0f00bd;

    public static final int universal_extras_debug_debug_bandwidth_summary = 0x7f0f00be;

    public static final int universal_extras_debug_debug_bandwidth_title = 0x7f0f00bf;

    public static final int universal_extras_debug_debug_category = 0x7f0f00c0;

    public static final int universal_extras_debug_debug_display_summary = 0x7f0f00c1;

    public static final int universal_extras_debug_debug_display_title = 0x7f0f00c2;

    public static final int universal_extras_debug_debug_exception_summary = 0x7f0f00c3;

    public static final int universal_extras_debug_debug_exception_title = 0x7f0f00c4;

    public static final int universal_extras_debug_debug_fcm_summary = 0x7f0f00c5;

    public static final int universal_extras_debug_debug_fcm_title = 0x7f0f00c6;

    public static final int universal_extras_debug_debug_logcat_summary = 0x7f0f00c7;

    public static final int universal_extras_debug_debug_logcat_title = 0x7f0f00c8;

    public static final int universal_extras_debug_debug_media_summary = 0x7f0f00c9;

    public static final int universal_extras_debug_debug_media_title = 0x7f0f00ca;

    public static final int universal_extras_debug_debug_notification_summary = 0x7f0f00cb;

    public static final int universal_extras_debug_debug_notification_title = 0x7f0f00cc;

    public static final int universal_extras_debug_debug_report_summary = 0x7f0f00cd;

    public static final int universal_extras_debug_debug_report_title = 0x7f0f00ce;

    public static final int universal_extras_debug_debug_screen_summary = 0x7f0f00cf;

    public static final int universal_extras_debug_debug_screen_title = 0x7f0f00d0;

    public static final int universal_extras_debug_debug_strict_summary = 0x7f0f00d1;

    public static final int universal_extras_debug_debug_strict_title = 0x7f0f00d2;

    /**
     * Has a title but no summary, so it ends the debug_debug_ run alone at 0x7f0f00d3.
     */
    public static final int universal_extras_debug_debug_verbosity_title = 0x7f0f00d3;

    /**
     * This pair is also set in the static block, to 0x7f0f00d4 and 0x7f0f00d5, keeping the
     * id-then-name-plus-one pattern and filling the slots between 0x7f0f00d3 and
     * device_density_title's 0x7f0f00d6.
     */
    public static final int universal_extras_debug_default_notification_channel_id;

    public static final int universal_extras_debug_default_notification_channel_name;

    public static final int universal_extras_debug_device_density_title = 0x7f0f00d6;

    public static final int universal_extras_debug_device_make_title = 0x7f0f00d7;

    public static final int universal_extras_debug_device_model_title = 0x7f0f00d8;

    public static final int universal_extras_debug_device_product_title = 0x7f0f00d9;

    public static final int universal_extras_debug_device_release_title = 0x7f0f00da;

    public static final int universal_extras_debug_device_resolution_title = 0x7f0f00db;

    public static final int universal_extras_debug_device_summary = 0x7f0f00dc;

    public static final int universal_extras_debug_device_title = 0x7f0f00dd;

    /**
     * Assigned 0x7f0f00de in the static block, the one slot between device_title (0x7f0f00dd) and
     * host (0x7f0f00df).
     */
    public static final int universal_extras_debug_email;

    public static final int universal_extras_debug_host = 0x7f0f00df;

    /**
     * This field and the ten below it are all blank finals, which the static block fills with
     * 0x7f0f00e0 through 0x7f0f00ea in declaration order with no gap.
     */
    public static final int universal_extras_debug_notification_crash_text;

    public static final int universal_extras_debug_notification_crash_title;

    public static final int universal_extras_debug_notification_dump_text;

    public static final int universal_extras_debug_notification_dump_title;

    public static final int universal_extras_debug_notification_fcm_title;

    public static final int universal_extras_debug_notification_watchdog_report;

    public static final int universal_extras_debug_notification_watchdog_stop;

    public static final int universal_extras_debug_notification_watchdog_text;

    public static final int universal_extras_debug_notification_watchdog_title;

    public static final int universal_extras_debug_report_notification_channel_id;

    public static final int universal_extras_debug_report_notification_channel_name;

    /**
     * Initializers resume here at 0x7f0f00eb, one past the last static-block number in the run
     * above.
     */
    public static final int universal_extras_debug_rtcc_date_title = 0x7f0f00eb;

    public static final int universal_extras_debug_rtcc_git_title = 0x7f0f00ec;

    public static final int universal_extras_debug_rtcc_mucl_title = 0x7f0f00ed;

    public static final int universal_extras_debug_rtcc_status_title = 0x7f0f00ee;

    public static final int universal_extras_debug_rtcc_summary = 0x7f0f00ef;

    public static final int universal_extras_debug_rtcc_title = 0x7f0f00f0;

    public static final int universal_extras_debug_rtcc_version_code_title = 0x7f0f00f1;

    public static final int universal_extras_debug_rtcc_version_name_title = 0x7f0f00f2;

    /**
     * Holds 0x7f0f00f3 between rtcc_version_name_title (0x7f0f00f2) and the service channel pair
     * because "rtcc" < "scheme" < "service".
     */
    public static final int universal_extras_debug_scheme = 0x7f0f00f3;

    /**
     * Set in the static block to 0x7f0f00f4, with its name at 0x7f0f00f5, the last two
     * static-block slots in the class.
     */
    public static final int universal_extras_debug_service_notification_channel_id;

    public static final int universal_extras_debug_service_notification_channel_name;

    /**
     * The thirteen universal_extras_debug_universal_ fields close the unbroken run at 0x7f0f0102,
     * version_name being the last name in order.
     */
    public static final int universal_extras_debug_universal_api_base_url_message = 0x7f0f00f6;

    public static final int universal_extras_debug_universal_api_base_url_title = 0x7f0f00f7;

    public static final int universal_extras_debug_universal_date_title = 0x7f0f00f8;

    public static final int universal_extras_debug_universal_environment_title = 0x7f0f00f9;

    public static final int universal_extras_debug_universal_fcm_sender_title = 0x7f0f00fa;

    public static final int universal_extras_debug_universal_fcm_token_title = 0x7f0f00fb;

    public static final int universal_extras_debug_universal_features_title = 0x7f0f00fc;

    public static final int universal_extras_debug_universal_git_title = 0x7f0f00fd;

    public static final int universal_extras_debug_universal_status_title = 0x7f0f00fe;

    public static final int universal_extras_debug_universal_summary = 0x7f0f00ff;

    public static final int universal_extras_debug_universal_title = 0x7f0f0100;

    public static final int universal_extras_debug_universal_version_code_title = 0x7f0f0101;

    public static final int universal_extras_debug_universal_version_name_title = 0x7f0f0102;

    /**
     * Resumes at 0x7f0f0125 after 0x7f0f0102, so no field here holds any of the 34 numbers from
     * 0x7f0f0103 to 0x7f0f0124.
     */
    public static final int universal_feature_deeplink_scheme = 0x7f0f0125;

    public static final int universal_feature_deeplink_uri = 0x7f0f0126;

    public static final int universal_feature_deeplink_uri_quaternary = 0x7f0f0127;

    public static final int universal_feature_deeplink_uri_secondary = 0x7f0f0128;

    public static final int universal_feature_deeplink_uri_tertiary = 0x7f0f0129;

    public static final int universal_feature_fcm_sender_id = 0x7f0f012a;

    public static final int universal_feature_media_export_directory = 0x7f0f012b;

    /**
     * Follows media_export_directory's 0x7f0f012b with 0x7f0f012f, so 0x7f0f012c to 0x7f0f012e
     * belong to no field here.
     */
    public static final int universal_grant = 0x7f0f012f;

    public static final int universal_incoming_call_notification_channel_id = 0x7f0f0130;

    public static final int universal_incoming_call_notification_channel_name = 0x7f0f0131;

    public static final int universal_location_maps_marker = 0x7f0f0132;

    public static final int universal_location_play_services_required = 0x7f0f0133;

    public static final int universal_location_popup_accuracy = 0x7f0f0134;

    /**
     * Longer name starting with the one above, so it sits directly after it at 0x7f0f0135.
     */
    public static final int universal_location_popup_accuracy_format = 0x7f0f0135;

    public static final int universal_location_popup_coordinates = 0x7f0f0136;

    public static final int universal_location_popup_request_following = 0x7f0f0137;

    public static final int universal_location_popup_request_initial = 0x7f0f0138;

    public static final int universal_location_popup_timestamp = 0x7f0f0139;

    public static final int universal_location_popup_unknown_value = 0x7f0f013a;

    /**
     * Follows popup_unknown_value (0x7f0f013a) at 0x7f0f013b because 'p' sorts before 'r';
     * request_denied, request_no and request_yes then take 0x7f0f013c to 0x7f0f013e.
     */
    public static final int universal_location_request = 0x7f0f013b;

    public static final int universal_location_request_denied = 0x7f0f013c;

    public static final int universal_location_request_no = 0x7f0f013d;

    public static final int universal_location_request_yes = 0x7f0f013e;

    public static final int universal_media_export_permission_required = 0x7f0f013f;

    public static final int universal_media_toast_saved = 0x7f0f0140;

    public static final int universal_media_uploader_notification_channel_id = 0x7f0f0141;

    public static final int universal_media_uploader_notification_channel_name = 0x7f0f0142;

    /**
     * The uploader notification fields take 0x7f0f0143 to 0x7f0f0149 ordered by their state word,
     * from corrupted through uploading.
     */
    public static final int universal_media_uploader_notification_corrupted_title = 0x7f0f0143;

    public static final int universal_media_uploader_notification_failed_text = 0x7f0f0144;

    public static final int universal_media_uploader_notification_failed_title = 0x7f0f0145;

    public static final int universal_media_uploader_notification_network_text = 0x7f0f0146;

    public static final int universal_media_uploader_notification_network_title = 0x7f0f0147;

    public static final int universal_media_uploader_notification_succeeded_title = 0x7f0f0148;

    public static final int universal_media_uploader_notification_uploading_title = 0x7f0f0149;

    public static final int universal_messages_copied_to_clipboard = 0x7f0f014a;

    public static final int universal_messages_dialog_input_hint = 0x7f0f014b;

    public static final int universal_messages_dialog_title = 0x7f0f014c;

    public static final int universal_messages_quick_action_negative = 0x7f0f014d;

    public static final int universal_messages_quick_action_positive = 0x7f0f014e;

    /**
     * Sorts before the universal_notification_ fields, as a prefix of them, so it holds 0x7f0f014f
     * and they start at 0x7f0f0150.
     */
    public static final int universal_no = 0x7f0f014f;

    public static final int universal_notification_action_abort = 0x7f0f0150;

    public static final int universal_notification_action_hangup = 0x7f0f0151;

    public static final int universal_notification_overlay_text = 0x7f0f0152;

    public static final int universal_notification_overlay_title = 0x7f0f0153;

    public static final int universal_notification_text_active = 0x7f0f0154;

    public static final int universal_notification_title_active = 0x7f0f0155;

    public static final int universal_notification_title_connecting = 0x7f0f0156;

    /**
     * Jumps from 0x7f0f0156 to 0x7f0f015f, so no field here holds the eight numbers 0x7f0f0157 to
     * 0x7f0f015e.
     */
    public static final int universal_permissions_required_to_start = 0x7f0f015f;

    public static final int universal_proposition_accept = 0x7f0f0160;

    public static final int universal_proposition_confirm = 0x7f0f0161;

    public static final int universal_proposition_deny = 0x7f0f0162;

    public static final int universal_proposition_title_signature = 0x7f0f0163;

    public static final int universal_service_notification_channel_id = 0x7f0f0164;

    public static final int universal_service_notification_channel_name = 0x7f0f0165;

    public static final int universal_yes = 0x7f0f0166;

    /**
     * The two v7 fields hold the highest numbers, 0x7f0f0167 and 0x7f0f0168, because 'v' sorts
     * after 'u'.
     */
    public static final int v7_preference_off = 0x7f0f0167;

    public static final int v7_preference_on = 0x7f0f0168;

    static {
        // Runs once, when the class is initialized; the JVM triggers that on another class's first
        // read of any field set below, while reads of the initialized fields above are already
        // copied into the reader at compile time and do not start it. Java's definite-assignment
        // rule requires exactly one assignment per blank final here, so dropping or repeating a
        // line fails to compile.
        universal_extras_debug_bootstrap_toast = 0x7f0f00bb;
        // A changed number on these lines reaches callers without recompiling them, because they
        // read the field at run time; a changed initializer above reaches only classes compiled
        // afterwards, since each holds its own copy.
        universal_extras_debug_default_notification_channel_id = 0x7f0f00d4;
        universal_extras_debug_default_notification_channel_name = 0x7f0f00d5;
        universal_extras_debug_email = 0x7f0f00de;
        universal_extras_debug_notification_crash_text = 0x7f0f00e0;
        universal_extras_debug_notification_crash_title = 0x7f0f00e1;
        universal_extras_debug_notification_dump_text = 0x7f0f00e2;
        universal_extras_debug_notification_dump_title = 0x7f0f00e3;
        universal_extras_debug_notification_fcm_title = 0x7f0f00e4;
        universal_extras_debug_notification_watchdog_report = 0x7f0f00e5;
        universal_extras_debug_notification_watchdog_stop = 0x7f0f00e6;
        universal_extras_debug_notification_watchdog_text = 0x7f0f00e7;
        universal_extras_debug_notification_watchdog_title = 0x7f0f00e8;
        universal_extras_debug_report_notification_channel_id = 0x7f0f00e9;
        universal_extras_debug_report_notification_channel_name = 0x7f0f00ea;
        // Assignments run in rising number order, though Java accepts any order here because none
        // of them reads another field.
        universal_extras_debug_service_notification_channel_id = 0x7f0f00f4;
        universal_extras_debug_service_notification_channel_name = 0x7f0f00f5;
    }

}
