/*
 * Declares the integer identifiers by which the rest of the library names its string resources,
 * one public static final int per string. Each value is a compile-time constant, so Java copies it
 * into every class that reads it, and a changed value only takes effect in callers once they are
 * recompiled. The constants are sorted by name, and their values rise strictly in that same order.
 * No two share a value, and no value depends on another.
 */
package com.lanmezo.universal;

/**
 * String resource identifiers.
 */
@SuppressWarnings("unused")
public final class ResourceIds {
    /**
     * The sequence starts at 0x7f0f0005 and climbs by one per name, with the breaks noted further
     * down. Since the values are distinct constants, they may serve as case labels in one switch
     * without a duplicate-label error.
     */
    public static final int abc_action_bar_home_description = 0x7f0f0005;
    public static final int abc_action_bar_up_description = 0x7f0f0006;
    public static final int abc_action_menu_overflow_description = 0x7f0f0007;
    public static final int abc_action_mode_done = 0x7f0f0008;
    public static final int abc_activity_chooser_view_see_all = 0x7f0f0009;
    public static final int abc_activitychooserview_choose_application = 0x7f0f000a;
    public static final int abc_capital_off = 0x7f0f000b;
    public static final int abc_capital_on = 0x7f0f000c;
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
    public static final int abc_search_hint = 0x7f0f0017;
    public static final int abc_searchview_description_clear = 0x7f0f0018;
    public static final int abc_searchview_description_query = 0x7f0f0019;
    public static final int abc_searchview_description_search = 0x7f0f001a;
    public static final int abc_searchview_description_submit = 0x7f0f001b;
    public static final int abc_searchview_description_voice = 0x7f0f001c;
    public static final int abc_shareactionprovider_share_with = 0x7f0f001d;
    public static final int abc_shareactionprovider_share_with_application = 0x7f0f001e;
    /**
     * This is the last value before the first break in the run.
     */
    public static final int abc_toolbar_collapse_description = 0x7f0f001f;
    /**
     * No constant holds 0x7f0f0020, so the run skips from 0x7f0f001f here to 0x7f0f0021. Code must
     * never work out one identifier by adding an offset to another; it has to name the constant.
     */
    public static final int appbar_scrolling_view_behavior = 0x7f0f0021;
    public static final int bottom_sheet_behavior = 0x7f0f0022;
    public static final int character_counter_content_description = 0x7f0f0023;
    public static final int character_counter_pattern = 0x7f0f0024;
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
    public static final int copy = 0x7f0f0037;
    public static final int expand_button_title = 0x7f0f0038;
    public static final int fab_transformation_scrim_behavior = 0x7f0f0039;
    public static final int fab_transformation_sheet_behavior = 0x7f0f003a;
    public static final int fcm_fallback_notification_channel_label = 0x7f0f003b;
    public static final int gcm_defaultSenderId = 0x7f0f003c;
    public static final int google_app_id = 0x7f0f003d;
    /**
     * This is the last value before the second break; 0x7f0f003f is not assigned to any name.
     */
    public static final int hide_bottom_view_on_scroll_behavior = 0x7f0f003e;
    /**
     * The run restarts at 0x7f0f0040, one past the value no name holds.
     */
    public static final int mtrl_chip_close_icon_content_description = 0x7f0f0040;
    public static final int not_set = 0x7f0f0041;
    public static final int password_toggle_content_description = 0x7f0f0042;
    public static final int path_password_eye = 0x7f0f0043;
    public static final int path_password_eye_mask_strike_through = 0x7f0f0044;
    public static final int path_password_eye_mask_visible = 0x7f0f0045;
    public static final int path_password_strike_through = 0x7f0f0046;
    public static final int preference_copied = 0x7f0f0047;
    public static final int search_menu_title = 0x7f0f0048;
    public static final int status_bar_notification_info_overflow = 0x7f0f0049;
    public static final int summary_collapsed_preference_list = 0x7f0f004a;
    public static final int universal_accept = 0x7f0f004b;
    public static final int universal_acd_message_estimated_wait_time = 0x7f0f004c;
    public static final int universal_acd_message_queue = 0x7f0f004d;
    public static final int universal_acd_message_ready = 0x7f0f004e;
    public static final int universal_acd_title = 0x7f0f004f;
    public static final int universal_agent_fcm_token_error = 0x7f0f0050;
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
     * The constants come in id and name pairs under a shared stem, and each id sorts just before
     * its name, so the id always holds the lower value. Here that is 0x7f0f0070 for the id and
     * 0x7f0f0071 for the name.
     */
    public static final int universal_default_high_notification_channel_id = 0x7f0f0070;
    public static final int universal_default_high_notification_channel_name = 0x7f0f0071;
    public static final int universal_default_low_notification_channel_id = 0x7f0f0072;
    public static final int universal_default_low_notification_channel_name = 0x7f0f0073;
    public static final int universal_default_notification_channel_id = 0x7f0f0074;
    public static final int universal_default_notification_channel_name = 0x7f0f0075;
    public static final int universal_deny = 0x7f0f0076;
    public static final int universal_dialog_accept = 0x7f0f0077;
    public static final int universal_dialog_activate_camera = 0x7f0f0078;
    public static final int universal_dialog_activate_microphone = 0x7f0f0079;
    public static final int universal_dialog_camera_front = 0x7f0f007a;
    public static final int universal_dialog_camera_rear = 0x7f0f007b;
    public static final int universal_dialog_deny = 0x7f0f007c;
    public static final int universal_dialog_grant = 0x7f0f007d;
    public static final int universal_dialog_overlay_permission = 0x7f0f007e;
    public static final int universal_dialog_screen_sharing = 0x7f0f007f;
    public static final int universal_dialog_switch_role = 0x7f0f0080;
    public static final int universal_displayname_info = 0x7f0f0081;
    public static final int universal_displayname_ok = 0x7f0f0082;
    public static final int universal_displayname_skip = 0x7f0f0083;
    public static final int universal_displayname_title = 0x7f0f0084;
    /**
     * This is the last value before the largest break: the next constant jumps from 0x7f0f0085 to
     * 0x7f0f0124, and no name in this class holds a value in between.
     */
    public static final int universal_error_camera_unavailable = 0x7f0f0085;
    /**
     * The universal_feature_ names run from 0x7f0f0124 to 0x7f0f012e, eleven constants with no
     * break between them.
     */
    public static final int universal_feature_ar = 0x7f0f0124;
    public static final int universal_feature_deeplink_scheme = 0x7f0f0125;
    public static final int universal_feature_deeplink_uri = 0x7f0f0126;
    public static final int universal_feature_deeplink_uri_quaternary = 0x7f0f0127;
    public static final int universal_feature_deeplink_uri_secondary = 0x7f0f0128;
    public static final int universal_feature_deeplink_uri_tertiary = 0x7f0f0129;
    public static final int universal_feature_fcm_sender_id = 0x7f0f012a;
    public static final int universal_feature_media_export_directory = 0x7f0f012b;
    public static final int universal_feature_ocr = 0x7f0f012c;
    public static final int universal_feature_offline = 0x7f0f012d;
    public static final int universal_feature_start = 0x7f0f012e;
    public static final int universal_grant = 0x7f0f012f;
    /**
     * This is another id and name pair, 0x7f0f0130 and 0x7f0f0131, kept in the same id-then-name
     * order as the pairs above.
     */
    public static final int universal_incoming_call_notification_channel_id = 0x7f0f0130;
    public static final int universal_incoming_call_notification_channel_name = 0x7f0f0131;
    public static final int universal_location_maps_marker = 0x7f0f0132;
    public static final int universal_location_play_services_required = 0x7f0f0133;
    public static final int universal_location_popup_accuracy = 0x7f0f0134;
    /**
     * The _format name sorts after plain universal_location_popup_accuracy, so it takes the next
     * value, 0x7f0f0135, one above 0x7f0f0134.
     */
    public static final int universal_location_popup_accuracy_format = 0x7f0f0135;
    public static final int universal_location_popup_coordinates = 0x7f0f0136;
    public static final int universal_location_popup_request_following = 0x7f0f0137;
    public static final int universal_location_popup_request_initial = 0x7f0f0138;
    public static final int universal_location_popup_timestamp = 0x7f0f0139;
    public static final int universal_location_popup_unknown_value = 0x7f0f013a;
    public static final int universal_location_request = 0x7f0f013b;
    public static final int universal_location_request_denied = 0x7f0f013c;
    public static final int universal_location_request_no = 0x7f0f013d;
    public static final int universal_location_request_yes = 0x7f0f013e;
    public static final int universal_media_export_permission_required = 0x7f0f013f;
    public static final int universal_media_toast_saved = 0x7f0f0140;
    public static final int universal_media_uploader_notification_channel_id = 0x7f0f0141;
    public static final int universal_media_uploader_notification_channel_name = 0x7f0f0142;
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
    public static final int universal_no = 0x7f0f014f;
    public static final int universal_notification_action_abort = 0x7f0f0150;
    public static final int universal_notification_action_hangup = 0x7f0f0151;
    public static final int universal_notification_overlay_text = 0x7f0f0152;
    public static final int universal_notification_overlay_title = 0x7f0f0153;
    public static final int universal_notification_text_active = 0x7f0f0154;
    public static final int universal_notification_title_active = 0x7f0f0155;
    public static final int universal_notification_title_connecting = 0x7f0f0156;
    public static final int universal_offline_media_cancel_action = 0x7f0f0157;
    public static final int universal_offline_media_pause_action = 0x7f0f0158;
    public static final int universal_offline_media_resume_action = 0x7f0f0159;
    /**
     * The offline media uploader pair sorts among the universal_offline_ names, not beside the
     * universal_media_uploader_ pair. That is why their values, 0x7f0f015a and 0x7f0f015b, are far
     * from 0x7f0f0141 and 0x7f0f0142.
     */
    public static final int universal_offline_media_uploader_notification_channel_id = 0x7f0f015a;
    public static final int universal_offline_media_uploader_notification_channel_name = 0x7f0f015b;
    public static final int universal_offline_media_uploader_notification_paused_title = 0x7f0f015c;
    public static final int universal_offline_media_uploader_notification_pausing_title = 0x7f0f015d;
    public static final int universal_offline_media_uploader_notification_uploading_title = 0x7f0f015e;
    public static final int universal_permissions_required_to_start = 0x7f0f015f;
    public static final int universal_proposition_accept = 0x7f0f0160;
    public static final int universal_proposition_confirm = 0x7f0f0161;
    public static final int universal_proposition_deny = 0x7f0f0162;
    public static final int universal_proposition_title_signature = 0x7f0f0163;
    public static final int universal_service_notification_channel_id = 0x7f0f0164;
    public static final int universal_service_notification_channel_name = 0x7f0f0165;
    public static final int universal_yes = 0x7f0f0166;
    /**
     * The last two names, beginning v7_, sort after every universal_ name and end the run at
     * 0x7f0f0168.
     */
    public static final int v7_preference_off = 0x7f0f0167;
    public static final int v7_preference_on = 0x7f0f0168;
}
