package resources;

import com.cocos.game.R;

/** Drawables of the app. */
public final class DrawableIds {
    public static final int iconError = R.drawable.icon_error;
    public static final int iconPasswordHidden = R.drawable.icon_password_hidden;
    public static final int iconPasswordVisible = R.drawable.icon_password_visible;
    public static final int iconSuccess = R.drawable.icon_success;

    private DrawableIds() {
    }
}
