package resources;

import com.cocos.game.R;

/** Drawables of the app. */
public final class DrawableRes {
    public static final int bg_btn_gray = R.drawable.bg_btn_gray;
    public static final int bg_btn_green = R.drawable.bg_btn_green;
    public static final int bg_btn_red = R.drawable.bg_btn_red;
    public static final int ic_bt_da_xong = R.drawable.ic_bt_da_xong;
    public static final int ic_bt_xoa = R.drawable.ic_bt_xoa;
    public static final int passwordHiddenIcon = R.drawable.password_hidden_icon;
    public static final int passwordShownIcon = R.drawable.password_shown_icon;

    private DrawableRes() {
    }
}
