/*
 * Re-exports five view ids from com.cocos.game.R as int constants under their resource names, each
 * holding the same value as the R field it copies.
 */
package balloonres;

import com.cocos.game.R;

/** View ids of the app's layouts. */
public final class ViewIds {
    public static final int body_container = R.id.body_container;
    public static final int close_icon = R.id.close_icon;
    public static final int content_layout = R.id.content_layout;
    public static final int footer_container = R.id.footer_container;
    public static final int message_text = R.id.message_text;

    private ViewIds() {
    }
}
