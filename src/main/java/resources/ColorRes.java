package resources;

import com.cocos.game.R;

/** Colours of the app. */
public final class ColorRes {
    public static final int dialogBackground = R.color.dialogBackground;

    private ColorRes() {
    }
}
