package resources;

import com.cocos.game.R;

/** Layouts of the app. */
public final class LayoutIds {
    public static final int activityLogin = R.layout.activity_login;

    private LayoutIds() {
    }
}
