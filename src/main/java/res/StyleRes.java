package res;

import com.cocos.game.R;

/** Styles of the app. */
public final class StyleRes {
    public static final int sdk_theme = R.style.sdk_theme;

    private StyleRes() {
    }
}
