/*
 * Re-exports four colour ids from com.cocos.game.R as int constants under their resource names.
 */
package res;

import com.cocos.game.R;

/** Colours of the app. */
public final class ColorRes {
    public static final int tabTextSelected = R.color.tabTextSelected;
    public static final int vl_play_error = R.color.vl_play_error;
    public static final int vl_play_form_link = R.color.vl_play_form_link;
    public static final int vl_play_success = R.color.vl_play_success;

    private ColorRes() {
    }
}
