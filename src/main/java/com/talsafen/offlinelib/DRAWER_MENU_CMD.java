/*
 * Drawer menu entries. Each holds a title string id, an icon id, a selected flag, a toolbar color
 * id and the analytics screen name reported for it. findCommand maps a screen name back to an
 * entry by a linear scan in declaration order, and falls back to SPACE when nothing matches.
 */
package com.talsafen.offlinelib;

import com.talsafen.analytics.Tracker;

public enum DRAWER_MENU_CMD {
    TRANSLATOR(R.string.translator, R.drawable.ic_drawer_main, true, R.color.tb_color_translator, Tracker.Screen.Translator.toString()),
    DIALOG(R.string.dialog_menu_item, R.drawable.ic_drawer_dialog, true, R.color.tb_color_translator, Tracker.Screen.Dialog.toString()),
    PHRASEBOOK(R.string.phrase_book_title, R.drawable.ic_drawer_phrasebook, true, R.color.tb_color_phrase, Tracker.Screen.Phrasebook.toString()),
    HISTORY(R.string.history_menu_title, R.drawable.ic_drawer_history, true, R.color.tb_color_history, Tracker.Screen.History.toString()),
    SMS(R.string.sms_title, R.drawable.ic_drawer_sms, false, R.color.tb_color_translator, Tracker.Screen.TranslateSms.toString()),
    /**
     * SPACE has zero resource ids and an empty screen name. Besides being the lookup fallback, it
     * is also what findCommand("") matches directly.
     */
    SPACE(0, 0, false, 0, ""),
    /**
     * PURCHASE and OFFLINE share the Offline screen name, so findCommand returns PURCHASE for it
     * because PURCHASE is declared first.
     */
    PURCHASE(R.string.offline_title, R.drawable.ic_drawer_offline, false, R.color.tb_color_translator, Tracker.Screen.Offline.toString()),
    OFFLINE(R.string.offline_title, R.drawable.ic_drawer_offline, false, R.color.tb_color_translator, Tracker.Screen.Offline.toString()),
    SETTINGS(R.string.setting_title, R.drawable.ic_drawer_settings, false, R.color.tb_color_translator, Tracker.Screen.Settings.toString()),
    FEEDBACK(R.string.feedback_menu_item, R.drawable.ic_drawer_feedback, true, R.color.tb_color_help, Tracker.Screen.Feedback.toString()),
    HELP_FEEDBACK(R.string.help_feedback_menu_item, R.drawable.ic_drawer_feedback, true, R.color.tb_color_help, Tracker.Screen.HelpFeedback.toString()),
    ABOUT(R.string.about_title, R.drawable.ic_drawer_about, false, R.color.tb_color_translator, Tracker.Screen.About.toString()),
    /**
     * Only PREMIUM uses the seven-argument constructor. Its screen name is the same as ABOUT's, so
     * findCommand for that name returns ABOUT, which is declared earlier.
     */
    PREMIUM(R.string.acc_info_premium_caption, R.drawable.ic_crown_22x22, false, R.color.tb_color_premium, Tracker.Screen.About.toString(), R.color.bg_color_premium, R.color.tb_color_premium);

    private int resTitle;
    private int resIcon;
    private boolean selected;
    public String screen;
    public int tb_color;
    /**
     * -1 marks an unset background or text color; every entry except PREMIUM keeps both at -1.
     */
    public int bg_color = -1;
    public int text_color = -1;

    private DRAWER_MENU_CMD(int res_title, int res_icon, boolean sel, int active_color, String _screen) {
        this.resTitle = res_title;
        this.resIcon = res_icon;
        this.selected = sel;
        this.tb_color = active_color;
        this.screen = _screen;
    }

    private DRAWER_MENU_CMD(int res_title, int res_icon, boolean sel, int active_color, String _screen, int _bg_color, int _text_color) {
        this.resTitle = res_title;
        this.resIcon = res_icon;
        this.selected = sel;
        this.tb_color = active_color;
        this.screen = _screen;
        this.bg_color = _bg_color;
        this.text_color = _text_color;
    }

    public int getResTitleId() {
        return this.resTitle;
    }

    public int getResIconId() {
        return this.resIcon;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public int getColor() {
        return this.tb_color;
    }

    public String getScreenName() {
        return this.screen;
    }

    /**
     * screen must not be null, because it is passed to compareTo. A result of 0 means the strings
     * are equal, and the first equal entry is returned.
     */
    public static DRAWER_MENU_CMD findCommand(String screen) {
        DRAWER_MENU_CMD[] commands;
        int count = (commands = values()).length;

        for (int i = 0; i < count; ++i) {
            DRAWER_MENU_CMD e = commands[i];
            if (e.screen.compareTo(screen) == 0) {
                return e;
            }
        }

        return SPACE;
    }

    public int getBgColor() {
        return bg_color;
    }

    public int getTextColor() {
        return text_color;
    }
}
