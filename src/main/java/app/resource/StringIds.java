/*
 * Holds integer ids for string resources, mixing constants initialized in place with blank finals
 * set by the static block at the end. Values climb from 2131689477 to 2131689503 without a gap,
 * then jump to 2131689544 for the last two.
 */
package app.resource;

/**
 * String resource ids.
 */
public final class StringIds
{
	public static final int abc_action_bar_home_description = 2131689477;
	/**
	 * This blank final gets 2131689478 in the static block and sits between two inline constants.
	 * Code that reads it gets the number only after the class is initialized, and cannot use it as
	 * a switch case label.
	 */
	public static final int abc_action_bar_up_description;
	public static final int abc_action_menu_overflow_description = 2131689479;
	public static final int abc_action_mode_done = 2131689480;
	public static final int abc_activity_chooser_view_see_all = 2131689481;
	public static final int abc_activitychooserview_choose_application = 2131689482;
	public static final int abc_capital_off = 2131689483;
	public static final int abc_capital_on = 2131689484;
	/**
	 * The shortcut label ids from here through abc_prepend_shortcut_label take the consecutive run
	 * 2131689485 to 2131689494, all assigned below.
	 */
	public static final int abc_menu_alt_shortcut_label;
	public static final int abc_menu_ctrl_shortcut_label;
	public static final int abc_menu_delete_shortcut_label;
	public static final int abc_menu_enter_shortcut_label;
	public static final int abc_menu_function_shortcut_label;
	public static final int abc_menu_meta_shortcut_label;
	public static final int abc_menu_shift_shortcut_label;
	public static final int abc_menu_space_shortcut_label;
	public static final int abc_menu_sym_shortcut_label;
	public static final int abc_prepend_shortcut_label;
	public static final int abc_search_hint = 2131689495;
	public static final int abc_searchview_description_clear = 2131689496;
	public static final int abc_searchview_description_query = 2131689497;
	public static final int abc_searchview_description_search;
	public static final int abc_searchview_description_submit = 2131689499;
	public static final int abc_searchview_description_voice = 2131689500;
	public static final int abc_shareactionprovider_share_with = 2131689501;
	public static final int abc_shareactionprovider_share_with_application = 2131689502;
	public static final int abc_toolbar_collapse_description = 2131689503;
	/**
	 * Numbering jumps here from 2131689503 to 2131689544.
	 */
	public static final int search_menu_title = 2131689544;
	public static final int status_bar_notification_info_overflow = 2131689545;

	/**
	 * Runs once at class initialization and assigns the twelve blank finals. The order of the
	 * assignments does not matter, because none of them reads another field.
	 */
	static
	{
		abc_action_bar_up_description = 2131689478;
		abc_menu_alt_shortcut_label = 2131689485;
		abc_menu_ctrl_shortcut_label = 2131689486;
		abc_menu_delete_shortcut_label = 2131689487;
		abc_menu_enter_shortcut_label = 2131689488;
		abc_menu_function_shortcut_label = 2131689489;
		abc_menu_meta_shortcut_label = 2131689490;
		abc_menu_shift_shortcut_label = 2131689491;
		abc_menu_space_shortcut_label = 2131689492;
		abc_menu_sym_shortcut_label = 2131689493;
		abc_prepend_shortcut_label = 2131689494;
		abc_searchview_description_search = 2131689498;
	}

}
