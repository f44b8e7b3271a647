package res;

import com.cocos.game.R;

/** Layouts of the app. */
public final class LayoutRes {
    public static final int activity_payment = R.layout.activity_payment;
    public static final int activityAccountInfo = R.layout.activity_account_info;
    public static final int fragment_login_tab = R.layout.fragment_login_tab;
    public static final int login_view = R.layout.login_view;
    public static final int tabItem = R.layout.tab_item;
    public static final int vl_play_fragment_signup_tab = R.layout.vl_play_fragment_signup_tab;

    private LayoutRes() {
    }
}
