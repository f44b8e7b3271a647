/*
 * Re-exports two layout ids from com.cocos.game.R as constants under their resource names.
 */
package balloonres;

import com.cocos.game.R;

/** Layouts of the app. */
public final class LayoutIds {
    public static final int balloon_anchor_overlay = R.layout.balloon_anchor_overlay;
    public static final int balloon_content = R.layout.balloon_content;

    private LayoutIds() {
    }
}
