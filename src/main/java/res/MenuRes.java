package res;

import com.cocos.game.R;

/** Menus of the app. */
public final class MenuRes {
    public static final int accountInfo = R.menu.account_info;

    private MenuRes() {
    }
}
