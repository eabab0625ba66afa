/*
 * Holds integer ids for layout resources, split the same way as the drawable ids: some constants
 * are initialized where they are declared, and the rest are blank finals assigned in the static
 * block at the end. Values rise in declaration order from 2131492865 to 2131492942, with gaps, for
 * example between 2131492892 and 2131492896.
 */
package app.resource;

/**
 * Layout resource ids.
 */
public final class LayoutIds
{
	/**
	 * This is the first and lowest id here, 2131492865, and it is assigned in the static block.
	 * Like every blank final in this class, it is read at run time and must be assigned exactly
	 * once there.
	 */
	public static final int abc_action_bar_title_item;
	public static final int abc_action_bar_up_container = 2131492866;
	public static final int abc_action_menu_item_layout;
	public static final int abc_action_menu_layout;
	public static final int abc_action_mode_bar = 2131492869;
	public static final int abc_action_mode_close_item_material;
	public static final int abc_activity_chooser_view = 2131492871;
	public static final int abc_activity_chooser_view_list_item = 2131492872;
	public static final int abc_alert_dialog_button_bar_material = 2131492873;
	public static final int abc_alert_dialog_material = 2131492874;
	public static final int abc_alert_dialog_title_material = 2131492875;
	public static final int abc_cascading_menu_item_layout;
	public static final int abc_dialog_title_material;
	public static final int abc_expanded_menu_layout;
	public static final int abc_list_menu_item_checkbox;
	public static final int abc_list_menu_item_icon;
	public static final int abc_list_menu_item_layout;
	public static final int abc_list_menu_item_radio;
	public static final int abc_popup_menu_header_item_layout;
	public static final int abc_popup_menu_item_layout;
	public static final int abc_screen_content_include = 2131492885;
	public static final int abc_screen_simple;
	public static final int abc_screen_simple_overlay_action_mode;
	public static final int abc_screen_toolbar;
	public static final int abc_search_dropdown_item_icons_2line;
	public static final int abc_search_view;
	public static final int abc_select_dialog_material = 2131492891;
	public static final int abc_tooltip;
	/**
	 * Numbering skips from 2131492892 (abc_tooltip) to 2131492896, and the notification layouts
	 * below jump again, to 2131492915.
	 */
	public static final int custom_dialog = 2131492896;
	public static final int notification_action = 2131492915;
	public static final int notification_action_tombstone = 2131492916;
	public static final int notification_template_custom_big = 2131492917;
	public static final int notification_template_icon_group = 2131492918;
	public static final int notification_template_part_chronometer = 2131492919;
	public static final int notification_template_part_time = 2131492920;
	/**
	 * The select_dialog ids 2131492939 to 2131492941 are constants that get inlined into callers,
	 * while the next and last field, 2131492942, is a blank final.
	 */
	public static final int select_dialog_item_material = 2131492939;
	public static final int select_dialog_multichoice_material = 2131492940;
	public static final int select_dialog_singlechoice_material = 2131492941;
	public static final int support_simple_spinner_dropdown_item;

	/**
	 * Assigns the twenty blank finals above in ascending order. Any blank final added to the
	 * declarations needs a matching line here, or compilation fails.
	 */
	static
	{
		abc_action_bar_title_item = 2131492865;
		abc_action_menu_item_layout = 2131492867;
		abc_action_menu_layout = 2131492868;
		abc_action_mode_close_item_material = 2131492870;
		abc_cascading_menu_item_layout = 2131492876;
		abc_dialog_title_material = 2131492877;
		abc_expanded_menu_layout = 2131492878;
		abc_list_menu_item_checkbox = 2131492879;
		abc_list_menu_item_icon = 2131492880;
		abc_list_menu_item_layout = 2131492881;
		abc_list_menu_item_radio = 2131492882;
		abc_popup_menu_header_item_layout = 2131492883;
		abc_popup_menu_item_layout = 2131492884;
		abc_screen_simple = 2131492886;
		abc_screen_simple_overlay_action_mode = 2131492887;
		abc_screen_toolbar = 2131492888;
		abc_search_dropdown_item_icons_2line = 2131492889;
		abc_search_view = 2131492890;
		abc_tooltip = 2131492892;
		support_simple_spinner_dropdown_item = 2131492942;
	}

}
