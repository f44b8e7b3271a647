package resources;

import com.cocos.game.R;

/** View ids of the app's layouts. */
public final class IdRes {
    public static final int accountInput = R.id.accountInput;
    public static final int cancelText = R.id.cancelText;
    public static final int dialogImage = R.id.dialogImage;
    public static final int dialogMessage = R.id.dialogMessage;
    public static final int hintIcon = R.id.hintIcon;
    public static final int loginButton = R.id.loginButton;
    public static final int logo = R.id.logo;
    public static final int messageText = R.id.messageText;
    public static final int okButton = R.id.okButton;
    public static final int passwordHint = R.id.passwordHint;
    public static final int passwordInput = R.id.passwordInput;
    public static final int passwordToggle = R.id.passwordToggle;
    public static final int registerLink = R.id.registerLink;
    public static final int usernameHint = R.id.usernameHint;
    public static final int usernameInput = R.id.usernameInput;
    public static final int vlplay_mirror_accessory_bar = R.id.vlplay_mirror_accessory_bar;

    private IdRes() {
    }
}
