/*
 * Re-exports fourteen drawable ids from com.cocos.game.R as int constants, mostly under their
 * resource names. The tab and navigation constants use camelCase names that differ from the
 * snake_case resources they point to, so trace them by the R field, not the constant name. This
 * class shares its simple name with appres.DrawableRes, so imports must pick the right package.
 */
package res;

import com.cocos.game.R;

/** Drawables of the app. */
public final class DrawableRes {
    public static final int ic_dialog = R.drawable.ic_dialog;
    public static final int ic_password_hidden = R.drawable.ic_password_hidden;
    public static final int ic_password_shown = R.drawable.ic_password_shown;
    public static final int img_notice = R.drawable.img_notice;
    /**
     * navigationIcon maps to R.drawable.navigation_icon, and the tab constants below are renamed
     * the same way.
     */
    public static final int navigationIcon = R.drawable.navigation_icon;
    public static final int tabIconMail = R.drawable.tab_icon_mail;
    public static final int tabIconPersonal = R.drawable.tab_icon_personal;
    public static final int tabIconSupport = R.drawable.tab_icon_support;
    public static final int tabSelected = R.drawable.tab_selected;
    public static final int tabSelectedFirst = R.drawable.tab_selected_first;
    public static final int vl_play_bg_input = R.drawable.vl_play_bg_input;
    public static final int vl_play_bg_input_error = R.drawable.vl_play_bg_input_error;
    public static final int vl_play_ic_hide = R.drawable.vl_play_ic_hide;
    public static final int vl_play_ic_show = R.drawable.vl_play_ic_show;

    private DrawableRes() {
    }
}
