package resources;

import com.cocos.game.R;

/** Layouts of the app. */
public final class LayoutRes {
    public static final int dialogImageButton = R.layout.dialog_image_button;

    private LayoutRes() {
    }
}
