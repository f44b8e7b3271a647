/*
 * Re-exports thirty-three view ids from com.cocos.game.R as int constants under the same names.
 * Each holds exactly the value of the R.id field it copies, so findViewById with one of them finds
 * a view only in a layout that declares that id.
 */
package res;

import com.cocos.game.R;

/** View ids of the app's layouts. */
public final class IdRes {
    public static final int actionDelete = R.id.actionDelete;
    /**
     * btn_facebook and btn_fb are separate resource ids, so a view carrying one is not found by
     * the other.
     */
    public static final int btn_facebook = R.id.btn_facebook;
    public static final int btn_fb = R.id.btn_fb;
    public static final int btn_google = R.id.btn_google;
    public static final int btn_guest = R.id.btn_guest;
    public static final int btn_login = R.id.btn_login;
    public static final int btn_signup = R.id.btn_signup;
    public static final int chk_terms = R.id.chk_terms;
    public static final int edt_account = R.id.edt_account;
    public static final int edt_password = R.id.edt_password;
    public static final int et_cf_pwd = R.id.et_cf_pwd;
    public static final int et_pwd_signup = R.id.et_pwd_signup;
    public static final int et_usn_signup = R.id.et_usn_signup;
    public static final int img_password_toggle = R.id.img_password_toggle;
    public static final int iv_cf_error = R.id.iv_cf_error;
    public static final int layout_social = R.id.layout_social;
    public static final int link_login = R.id.link_login;
    public static final int promo_view = R.id.promo_view;
    public static final int pwd_toggle_cf_signup = R.id.pwd_toggle_cf_signup;
    public static final int tabBackground = R.id.tabBackground;
    public static final int tabBadge = R.id.tabBadge;
    public static final int tabIcon = R.id.tabIcon;
    public static final int tabLayout = R.id.tabLayout;
    public static final int tabTitle = R.id.tabTitle;
    public static final int toggle_pwd_signup = R.id.toggle_pwd_signup;
    public static final int toolbar = R.id.toolbar;
    /**
     * tv_pwd_error, tv_signup_error and txt_error are three distinct ids, so each error view is
     * reached only through its own constant.
     */
    public static final int tv_pwd_error = R.id.tv_pwd_error;
    public static final int tv_signup_error = R.id.tv_signup_error;
    public static final int tv_terms = R.id.tv_terms;
    public static final int txt_error = R.id.txt_error;
    public static final int txt_forgot_password = R.id.txt_forgot_password;
    public static final int txt_register = R.id.txt_register;
    public static final int viewPager = R.id.viewPager;

    private IdRes() {
    }
}
