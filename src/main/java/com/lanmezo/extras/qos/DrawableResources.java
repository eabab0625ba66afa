/*
 * Defines 253 named int constants that other code reads as fixed identifiers. There is no logic,
 * state or required call order, only values. Each field is a compile-time constant, so javac
 * copies its number into every class that references it, and those classes keep the old number
 * until they are recompiled after an edit here. Values rise strictly in declaration order from
 * 2131165190 to 2131165481, a span of 292 numbers, so 39 numbers inside that span have no name in
 * this class.
 */
package com.lanmezo.extras.qos;

/**
 * Marked final, so it cannot be subclassed. It declares no constructor, so Java supplies a public
 * no-argument one, but every member is static and is read through the class name.
 */
public final class DrawableResources {
    /**
     * Lowest value in the class. From here each declaration is exactly one greater than the one
     * before, through avd_show_password. For example, abc_btn_borderless_material minus this field
     * is 2, matching their distance in the list.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;
    public static final int abc_action_bar_item_background_material = 2131165191;
    public static final int abc_btn_borderless_material = 2131165192;
    public static final int abc_btn_check_material = 2131165193;
    public static final int abc_btn_check_material_anim = 2131165194;
    /**
     * abc_btn_check_to_on_mtrl_000 and abc_btn_check_to_on_mtrl_015 differ only in a trailing
     * suffix, yet they are separate fields with adjacent values 2131165195 and 2131165196. Nothing
     * here maps a suffix to a value, so code that chooses between such fields has to name each one
     * itself.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165195;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165196;
    public static final int abc_btn_colored_material = 2131165197;
    public static final int abc_btn_default_mtrl_shape = 2131165198;
    public static final int abc_btn_radio_material = 2131165199;
    public static final int abc_btn_radio_material_anim = 2131165200;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165201;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165202;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165203;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165204;
    public static final int abc_cab_background_internal_bg = 2131165205;
    public static final int abc_cab_background_top_material = 2131165206;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165207;
    public static final int abc_control_background_material = 2131165208;
    public static final int abc_dialog_material_background = 2131165209;
    public static final int abc_edit_text_material = 2131165210;
    public static final int abc_ic_ab_back_material = 2131165211;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165212;
    public static final int abc_ic_clear_material = 2131165213;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165214;
    public static final int abc_ic_go_search_api_material = 2131165215;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165216;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165217;
    public static final int abc_ic_menu_overflow_material = 2131165218;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165219;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165220;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165221;
    public static final int abc_ic_search_api_material = 2131165222;
    public static final int abc_ic_star_black_16dp = 2131165223;
    public static final int abc_ic_star_black_36dp = 2131165224;
    public static final int abc_ic_star_black_48dp = 2131165225;
    public static final int abc_ic_star_half_black_16dp = 2131165226;
    public static final int abc_ic_star_half_black_36dp = 2131165227;
    public static final int abc_ic_star_half_black_48dp = 2131165228;
    public static final int abc_ic_voice_search_api_material = 2131165229;
    public static final int abc_item_background_holo_dark = 2131165230;
    public static final int abc_item_background_holo_light = 2131165231;
    public static final int abc_list_divider_material = 2131165232;
    public static final int abc_list_divider_mtrl_alpha = 2131165233;
    public static final int abc_list_focused_holo = 2131165234;
    public static final int abc_list_longpressed_holo = 2131165235;
    public static final int abc_list_pressed_holo_dark = 2131165236;
    public static final int abc_list_pressed_holo_light = 2131165237;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165238;
    public static final int abc_list_selector_background_transition_holo_light = 2131165239;
    public static final int abc_list_selector_disabled_holo_dark = 2131165240;
    public static final int abc_list_selector_disabled_holo_light = 2131165241;
    public static final int abc_list_selector_holo_dark = 2131165242;
    public static final int abc_list_selector_holo_light = 2131165243;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165244;
    public static final int abc_popup_background_mtrl_mult = 2131165245;
    public static final int abc_ratingbar_indicator_material = 2131165246;
    public static final int abc_ratingbar_material = 2131165247;
    public static final int abc_ratingbar_small_material = 2131165248;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165249;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165250;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165251;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165252;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165253;
    public static final int abc_seekbar_thumb_material = 2131165254;
    public static final int abc_seekbar_tick_mark_material = 2131165255;
    public static final int abc_seekbar_track_material = 2131165256;
    public static final int abc_spinner_mtrl_am_alpha = 2131165257;
    public static final int abc_spinner_textfield_background_material = 2131165258;
    public static final int abc_switch_thumb_material = 2131165259;
    public static final int abc_switch_track_mtrl_alpha = 2131165260;
    public static final int abc_tab_indicator_material = 2131165261;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165262;
    public static final int abc_text_cursor_material = 2131165263;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165264;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165265;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165266;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165267;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165268;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165269;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165270;
    public static final int abc_textfield_default_mtrl_alpha = 2131165271;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165272;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165273;
    public static final int abc_textfield_search_material = 2131165274;
    public static final int abc_vector_test = 2131165275;
    /**
     * Names are in ascending character order, and the values ascend with them. abc_vector_test at
     * 2131165275 sorts before avd_hide_password at 2131165276 because 'b' comes before 'v', so
     * declaration order, name order and numeric order all agree.
     */
    public static final int avd_hide_password = 2131165276;
    public static final int avd_show_password = 2131165277;
    /**
     * The value jumps by two here. avd_show_password is 2131165277 and this field is 2131165279,
     * so 2131165278 belongs to no constant in this class. Any lookup by number, or any loop over
     * the range, must not assume that every value between the lowest and highest has a name.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165279;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165280;
    public static final int btn_checkbox_unchecked_mtrl = 2131165281;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165282;
    public static final int btn_radio_off_mtrl = 2131165283;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165284;
    public static final int btn_radio_on_mtrl = 2131165285;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165286;
    public static final int common_full_open_on_phone = 2131165287;
    /**
     * These eighteen common_google_signin_btn fields run without a gap from 2131165288 to
     * 2131165305. Each one's value is 2131165288 plus its zero-based position in that run. Each
     * _normal_background name sorts directly after its _normal name because the shorter name is a
     * prefix of the longer.
     */
    public static final int common_google_signin_btn_icon_dark = 2131165288;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165289;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165290;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165291;
    public static final int common_google_signin_btn_icon_disabled = 2131165292;
    public static final int common_google_signin_btn_icon_light = 2131165293;
    public static final int common_google_signin_btn_icon_light_focused = 2131165294;
    public static final int common_google_signin_btn_icon_light_normal = 2131165295;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131165296;
    public static final int common_google_signin_btn_text_dark = 2131165297;
    public static final int common_google_signin_btn_text_dark_focused = 2131165298;
    public static final int common_google_signin_btn_text_dark_normal = 2131165299;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131165300;
    public static final int common_google_signin_btn_text_disabled = 2131165301;
    public static final int common_google_signin_btn_text_light = 2131165302;
    public static final int common_google_signin_btn_text_light_focused = 2131165303;
    public static final int common_google_signin_btn_text_light_normal = 2131165304;
    public static final int common_google_signin_btn_text_light_normal_background = 2131165305;
    public static final int design_bottom_navigation_item_background = 2131165306;
    public static final int design_fab_background = 2131165307;
    public static final int design_ic_visibility = 2131165308;
    public static final int design_ic_visibility_off = 2131165309;
    public static final int design_password_eye = 2131165310;
    public static final int design_snackbar_background = 2131165311;
    /**
     * Skips 2131165312. The previous field, design_snackbar_background, holds 2131165311.
     */
    public static final int googleg_disabled_color_18 = 2131165313;
    public static final int googleg_standard_color_18 = 2131165314;
    public static final int ic_arrow_down_24dp = 2131165315;
    public static final int ic_mtrl_chip_checked_black = 2131165316;
    public static final int ic_mtrl_chip_checked_circle = 2131165317;
    public static final int ic_mtrl_chip_close_circle = 2131165318;
    /**
     * Skips three values, 2131165319 through 2131165321, after ic_mtrl_chip_close_circle at
     * 2131165318.
     */
    public static final int mtrl_snackbar_background = 2131165322;
    public static final int mtrl_tabs_default_indicator = 2131165323;
    public static final int navigation_empty_icon = 2131165324;
    /**
     * The eleven notification and notify fields run unbroken from 2131165325 to 2131165336. For
     * example, notification_bg_low_pressed is 2131165329, four above
     * notification_action_background.
     */
    public static final int notification_action_background = 2131165325;
    public static final int notification_bg = 2131165326;
    public static final int notification_bg_low = 2131165327;
    public static final int notification_bg_low_normal = 2131165328;
    public static final int notification_bg_low_pressed = 2131165329;
    public static final int notification_bg_normal = 2131165330;
    public static final int notification_bg_normal_pressed = 2131165331;
    public static final int notification_icon_background = 2131165332;
    public static final int notification_template_icon_bg = 2131165333;
    public static final int notification_template_icon_low_bg = 2131165334;
    public static final int notification_tile_bg = 2131165335;
    public static final int notify_panel_notification_icon_bg = 2131165336;
    public static final int preference_list_divider_material = 2131165337;
    /**
     * Skips 2131165338 through 2131165340, after preference_list_divider_material at 2131165337.
     */
    public static final int tooltip_frame_dark = 2131165341;
    public static final int tooltip_frame_light = 2131165342;
    /**
     * Skips 2131165343, after tooltip_frame_light at 2131165342.
     */
    public static final int universal_bottom_bar_background = 2131165344;
    public static final int universal_divider_16dp = 2131165345;
    public static final int universal_divider_8dp = 2131165346;
    /**
     * This is the largest jump. universal_divider_8dp is 2131165346 and this field is 2131165377,
     * so the 30 values from 2131165347 to 2131165376 have no name here. From this field to the end
     * the values again rise by one each, over 105 declarations ending at 2131165481.
     */
    public static final int universal_extras_qos_avatar_active = 2131165377;
    public static final int universal_extras_qos_avatar_failure = 2131165378;
    public static final int universal_extras_qos_avatar_pending = 2131165379;
    public static final int universal_extras_qos_avatar_success = 2131165380;
    public static final int universal_extras_qos_avatar_warning = 2131165381;
    /**
     * As constant expressions, these fields can serve as case labels in a switch. Because values
     * strictly increase through the class, no two fields are equal, so a switch over any of them
     * compiles without duplicate-label errors. The battery names sort by their numeric text first,
     * so _20 through _90 come before _alert, _full and _unknown.
     */
    public static final int universal_extras_qos_ic_battery_20_black_20dp = 2131165382;
    public static final int universal_extras_qos_ic_battery_30_black_20dp = 2131165383;
    public static final int universal_extras_qos_ic_battery_50_black_20dp = 2131165384;
    public static final int universal_extras_qos_ic_battery_60_black_20dp = 2131165385;
    public static final int universal_extras_qos_ic_battery_80_black_20dp = 2131165386;
    public static final int universal_extras_qos_ic_battery_90_black_20dp = 2131165387;
    public static final int universal_extras_qos_ic_battery_alert_black_20dp = 2131165388;
    public static final int universal_extras_qos_ic_battery_full_black_20dp = 2131165389;
    public static final int universal_extras_qos_ic_battery_unknown_black_20dp = 2131165390;
    public static final int universal_extras_qos_ic_center_focus_strong_black_20dp = 2131165391;
    public static final int universal_extras_qos_ic_close_black_24dp = 2131165392;
    public static final int universal_extras_qos_ic_cloud_download_black_20dp = 2131165393;
    public static final int universal_extras_qos_ic_cloud_upload_black_20dp = 2131165394;
    public static final int universal_extras_qos_ic_compare_arrows_black_20dp = 2131165395;
    public static final int universal_extras_qos_ic_data_usage_black_20dp = 2131165396;
    public static final int universal_extras_qos_ic_done_white_24dp = 2131165397;
    public static final int universal_extras_qos_ic_error_outline_white_24dp = 2131165398;
    public static final int universal_extras_qos_ic_flash_off_black_20dp = 2131165399;
    public static final int universal_extras_qos_ic_flash_on_black_20dp = 2131165400;
    public static final int universal_extras_qos_ic_memory_black_20dp = 2131165401;
    public static final int universal_extras_qos_ic_network_check_white_24dp = 2131165402;
    public static final int universal_extras_qos_ic_public_black_20dp = 2131165403;
    public static final int universal_extras_qos_ic_refresh_white_24dp = 2131165404;
    public static final int universal_extras_qos_ic_share_white_24dp = 2131165405;
    public static final int universal_extras_qos_ic_signal_cellular_4_bar_black_20dp = 2131165406;
    public static final int universal_extras_qos_ic_signal_cellular_off_black_20dp = 2131165407;
    public static final int universal_extras_qos_ic_signal_wifi_4_bar_black_20dp = 2131165408;
    public static final int universal_extras_qos_ic_usb_black_20dp = 2131165409;
    public static final int universal_extras_qos_ic_videocam_white_20dp = 2131165410;
    public static final int universal_extras_qos_ic_zoom_out_map_black_20dp = 2131165411;
    /**
     * The universal_ic_ names start here at 2131165412, directly after
     * universal_extras_qos_ic_zoom_out_map_black_20dp at 2131165411. There is no gap, because 'e'
     * sorts before 'i' in the character after "universal_".
     */
    public static final int universal_ic_access_time_24dp = 2131165412;
    public static final int universal_ic_call_24dp = 2131165413;
    public static final int universal_ic_call_end_36dp = 2131165414;
    public static final int universal_ic_call_end_red_24dp = 2131165415;
    public static final int universal_ic_call_status_no_media = 2131165416;
    public static final int universal_ic_call_status_screencast = 2131165417;
    /**
     * universal_ic_call_status_screencast and its _0 to _3 variants are five separate fields at
     * 2131165417 through 2131165421. No value here is computed from another, so picking one by
     * index needs an explicit mapping outside this class.
     */
    public static final int universal_ic_call_status_screencast_0 = 2131165418;
    public static final int universal_ic_call_status_screencast_1 = 2131165419;
    public static final int universal_ic_call_status_screencast_2 = 2131165420;
    public static final int universal_ic_call_status_screencast_3 = 2131165421;
    public static final int universal_ic_cast_36dp = 2131165422;
    public static final int universal_ic_check_24dp = 2131165423;
    public static final int universal_ic_clear_24dp = 2131165424;
    public static final int universal_ic_close_black_24dp = 2131165425;
    public static final int universal_ic_cloud_done_white_24dp = 2131165426;
    public static final int universal_ic_cloud_off_white_24dp = 2131165427;
    public static final int universal_ic_done_24dp = 2131165428;
    public static final int universal_ic_erase_36dp = 2131165429;
    public static final int universal_ic_flash_on_36dp = 2131165430;
    public static final int universal_ic_fullscreen_36dp = 2131165431;
    public static final int universal_ic_headset_mic_36dp = 2131165432;
    public static final int universal_ic_library_add_36dp = 2131165433;
    public static final int universal_ic_mic_36dp = 2131165434;
    public static final int universal_ic_my_location_36dp = 2131165435;
    public static final int universal_ic_pause_36dp = 2131165436;
    public static final int universal_ic_person_pin_circle_24dp = 2131165437;
    public static final int universal_ic_photo_camera_36dp = 2131165438;
    public static final int universal_ic_photo_library_36dp = 2131165439;
    public static final int universal_ic_record_rec_36dp = 2131165440;
    public static final int universal_ic_refresh_24dp = 2131165441;
    public static final int universal_ic_save_36dp = 2131165442;
    public static final int universal_ic_send_24dp = 2131165443;
    public static final int universal_ic_sms_36dp = 2131165444;
    public static final int universal_ic_straighten_24dp = 2131165445;
    public static final int universal_ic_switch_video_36dp = 2131165446;
    public static final int universal_ic_videocam_36dp = 2131165447;
    public static final int universal_ic_videocam_off_36dp = 2131165448;
    public static final int universal_ic_voice_chat_24dp = 2131165449;
    public static final int universal_ic_volume_up_36dp = 2131165450;
    public static final int universal_ic_warning_white_24dp = 2131165451;
    public static final int universal_ic_whatshot_24dp = 2131165452;
    public static final int universal_ic_wifi_tethering_24dp = 2131165453;
    /**
     * universal_icon comes after every universal_ic_ name because, after the shared text
     * "universal_ic", the underscore sorts before 'o'. That is why the universal_ic_ fields,
     * 2131165412 to 2131165453, all precede this one at 2131165454.
     */
    public static final int universal_icon = 2131165454;
    public static final int universal_icon_agent_notification_guest_ready = 2131165455;
    public static final int universal_icon_agent_notification_guest_ready_accept = 2131165456;
    public static final int universal_icon_agent_notification_guest_ready_deny = 2131165457;
    /**
     * The four universal_icon_call_audio_source fields are consecutive, from 2131165458 for the
     * bare name through 2131165461 for the _speaker variant. The bare name is lowest because it is
     * a prefix of the other three.
     */
    public static final int universal_icon_call_audio_source = 2131165458;
    public static final int universal_icon_call_audio_source_headset = 2131165459;
    public static final int universal_icon_call_audio_source_level_list = 2131165460;
    public static final int universal_icon_call_audio_source_speaker = 2131165461;
    public static final int universal_icon_call_erase = 2131165462;
    public static final int universal_icon_call_flash = 2131165463;
    public static final int universal_icon_call_fullscreen = 2131165464;
    public static final int universal_icon_call_geolocation = 2131165465;
    public static final int universal_icon_call_hangup = 2131165466;
    public static final int universal_icon_call_messaging = 2131165467;
    public static final int universal_icon_call_micro = 2131165468;
    public static final int universal_icon_call_pause_resume = 2131165469;
    public static final int universal_icon_call_recording_pause_resume = 2131165470;
    public static final int universal_icon_call_save_media = 2131165471;
    public static final int universal_icon_call_screencast = 2131165472;
    public static final int universal_icon_call_share = 2131165473;
    public static final int universal_icon_call_share_photo = 2131165474;
    public static final int universal_icon_call_share_picture = 2131165475;
    public static final int universal_icon_call_video = 2131165476;
    public static final int universal_icon_call_video_source = 2131165477;
    public static final int universal_messages_overlay_background = 2131165478;
    public static final int universal_overlay_video_divider = 2131165479;
    public static final int universal_thumbnail_divider = 2131165480;
    /**
     * Highest value in the class, 2131165481. It is 291 above the first field,
     * abc_ab_share_pack_mtrl_alpha, so the range covers 292 numbers. Only 253 fields are declared,
     * and the 39 numbers left over are the skipped values listed earlier.
     */
    public static final int universal_top_bar_background = 2131165481;
}
