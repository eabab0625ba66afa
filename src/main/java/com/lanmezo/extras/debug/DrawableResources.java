/*
 * Holds a fixed table of named int constants and nothing else: there are no methods, and nothing
 * changes once the class is initialized. Most constants get their value at the declaration, which
 * makes them compile-time constants that Java copies into every class reading them, so a changed
 * value here only reaches code that is recompiled along with this file. Four constants are blank
 * finals that get their values in the static initializer at the end, so reads of those go through
 * this class at run time and trigger its initialization first.
 */
package com.lanmezo.extras.debug;

/**
 * Final, so the class cannot be subclassed. In declaration order, counting the four values set in
 * the static block, the values rise strictly from top to bottom, so a duplicate or out-of-place
 * value stands out when the list is edited.
 */
public final class DrawableResources {
    /**
     * The first group is one unbroken run from 2131165190 here to 2131165275 at abc_vector_test,
     * one value per line and 86 constants in all. Adding a name inside the run would clash with a
     * neighbour unless the later values moved too.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165190;
    public static final int abc_action_bar_item_background_material = 2131165191;
    public static final int abc_btn_borderless_material = 2131165192;
    public static final int abc_btn_check_material = 2131165193;
    public static final int abc_btn_check_material_anim = 2131165194;
    /**
     * The _000 and _015 pair here, like the radio and scrubber pairs further down, takes two
     * adjacent values, 2131165195 and 2131165196.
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
     * The two password constants carry the run on to 2131165276 and 2131165277.
     */
    public static final int avd_hide_password = 2131165276;
    public static final int avd_show_password = 2131165277;
    /**
     * The sequence skips a value here. The line before holds 2131165277 and this one holds
     * 2131165279, so no constant in this class equals 2131165278.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165279;
    /**
     * The checkbox and radio constants alternate between a steady-state name and a transition
     * name, and take the eight consecutive values 2131165279 through 2131165286.
     */
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165280;
    public static final int btn_checkbox_unchecked_mtrl = 2131165281;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165282;
    public static final int btn_radio_off_mtrl = 2131165283;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131165284;
    public static final int btn_radio_on_mtrl = 2131165285;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131165286;
    /**
     * The common_ constants take the nineteen consecutive values 2131165287 through 2131165305.
     * For each kind, the dark, disabled and light variants sit next to each other, with focused,
     * normal and normal_background following each dark or light base.
     */
    public static final int common_full_open_on_phone = 2131165287;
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
    /**
     * The design_ constants run from 2131165306 here to 2131165311 at design_snackbar_background.
     */
    public static final int design_bottom_navigation_item_background = 2131165306;
    public static final int design_fab_background = 2131165307;
    public static final int design_ic_visibility = 2131165308;
    public static final int design_ic_visibility_off = 2131165309;
    public static final int design_password_eye = 2131165310;
    public static final int design_snackbar_background = 2131165311;
    /**
     * A single value is skipped here. The previous line ends at 2131165311 and this one starts at
     * 2131165313, so 2131165312 has no name in this class.
     */
    public static final int googleg_disabled_color_18 = 2131165313;
    public static final int googleg_standard_color_18 = 2131165314;
    /**
     * This constant and the three chip constants that follow hold 2131165315 through 2131165318.
     */
    public static final int ic_arrow_down_24dp = 2131165315;
    public static final int ic_mtrl_chip_checked_black = 2131165316;
    public static final int ic_mtrl_chip_checked_circle = 2131165317;
    public static final int ic_mtrl_chip_close_circle = 2131165318;
    /**
     * The values jump from 2131165318 on the line above to 2131165322 here, so the three values
     * 2131165319 to 2131165321 are not named in this class.
     */
    public static final int mtrl_snackbar_background = 2131165322;
    public static final int mtrl_tabs_default_indicator = 2131165323;
    public static final int navigation_empty_icon = 2131165324;
    /**
     * The notification constants run without a gap from 2131165325 to 2131165335, and
     * notify_panel_notification_icon_bg follows at 2131165336.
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
    /**
     * This constant holds 2131165337. The next line jumps to 2131165341, so 2131165338 to
     * 2131165340 have no name here.
     */
    public static final int preference_list_divider_material = 2131165337;
    public static final int tooltip_frame_dark = 2131165341;
    public static final int tooltip_frame_light = 2131165342;
    /**
     * One value is skipped between tooltip_frame_light at 2131165342 and this constant at
     * 2131165344.
     */
    public static final int universal_bottom_bar_background = 2131165344;
    public static final int universal_divider_16dp = 2131165345;
    public static final int universal_divider_8dp = 2131165346;
    /**
     * The universal_extras_debug_ group starts here at 2131165348, one past a skipped 2131165347.
     * It continues through the four blank finals below and then the constants from 2131165353
     * onward.
     */
    public static final int universal_extras_debug_divider = 2131165348;
    /**
     * A blank final: it has no initializer, so Java requires the static block at the end to assign
     * it exactly once. It gets 2131165349 there, which fits between the divider's 2131165348 and
     * the 2131165353 on universal_extras_debug_ic_info_24dp.
     */
    public static final int universal_extras_debug_ic_adb_24dp;
    /**
     * A blank final, set to 2131165350 in the static block.
     */
    public static final int universal_extras_debug_ic_clear_24dp;
    /**
     * A blank final, set to 2131165351 in the static block.
     */
    public static final int universal_extras_debug_ic_cloud_download_24dp;
    /**
     * A blank final, set to 2131165352 in the static block, the last value before the info icon's
     * 2131165353.
     */
    public static final int universal_extras_debug_ic_inbox_24dp;
    public static final int universal_extras_debug_ic_info_24dp = 2131165353;
    public static final int universal_extras_debug_ic_outline_android_24px = 2131165354;
    public static final int universal_extras_debug_ic_outline_build_24px = 2131165355;
    public static final int universal_extras_debug_ic_outline_clipboard_24px = 2131165356;
    public static final int universal_extras_debug_ic_outline_console_24px = 2131165357;
    public static final int universal_extras_debug_ic_outline_delete_sweep_24px = 2131165358;
    public static final int universal_extras_debug_ic_outline_how_to_reg_24px = 2131165359;
    public static final int universal_extras_debug_ic_outline_label_24px = 2131165360;
    public static final int universal_extras_debug_ic_outline_memory_24px = 2131165361;
    public static final int universal_extras_debug_ic_outline_move_to_inbox_24px = 2131165362;
    public static final int universal_extras_debug_ic_outline_network_check_24px = 2131165363;
    public static final int universal_extras_debug_ic_outline_perm_device_information_24px = 2131165364;
    public static final int universal_extras_debug_ic_outline_phone_android_24px = 2131165365;
    public static final int universal_extras_debug_ic_outline_report_24px = 2131165366;
    public static final int universal_extras_debug_ic_outline_security_24px = 2131165367;
    public static final int universal_extras_debug_ic_outline_sentiment_very_dissatisfied_24px = 2131165368;
    public static final int universal_extras_debug_ic_outline_settings_24px = 2131165369;
    public static final int universal_extras_debug_ic_outline_sms_24px = 2131165370;
    public static final int universal_extras_debug_ic_outline_sync_24px = 2131165371;
    public static final int universal_extras_debug_ic_outline_texture_24px = 2131165372;
    public static final int universal_extras_debug_ic_outline_tune_24px = 2131165373;
    public static final int universal_extras_debug_ic_outline_voicemail_24px = 2131165374;
    public static final int universal_extras_debug_ic_outline_whatshot_24px = 2131165375;
    public static final int universal_extras_debug_ic_settings_24dp = 2131165376;
    /**
     * The largest gap in the table sits here. The line above holds 2131165376 and this one holds
     * 2131165412, so the 35 values 2131165377 through 2131165411 have no name in this class.
     */
    public static final int universal_ic_access_time_24dp = 2131165412;
    public static final int universal_ic_call_24dp = 2131165413;
    public static final int universal_ic_call_end_36dp = 2131165414;
    public static final int universal_ic_call_end_red_24dp = 2131165415;
    public static final int universal_ic_call_status_no_media = 2131165416;
    public static final int universal_ic_call_status_screencast = 2131165417;
    /**
     * The numbered screencast constants _0 to _3 take 2131165418 to 2131165421, directly after the
     * unnumbered universal_ic_call_status_screencast at 2131165417.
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
     * universal_icon holds 2131165454. The universal_icon_ constants that follow continue without
     * a gap up to universal_icon_call_video_source at 2131165477.
     */
    public static final int universal_icon = 2131165454;
    public static final int universal_icon_agent_notification_guest_ready = 2131165455;
    public static final int universal_icon_agent_notification_guest_ready_accept = 2131165456;
    public static final int universal_icon_agent_notification_guest_ready_deny = 2131165457;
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
    /**
     * The last four constants take 2131165478 to 2131165481. 2131165481 is the highest value in
     * the class.
     */
    public static final int universal_messages_overlay_background = 2131165478;
    public static final int universal_overlay_video_divider = 2131165479;
    public static final int universal_thumbnail_divider = 2131165480;
    public static final int universal_top_bar_background = 2131165481;

    static {
        // Java runs this block once, during class initialization, and requires it to assign each
        // of the four blank finals declared above exactly once. Dropping an assignment or adding a
        // second one is a compile error. Because these four are not compile-time constants, they
        // cannot appear as switch case labels, and code that reads them sees the values set here
        // rather than copies baked into that code.
        universal_extras_debug_ic_adb_24dp = 2131165349;
        universal_extras_debug_ic_clear_24dp = 2131165350;
        universal_extras_debug_ic_cloud_download_24dp = 2131165351;
        universal_extras_debug_ic_inbox_24dp = 2131165352;
    }
}
