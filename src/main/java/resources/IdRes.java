package resources;

import com.cocos.game.R;

/** View ids of the app's layouts. */
public final class IdRes {
    public static final int dialogImage = R.id.dialogImage;
    public static final int dialogMessage = R.id.dialogMessage;
    public static final int okButton = R.id.okButton;

    private IdRes() {
    }
}
