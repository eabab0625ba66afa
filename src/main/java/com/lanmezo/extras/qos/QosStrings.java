/*
 * Holds only public static final int constants with literal values. These are compile-time
 * constants that javac copies into every class that reads them. After a value changes, every class
 * using it must be recompiled, or it keeps the old number. The class declares no methods.
 */
package com.lanmezo.extras.qos;

public final class QosStrings {

	/**
	 * Declaration order does not follow numeric order: start_message is declared before
	 * start_button but holds the larger value. Code must not rely on either order.
	 */
	public static final int universal_extras_qos_activity_name = 2131689732;
	public static final int universal_extras_qos_start_message = 2131689740;
	public static final int universal_extras_qos_start_button = 2131689739;
	public static final int not_set = 2131689537;

	public static final int universal_extras_qos_stepper_hardware_title = 2131689753;
	public static final int universal_extras_qos_stepper_network_title = 2131689755;
	public static final int universal_extras_qos_stepper_call_title = 2131689744;
	public static final int universal_extras_qos_stepper_camera_title = 2131689748;
	public static final int universal_extras_qos_stepper_camera_autofocus = 2131689746;
	public static final int universal_extras_qos_stepper_camera_flashlight = 2131689747;
	public static final int universal_extras_qos_stepper_camera_usb = 2131689749;

	public static final int universal_extras_qos_stepper_hardware_cpu = 2131689752;
	public static final int universal_extras_qos_stepper_hardware_battery = 2131689751;
	public static final int universal_extras_qos_stepper_network_latency = 2131689754;

	//results
	public static final int universal_extras_qos_stepper_results_message_success = 2131689758;
	/**
	 * Being compile-time int constants, these can serve as switch case labels. Turning any of them
	 * into a computed value would break such uses.
	 */
	public static final int universal_extras_qos_stepper_results_message_warning = 2131689759;
	public static final int universal_extras_qos_stepper_results_message_failure = 2131689756;
	public static final int universal_extras_qos_menu_restart = 2131689733;
	public static final int universal_extras_qos_stepper_results_message_failure_upload = 2131689757;
	public static final int universal_extras_qos_menu_share = 2131689734;

	public static final int universal_extras_qos_stepper_results_title = 2131689760;
	public static final int universal_extras_qos_stepper_results_title_success = 2131689762;
	public static final int universal_extras_qos_stepper_results_title_warning = 2131689763;
	public static final int universal_extras_qos_stepper_results_title_failure = 2131689761;

	public static final int universal_extras_qos_stepper_camera_zoom = 2131689750;
	public static final int universal_extras_qos_stepper_call_item_uplink = 2131689743;
	public static final int universal_extras_qos_stepper_call_item_downlink = 2131689742;
	public static final int universal_extras_qos_stepper_call_eta = 2131689741;
	public static final int universal_extras_qos_stepper_call_video_info = 2131689745;

	//notification related
	public static final int universal_extras_qos_notification_title = 2131689738;
	public static final int universal_extras_qos_notification_action_stop = 2131689735;
	public static final int universal_extras_qos_notification_channel_id = 2131689736;
	public static final int universal_extras_qos_notification_channel_name = 2131689737;

