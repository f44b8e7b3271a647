/*
 * Builds a scrollable form in code with username, password and optional email fields, an error
 * line and an upgrade button, and runs the guest upgrade when the button is tapped. buildLayout
 * runs once from the constructor and stores the fields that upgrade later reads. upgrade takes the
 * host dialog's activity and sends the trimmed field values to
 * VLPlaySDKManager.upgradeGuestAccount. Both listener callbacks re-enable the button, and failures
 * reach the screen through setError.
 */
package account.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import app.sdk.SdkUtils;

import sdk.vlplay.vn.fab.HelpCenterDialog;
import sdk.vlplay.vn.fab.HudBroadcaster;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Shown to a guest in place of a help-center page: asks the guest to upgrade to a username and
 * password account, with an optional email, and runs the upgrade in place. On success it
 * broadcasts "fab.guest_upgrade_success", on which the floating button reopens the help center on
 * the account tab.
 */
public final class GuestPromptView extends FrameLayout {

    /**
     * Gives upgrade the activity that the request runs on. A null host makes every tap a no-op.
     */
    private final HelpCenterDialog host;
    /** Page that shows the prompt ("account", "support"), sent with the broadcast. */
    private final String source;

    /**
     * Set in buildLayout and read by upgrade through readText.
     */
    private EditText usernameField;
    private EditText passwordField;
    private EditText emailField;
    /**
     * Starts hidden. After that, only setError changes its text and visibility.
     */
    private TextView errorView;
    /**
     * Disabled in upgrade and enabled again in both listener callbacks.
     */
    private Button upgradeButton;

    /**
     * The layout is built here, so every field view exists before a click can reach upgrade.
     */
    public GuestPromptView(Context context, HelpCenterDialog host, String source) {
        super(context);
        this.host = host;
        this.source = source;
        setBackgroundColor(Color.WHITE);
        buildLayout();
    }

    private void buildLayout() {
        Context ctx = getContext();
        ScrollView scroll = new ScrollView(ctx);
        // Stretches the content to at least the viewport's height when it is shorter than the
        // screen.
        scroll.setFillViewport(true);
        addView(scroll, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        // Gives 20dp of horizontal padding and 16dp of vertical padding. At density 2 that is 40
        // and 32 pixels.
        int pad = UiUtils.dpToPx(ctx, 20f);
        int padV = UiUtils.dpToPx(ctx, 16f);
        content.setPadding(pad, padV, pad, padV);
        scroll.addView(content, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(ctx);
        title.setText("Nâng cấp tài khoản");
        // Same value as UiFactory's private TEXT_PRIMARY. Changing one does not change the other.
        title.setTextColor(0xFF1A1A2E);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        // The title sits at the top with no margin. Later rows carry top margins of 8, 16 or 12dp.
        addRow(content, title, 0, LayoutParams.WRAP_CONTENT);

        TextView message = UiFactory.createLabel(ctx,
                "Bạn đang chơi bằng tài khoản khách. Hãy tạo tên đăng nhập và mật khẩu để giữ tài khoản và dùng đầy đủ tính năng.");
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        addRow(content, message, UiUtils.dpToPx(ctx, 8f), LayoutParams.WRAP_CONTENT);

        // The three inputs and the button share this 44dp height, because createInput leaves the
        // container's height to the caller.
        int fieldH = UiUtils.dpToPx(ctx, 44f);
        UiFactory.InputHolder username = UiFactory.createInput(ctx, "Tên đăng nhập", false);
        usernameField = username.input;
        addRow(content, username.container, UiUtils.dpToPx(ctx, 16f), fieldH);

        UiFactory.InputHolder password = UiFactory.createInput(ctx, "Mật khẩu", true);
        passwordField = password.input;
        addRow(content, password.container, UiUtils.dpToPx(ctx, 12f), fieldH);

        UiFactory.InputHolder email = UiFactory.createInput(ctx, "Email (không bắt buộc)", false);
        emailField = email.input;
        // Replaces the plain text type that createInput set with the text class plus the email
        // variation.
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        addRow(content, email.container, UiUtils.dpToPx(ctx, 12f), fieldH);

        errorView = new TextView(ctx);
        // Same red as UiFactory's private ACCENT, kept separately here.
        errorView.setTextColor(0xFFE8192C);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        // GONE takes no space, so the button sits directly under the email field until an error is
        // shown.
        errorView.setVisibility(View.GONE);
        addRow(content, errorView, UiUtils.dpToPx(ctx, 8f), LayoutParams.WRAP_CONTENT);

        upgradeButton = UiFactory.createPrimaryButton(ctx, "Nâng cấp");
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                upgrade();
            }
        });
        addRow(content, upgradeButton, UiUtils.dpToPx(ctx, 16f), fieldH);
    }

    /**
     * Each child fills the parent's width. height is a pixel value or WRAP_CONTENT, and topMargin
     * is in pixels.
     */
    private void addRow(LinearLayout parent, View child, int topMargin, int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        lp.topMargin = topMargin;
        parent.addView(child, lp);
    }

    /**
     * The SDK checks the fields and, when an email is given, confirms it first; the button stays
     * disabled until the upgrade answers.
     */
    private void upgrade() {
        // A null host, a null activity or a finishing activity makes the tap do nothing, and the
        // button stays enabled.
        Activity activity = host != null ? host.getHostActivity() : null;
        if (activity == null || activity.isFinishing()) return;

        // An empty field gives an empty string, not null, and surrounding spaces are dropped.
        String username = readText(usernameField);
        String password = readText(passwordField);
        String email = readText(emailField);

        // Clears any message left by an earlier failure before the new attempt.
        setError(null);
        // Disabled before the call, so a second tap cannot start another request while this one is
        // pending.
        upgradeButton.setEnabled(false);
        VLPlaySDKManager.upgradeGuestAccount(activity, username, password, email,
                new VLPlaySDKManager.GuestUpgradeListener() {
                    // The form keeps its text. Only the button is restored, and the source page is
                    // logged and broadcast.
                    @Override public void onSuccess(JSONObject data) {
                        upgradeButton.setEnabled(true);
                        SdkUtils.logDebug("VLPlayFABGuestPrompt: upgraded from " + source);
                        HudBroadcaster.broadcast("fab.guest_upgrade_success", source);
                    }

                    @Override public void onFailure(String message, int errorCode) {
                        upgradeButton.setEnabled(true);
                        // An empty or null message falls back to the code. For example, errorCode
                        // 1001 with no message shows "1001".
                        setError(TextUtils.isEmpty(message) ? String.valueOf(errorCode) : message);
                    }
                });
    }

    /**
     * The null check on getText means a returned value is never null.
     */
    private String readText(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    /**
     * A null or empty message clears and hides the line. Any other text is shown.
     */
    private void setError(String message) {
        if (TextUtils.isEmpty(message)) {
            errorView.setText("");
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
