/*
 * Enumerates the app's screens with the metadata navigation needs: title, menu id, layout id,
 * order, an optional web address, and the parent used for going back. fromMenuId maps a tapped
 * menu item to its screen, and setParent lets callers change a screen's back target at run time.
 */
package org.cyvotix.android.cyvotix.screens;

import org.cyvotix.android.cyvotix.R;

/**
 * Each screen lists: title, navigation menu id (Const.NO_MENU if not in the menu), layout id (0 if none),
 * order and the parent screen used for back navigation.
 */
public enum Screen {
    /**
     * A parent must be declared above the constant that names it, because naming a later constant
     * here is an illegal forward reference.
     */
    LOGIN("Login", Const.NO_MENU, R.id.screen_login, 0, null),
    OTP_VERIFICATION("Verify Email", Const.NO_MENU, R.id.screen_otp_verification, 0, LOGIN),
    WELCOME("Welcome", Const.NO_MENU, R.id.screen_welcome, 0, null),
    PROJECTS("Projects", R.id.nav_projects, R.id.screen_projects, 1, null),
    DISCOVER("Discover", R.id.nav_discover, R.id.screen_discover, 0, PROJECTS),
    QUICK_MEASUREMENT("Quick Measurement", R.id.nav_quick_measurement, R.id.screen_quick_protocols, 2, PROJECTS),
    QUALITY_CONTROL("MultispeQ QC", R.id.nav_quality_control, R.id.screen_quality_control, 3, PROJECTS),
    SETTINGS("Settings", R.id.nav_settings, R.id.screen_settings, 0, PROJECTS),
    SEND_DEBUG("Send Debug", R.id.nav_send_debug, 0, 6, PROJECTS),
    PROFILE("My Profile", Const.NO_MENU, R.id.screen_profile, 3, PROJECTS),
    BLUETOOTH("Bluetooth Debug", Const.NO_MENU, R.id.screen_bluetooth, 10, PROJECTS),
    PROJECT("Project", Const.NO_MENU, R.id.screen_project, -1, PROJECTS),
    SELECT_BLUETOOTH_DEVICE("Select Device", Const.NO_MENU, R.id.screen_select_bluetooth, 10, PROJECT),
    UNDEFINED("Undefined", Const.NO_MENU, 0, 0, null),
    QUICK_MEASUREMENT_RESULT("Quick Measurement", Const.NO_MENU, R.id.screen_quick_measure_result, 0, QUICK_MEASUREMENT),
    MEASUREMENT("Take Measurement", Const.NO_MENU, R.id.screen_measurement_questions, 0, PROJECT),
    DEBUG_BARCODE("Debug Barcode", R.id.nav_debug_camera, R.id.screen_debug_barcode, 0, null),
    MEASUREMENT_HISTORY("Measurements", R.id.nav_measurement_history, R.id.screen_measurement_history, 0, PROJECTS),
    NOTIFICATIONS("Notifications", R.id.nav_notifications, R.id.screen_notifications, 0, null),
    /**
     * The three document screens share one layout and differ only by the URL read through getUrl.
     */
    HELP("Help", R.id.nav_help, R.id.screen_help, 7, PROJECTS, "https://www.fieldlab.example/help"),
    TERMS("Terms of Service", R.id.nav_terms, R.id.screen_help, 8, PROJECTS, "https://www.fieldlab.example/terms"),
    PRIVACY("Privacy Policy", R.id.nav_privacy, R.id.screen_help, 9, PROJECTS, "https://www.fieldlab.example/privacy");

    private final String mName;
    private final int mMenuId;
    private final int mLayoutId;
    private final int mOrder;
    private final String mUrl;
    /**
     * Not final so setParent can rewire back navigation. Enum constants are single shared
     * instances, so a change affects every user of that screen for the rest of the process.
     */
    private Screen mParent;

    /**
     * Delegates with no URL; only the last three constants use the six-argument form.
     */
    Screen(String name, int menuId, int layoutId, int order, Screen parent) {
        this(name, menuId, layoutId, order, parent, null);
    }

    Screen(String name, int menuId, int layoutId, int order, Screen parent, String url) {
        mName = name;
        mMenuId = menuId;
        mLayoutId = layoutId;
        mOrder = order;
        mParent = parent;
        mUrl = url;
    }

    public String getName() {
        return mName;
    }

    public int getMenuId() {
        return mMenuId;
    }

    public int getLayoutId() {
        return mLayoutId;
    }

    public int getOrder() {
        return mOrder;
    }
    /**
     * Returns the current back target, which setParent may have changed from the declared one.
     */
    public Screen getParent() {
        return mParent;
    }
    public String getUrl() {
        return mUrl;
    }

    /**
     * Unknown menu ids map to UNDEFINED, never null. NO_MENU would match LOGIN first, since it
     * is declared first.
     */
    public static Screen fromMenuId(int menuId) {
        // Scans in declaration order and returns the first match.
        for (Screen value: values()) {
            if (value.getMenuId() == menuId) {
                return value;
            }
        }
        return UNDEFINED;
    }

    public void setParent(Screen parent) {
        mParent = parent;
    }
}