	public static final int abc_action_bar_home_description = 2131689477;
	public static final int abc_action_bar_up_description = 2131689478;
	public static final int abc_action_menu_overflow_description = 2131689479;
	public static final int abc_action_mode_done = 2131689480;
	public static final int abc_activity_chooser_view_see_all = 2131689481;
	public static final int abc_activitychooserview_choose_application = 2131689482;
	public static final int abc_capital_off = 2131689483;
	public static final int abc_capital_on = 2131689484;
	public static final int abc_menu_alt_shortcut_label = 2131689485;
	public static final int abc_menu_ctrl_shortcut_label = 2131689486;
	public static final int abc_menu_delete_shortcut_label = 2131689487;
	public static final int abc_menu_enter_shortcut_label = 2131689488;
	public static final int abc_menu_function_shortcut_label = 2131689489;
	public static final int abc_menu_meta_shortcut_label = 2131689490;
	public static final int abc_menu_shift_shortcut_label = 2131689491;
	public static final int abc_menu_space_shortcut_label = 2131689492;
	public static final int abc_menu_sym_shortcut_label = 2131689493;
	public static final int abc_prepend_shortcut_label = 2131689494;
	public static final int abc_search_hint = 2131689495;
	public static final int abc_searchview_description_clear = 2131689496;
	public static final int abc_searchview_description_query = 2131689497;
	public static final int abc_searchview_description_search = 2131689498;
	public static final int abc_searchview_description_submit = 2131689499;
	public static final int abc_searchview_description_voice = 2131689500;
	public static final int abc_shareactionprovider_share_with = 2131689501;
	public static final int abc_shareactionprovider_share_with_application = 2131689502;
	public static final int abc_toolbar_collapse_description = 2131689503;
	/**
	 * The sequence skips a value here, since 2131689504 is absent. No constant can be derived by
	 * offsetting another.
	 */
	public static final int appbar_scrolling_view_behavior = 2131689505;
	public static final int bottom_sheet_behavior = 2131689506;
	public static final int character_counter_content_description = 2131689507;
	public static final int character_counter_pattern = 2131689508;
	public static final int common_google_play_services_enable_button = 2131689509;
	public static final int common_google_play_services_enable_text = 2131689510;
	public static final int common_google_play_services_enable_title = 2131689511;
	public static final int common_google_play_services_install_button = 2131689512;
	public static final int common_google_play_services_install_text = 2131689513;
	public static final int common_google_play_services_install_title = 2131689514;
	public static final int common_google_play_services_notification_channel_name = 2131689515;
	public static final int common_google_play_services_notification_ticker = 2131689516;
	public static final int common_google_play_services_unknown_issue = 2131689517;
	public static final int common_google_play_services_unsupported_text = 2131689518;
	public static final int common_google_play_services_update_button = 2131689519;
	public static final int common_google_play_services_update_text = 2131689520;
	public static final int common_google_play_services_update_title = 2131689521;
	public static final int common_google_play_services_updating_text = 2131689522;
	public static final int common_google_play_services_wear_update_text = 2131689523;
	public static final int common_open_on_phone = 2131689524;
	public static final int common_signin_button_text = 2131689525;
	public static final int common_signin_button_text_long = 2131689526;
	public static final int copy = 2131689527;
	public static final int expand_button_title = 2131689528;
	public static final int fab_transformation_scrim_behavior = 2131689529;
	public static final int fab_transformation_sheet_behavior = 2131689530;
	public static final int fcm_fallback_notification_channel_label = 2131689531;
	public static final int gcm_defaultSenderId = 2131689532;
	public static final int google_app_id = 2131689533;
	public static final int hide_bottom_view_on_scroll_behavior = 2131689534;
	public static final int mtrl_chip_close_icon_content_description = 2131689536;
	public static final int password_toggle_content_description = 2131689538;
	public static final int path_password_eye = 2131689539;
	public static final int path_password_eye_mask_strike_through = 2131689540;
	public static final int path_password_eye_mask_visible = 2131689541;
	public static final int path_password_strike_through = 2131689542;
	public static final int preference_copied = 2131689543;
	public static final int search_menu_title = 2131689544;
	public static final int status_bar_notification_info_overflow = 2131689545;
	public static final int summary_collapsed_preference_list = 2131689546;
	public static final int universal_accept = 2131689547;
	public static final int universal_acd_message_estimated_wait_time = 2131689548;
	public static final int universal_acd_message_queue = 2131689549;
	public static final int universal_acd_message_ready = 2131689550;
	public static final int universal_acd_title = 2131689551;
	public static final int universal_agent_fcm_token_error = 2131689552;
	public static final int universal_agent_notification_agent_call_request_accept = 2131689553;
	public static final int universal_agent_notification_agent_call_request_deny = 2131689554;
	public static final int universal_agent_notification_agent_call_request_text = 2131689555;
	public static final int universal_agent_notification_agent_call_request_title = 2131689556;
	public static final int universal_agent_notification_guest_ready_accept = 2131689557;
	public static final int universal_agent_notification_guest_ready_deny = 2131689558;
	public static final int universal_agent_notification_guest_ready_text = 2131689559;
	public static final int universal_agent_notification_guest_ready_title = 2131689560;
	public static final int universal_agent_registration_error = 2131689561;
	public static final int universal_agent_registration_success = 2131689562;
	public static final int universal_call_error_video_file = 2131689563;
	public static final int universal_call_hangup_again = 2131689564;
	public static final int universal_call_hangup_confirm = 2131689565;
	public static final int universal_call_hangup_no = 2131689566;
	public static final int universal_call_hangup_yes = 2131689567;
	public static final int universal_call_local_bar_label = 2131689568;
	public static final int universal_call_reconnecting = 2131689569;
	public static final int universal_call_reconnecting_cancel = 2131689570;
	public static final int universal_call_remote_bar_label = 2131689571;
	public static final int universal_call_report_ended_unexpected = 2131689572;
	public static final int universal_call_report_error = 2131689573;
	public static final int universal_call_report_locally_ended = 2131689574;
	public static final int universal_call_report_remotely_ended = 2131689575;
	public static final int universal_call_share_content_title = 2131689576;
	public static final int universal_call_share_picture_camera = 2131689577;
	public static final int universal_call_share_picture_gallery = 2131689578;
	public static final int universal_call_share_video_gallery = 2131689579;
	public static final int universal_cancel = 2131689580;
	public static final int universal_connection_error_authentication = 2131689581;
	public static final int universal_connection_error_network = 2131689582;
	public static final int universal_connection_error_unavailable = 2131689583;
	public static final int universal_default_high_notification_channel_id = 2131689584;
	public static final int universal_default_high_notification_channel_name = 2131689585;
	public static final int universal_default_low_notification_channel_id = 2131689586;
	public static final int universal_default_low_notification_channel_name = 2131689587;
	public static final int universal_default_notification_channel_id = 2131689588;
	public static final int universal_default_notification_channel_name = 2131689589;
	public static final int universal_deny = 2131689590;
	public static final int universal_dialog_accept = 2131689591;
	public static final int universal_dialog_camera_front = 2131689594;
	public static final int universal_dialog_camera_rear = 2131689595;
	public static final int universal_dialog_deny = 2131689596;
	public static final int universal_dialog_grant = 2131689597;
	public static final int universal_dialog_overlay_permission = 2131689598;
	public static final int universal_dialog_screen_sharing = 2131689599;
	public static final int universal_error_camera_unavailable = 2131689605;
	public static final int universal_feature_deeplink_scheme = 2131689765;
	public static final int universal_feature_deeplink_uri = 2131689766;
	public static final int universal_feature_deeplink_uri_quaternary = 2131689767;
	public static final int universal_feature_deeplink_uri_secondary = 2131689768;
	public static final int universal_feature_deeplink_uri_tertiary = 2131689769;
	public static final int universal_feature_fcm_sender_id = 2131689770;
	public static final int universal_feature_media_export_directory = 2131689771;
	public static final int universal_grant = 2131689775;
	public static final int universal_incoming_call_notification_channel_id = 2131689776;
	public static final int universal_incoming_call_notification_channel_name = 2131689777;
	public static final int universal_location_maps_marker = 2131689778;
	public static final int universal_location_play_services_required = 2131689779;
	public static final int universal_location_popup_accuracy = 2131689780;
	public static final int universal_location_popup_accuracy_format = 2131689781;
	public static final int universal_location_popup_coordinates = 2131689782;
	public static final int universal_location_popup_request_following = 2131689783;
	public static final int universal_location_popup_request_initial = 2131689784;
	public static final int universal_location_popup_timestamp = 2131689785;
	public static final int universal_location_popup_unknown_value = 2131689786;
	public static final int universal_location_request = 2131689787;
	public static final int universal_location_request_denied = 2131689788;
	public static final int universal_location_request_no = 2131689789;
	public static final int universal_location_request_yes = 2131689790;
	public static final int universal_media_export_permission_required = 2131689791;
	public static final int universal_media_toast_saved = 2131689792;
	public static final int universal_media_uploader_notification_channel_id = 2131689793;
	public static final int universal_media_uploader_notification_channel_name = 2131689794;
	public static final int universal_media_uploader_notification_corrupted_title = 2131689795;
	public static final int universal_media_uploader_notification_failed_text = 2131689796;
	public static final int universal_media_uploader_notification_failed_title = 2131689797;
	public static final int universal_media_uploader_notification_network_text = 2131689798;
	public static final int universal_media_uploader_notification_network_title = 2131689799;
	public static final int universal_media_uploader_notification_succeeded_title = 2131689800;
	public static final int universal_media_uploader_notification_uploading_title = 2131689801;
	public static final int universal_messages_copied_to_clipboard = 2131689802;
	public static final int universal_messages_dialog_input_hint = 2131689803;
	public static final int universal_messages_dialog_title = 2131689804;
	public static final int universal_messages_quick_action_negative = 2131689805;
	public static final int universal_messages_quick_action_positive = 2131689806;
	public static final int universal_no = 2131689807;
	public static final int universal_notification_action_abort = 2131689808;
	public static final int universal_notification_action_hangup = 2131689809;
	public static final int universal_notification_overlay_text = 2131689810;
	public static final int universal_notification_overlay_title = 2131689811;
	public static final int universal_notification_text_active = 2131689812;
	public static final int universal_notification_title_active = 2131689813;
	public static final int universal_notification_title_connecting = 2131689814;
	public static final int universal_permissions_required_to_start = 2131689823;
	public static final int universal_proposition_accept = 2131689824;
	public static final int universal_proposition_confirm = 2131689825;
	public static final int universal_proposition_deny = 2131689826;
	public static final int universal_proposition_title_signature = 2131689827;
	public static final int universal_service_notification_channel_id = 2131689828;
	public static final int universal_service_notification_channel_name = 2131689829;
	public static final int universal_yes = 2131689830;
	public static final int v7_preference_off = 2131689831;
	public static final int v7_preference_on = 2131689832;
}
