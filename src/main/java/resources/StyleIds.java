package resources;

import com.cocos.game.R;

/** Styles of the app. */
public final class StyleIds {
    public static final int dialogTheme = R.style.dialogTheme;
    public static final int loginTheme = R.style.loginTheme;

    private StyleIds() {
    }
}
