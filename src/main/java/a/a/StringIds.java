/*
 * Holds named integer IDs for strings as public static final int fields, with no other state or
 * behaviour. Inline-initialized and block-assigned fields interleave into one run from 2131623936
 * to 2131623962, followed by two isolated values, and no value appears twice.
 */
package a.a;

public final class StringIds {

    public static final int abc_action_bar_home_description = 2131623936;

    /**
     * Block-assigned 2131623937 fills the slot between abc_action_bar_home_description and
     * abc_action_menu_overflow_description.
     */
    public static final int abc_action_bar_up_description;

    public static final int abc_action_menu_overflow_description = 2131623938;

    public static final int abc_action_mode_done = 2131623939;

    public static final int abc_activity_chooser_view_see_all;

    public static final int abc_activitychooserview_choose_application;

    public static final int abc_capital_off = 2131623942;

    public static final int abc_capital_on = 2131623943;

    /**
     * The ten shortcut-label fields from here through abc_prepend_shortcut_label are all set in
     * the static block, to 2131623944 through 2131623953.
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

    public static final int abc_search_hint = 2131623954;

    public static final int abc_searchview_description_clear = 2131623955;

    public static final int abc_searchview_description_query = 2131623956;

    public static final int abc_searchview_description_search;

    public static final int abc_searchview_description_submit = 2131623958;

    public static final int abc_searchview_description_voice = 2131623959;

    public static final int abc_shareactionprovider_share_with = 2131623960;

    public static final int abc_shareactionprovider_share_with_application = 2131623961;

    public static final int abc_toolbar_collapse_description = 2131623962;

    /**
     * search_menu_title and status_bar_notification_info_overflow stand apart from the run, at
     * 2131624081 and 2131624101.
     */
    public static final int search_menu_title = 2131624081;

    public static final int status_bar_notification_info_overflow = 2131624101;

    // Assigned at class initialization, so these are not compile-time constants.
    static {
        // Code that reads these fields loads the current value from this class at run time, so it
        // sees a changed value without being recompiled.
        abc_action_bar_up_description = 2131623937;
        abc_activity_chooser_view_see_all = 2131623940;
        abc_activitychooserview_choose_application = 2131623941;
        abc_menu_alt_shortcut_label = 2131623944;
        abc_menu_ctrl_shortcut_label = 2131623945;
        abc_menu_delete_shortcut_label = 2131623946;
        abc_menu_enter_shortcut_label = 2131623947;
        abc_menu_function_shortcut_label = 2131623948;
        abc_menu_meta_shortcut_label = 2131623949;
        abc_menu_shift_shortcut_label = 2131623950;
        abc_menu_space_shortcut_label = 2131623951;
        abc_menu_sym_shortcut_label = 2131623952;
        abc_prepend_shortcut_label = 2131623953;
        abc_searchview_description_search = 2131623957;
    }
}
