package res;

import com.cocos.game.R;

/** Styles of the app. */
public final class StyleIds {
    public static final int accountInfoTheme = R.style.accountInfoTheme;
    public static final int dialogTheme = R.style.dialogTheme;

    private StyleIds() {
    }
}
