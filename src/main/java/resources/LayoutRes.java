package resources;

import com.cocos.game.R;

/** Layouts of the app. */
public final class LayoutRes {
    public static final int dialogImageButton = R.layout.dialog_image_button;
    public static final int dialogImageMessage = R.layout.dialog_image_message;
    public static final int dialogLogin = R.layout.dialog_login;
    public static final int dialogTextButton = R.layout.dialog_text_button;

    private LayoutRes() {
    }
}
