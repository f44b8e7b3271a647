package resources;

import com.cocos.game.R;

/** Colours of the app. */
public final class ColorIds {
    public static final int errorText = R.color.errorText;

    private ColorIds() {
    }
}
