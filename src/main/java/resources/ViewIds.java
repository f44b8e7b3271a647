package resources;

import com.cocos.game.R;

/** View ids of the app's layouts. */
public final class ViewIds {
    public static final int codeInput = R.id.codeInput;
    public static final int confirmOtpButton = R.id.confirmOtpButton;
    public static final int confirmPasswordInput = R.id.confirmPasswordInput;
    public static final int confirmPasswordToggle = R.id.confirmPasswordToggle;
    public static final int emailInput = R.id.emailInput;
    public static final int formContainer = R.id.formContainer;
    public static final int loginPanel = R.id.loginPanel;
    public static final int loginView = R.id.loginView;
    public static final int messageText = R.id.messageText;
    public static final int otpInput = R.id.otpInput;
    public static final int passwordInput = R.id.passwordInput;
    public static final int passwordToggle = R.id.passwordToggle;
    public static final int registerBackButton = R.id.registerBackButton;
    public static final int registerPanel = R.id.registerPanel;
    public static final int registerView = R.id.registerView;
    public static final int resendOtpText = R.id.resendOtpText;
    public static final int resetBackButton = R.id.resetBackButton;
    public static final int resetCountdownButton = R.id.resetCountdownButton;
    public static final int resetPanel = R.id.resetPanel;
    public static final int resetSubmitButton = R.id.resetSubmitButton;
    public static final int resetView = R.id.resetView;
    public static final int sendResetButton = R.id.sendResetButton;
    public static final int subtitleText = R.id.subtitleText;
    public static final int tabLayout = R.id.tabLayout;
    public static final int versionText = R.id.versionText;
    public static final int viewPager = R.id.viewPager;

    private ViewIds() {
    }
}
