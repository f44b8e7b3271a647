/*
 * Re-exports the BalloonDialogStyle style id from com.cocos.game.R as a constant.
 */
package appres;

import com.cocos.game.R;

/** Styles of the app. */
public final class StyleIds {
    public static final int BalloonDialogStyle = R.style.BalloonDialogStyle;

    private StyleIds() {
    }
}
