package resources;

import com.cocos.game.R;

/** Colours of the app. */
public final class ColorRes {
    public static final int black = R.color.black;
    public static final int dialogBackground = R.color.dialogBackground;
    public static final int gray = R.color.gray;
    public static final int hintPrimary = R.color.hintPrimary;
    public static final int hintSecondary = R.color.hintSecondary;

    private ColorRes() {
    }
}
