/*
 * Re-exports four drawable ids from com.cocos.game.R as int constants under their resource names,
 * for the dialog card, close action, primary button and close icon.
 */
package appres;

import com.cocos.game.R;

/** Drawables of the app. */
public final class DrawableRes {
    public static final int bg_dialog_card = R.drawable.bg_dialog_card;
    public static final int bg_dialog_close_action = R.drawable.bg_dialog_close_action;
    public static final int bg_dialog_primary_button = R.drawable.bg_dialog_primary_button;
    public static final int ic_close = R.drawable.ic_close;

    private DrawableRes() {
    }
}
