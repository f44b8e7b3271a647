/*
 * Shows a login form dialog whose size depends on screen orientation and whose taps all go to one
 * onClick. Login first runs validateInput, which reads and trims both fields into the username and
 * password fields and pops a message dialog if either is empty; only valid input reaches the
 * listener and dismisses. The hint icons open short-lived balloons, and the toggle icon switches
 * the password between masked and plain text. onCreate must see an Activity as its context,
 * because it reads display metrics through it.
 */
package app.dialog;

import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.ArrowPositionRules;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;
import com.skydoves.balloon.BalloonSizeSpec;

import resources.ColorRes;
import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StyleIds;

import app.sdk.SdkUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

public class LoginDialog extends Dialog implements View.OnClickListener {

    private Context context;

    // Views
    private EditText accountField;
    private EditText usernameField;
    private EditText passwordField;

    private ImageView usernameHintIcon;
    private ImageView hintIcon;
    private ImageView passwordHintIcon;
    private ImageView passwordToggleIcon;
    private ImageView logoView;

    private Button loginButton;
    private TextView registerLinkText;

    // Data
    private String username;
    /**
     * Both are overwritten with trimmed field text on every validateInput call.
     */
    private String password;

    /**
     * Starts true, so the first toggle tap reveals the password.
     */
    private boolean passwordHidden = true;

    /**
     * The cancelable field is declared further down; it is read by onBackPressed and by
     * setCancelable in onCreate.
     */
    public LoginDialog(Context context, boolean cancelable) {
        super(context, StyleIds.dialogTheme);
        this.context = context;
        this.cancelable = cancelable;
    }

    /**
     * Trims before checking, so input made only of spaces counts as empty; only emptiness is
     * checked here.
     */
    private boolean validateInput() {
        username = usernameField.getText().toString().trim();
        password = passwordField.getText().toString().trim();

        if (username.isEmpty() || password.isEmpty()) {

            // The message dialog is cancelable and is given image id 0; its OK listener only logs.
            ImageButtonDialog imageButtonDialog = new ImageButtonDialog(context, true, 0, "Vui lòng nhập đầy đủ thông tin");
            imageButtonDialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                @Override
                public void onClick() {
                    SdkUtils.logDebug("Click Ok");
                }
            });

            imageButtonDialog.show();
            return false;
        }
        return true;
    }

    private void bindViews() {

        accountField = findViewById(IdRes.accountInput);

        // Find views
        usernameField = findViewById(IdRes.usernameInput);
        passwordField = findViewById(IdRes.passwordInput);
        usernameHintIcon = findViewById(IdRes.usernameHint);
        hintIcon = findViewById(IdRes.hintIcon);
        passwordHintIcon = findViewById(IdRes.passwordHint);
        passwordToggleIcon = findViewById(IdRes.passwordToggle);
        loginButton = findViewById(IdRes.loginButton);
        registerLinkText = findViewById(IdRes.registerLink);

        // Set listeners
        loginButton.setOnClickListener(this);
        usernameHintIcon.setOnClickListener(this);
        hintIcon.setOnClickListener(this);
        passwordHintIcon.setOnClickListener(this);
        passwordToggleIcon.setOnClickListener(this);


        registerLinkText.setPaintFlags(registerLinkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    }


    /**
     * Builds a fresh popup on every call and shows it below the tapped view.
     */
    private void showHint(String message, View anchor) {
        // The balloon anchors below the tapped view with its arrow at the middle, parses the text
        // as HTML and closes itself after 2000 ms.
        new Balloon.Builder(context)
                .setArrowSize(10)
                .setArrowOrientation(ArrowOrientation.TOP)
                .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
                .setArrowPosition(0.5f)
                .setWidth(BalloonSizeSpec.WRAP)
                .setHeight(65)
                .setTextSize(12f)
                .setCornerRadius(4f)
                .setAlpha(0.9f)
                .setText(message)
                .setTextColor(ContextCompat.getColor(context, ColorRes.hintPrimary))
                .setTextIsHtml(true)
                .setBackgroundColor(ContextCompat.getColor(context, ColorRes.hintSecondary))
                .setAutoDismissDuration(2000L)
                .setBalloonAnimation(BalloonAnimation.FADE)
                .build()
                .showAlignBottom(anchor);
    }

    // Listener interface for callbacks
    public interface LoginListener {
        void onClick();
    }
    private LoginListener listener;


    boolean cancelable;

    @Override
    public void onBackPressed() {
        // Returning without calling super ignores the back key when not cancelable.
        if (!cancelable)
            return;
        super.onBackPressed();
    }

    public LoginListener getListener() {
        return listener;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // A login tap with invalid input falls through to the other branches, which do not match,
        // so nothing else happens.
        if (view.getId() == IdRes.loginButton && validateInput()) {
            if (getListener() != null) {
                getListener().onClick();
            }
            dismiss();
        }
        else if (view.getId() == IdRes.usernameHint) {
            showHint("Tên đăng nhập phải có độ dài từ 8-12 ký tự, bao gồm chữ và số, không bao gồm các ký tự đặc biệt !@#$...", view);
        }
        else if (view.getId() == IdRes.passwordHint) {
            showHint("Mật khẩu phải có ít nhất 8 ký tự", view);
        } else if (view.getId() == IdRes.passwordToggle) {
            // Flips the icon, the transformation and the flag together so they stay in step.
            if (passwordHidden) {
                // Hiện mật khẩu
                passwordToggleIcon.setImageResource(DrawableRes.passwordShownIcon);
                // A null transformation method shows the text as typed.
                passwordField.setTransformationMethod(null);                // hiển thị mật khẩu
                passwordHidden = false;
            } else {
                // Ẩn mật khẩu
                passwordToggleIcon.setImageResource(DrawableRes.passwordHiddenIcon);
                passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                passwordHidden = true;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(LayoutRes.dialogLogin);

        logoView = findViewById(IdRes.logo);

        // Orientation is read from the context's resources at creation, so the size is fixed until
        // the dialog is created again.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The cast throws ClassCastException unless the context is an Activity.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context)
                    .getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);

            // Multiplication comes before division, so for a 1920-pixel-wide screen the width is
            // 1920 * 7 / 8 = 1680.
            int width  = displayMetrics.widthPixels * 7 / 8;
            int height = displayMetrics.heightPixels;
            getWindow().setLayout(width, height);

        } else {
            // Only portrait resizes the logo, to fixed pixel sizes; landscape keeps the layout's
            // own size.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) logoView.getLayoutParams();
            layoutParams.width = 169;
            layoutParams.height = 89;

            // A bias of 0.5 centers the logo horizontally between its constraints.
            layoutParams.horizontalBias = 0.5f;
            logoView.setLayoutParams(layoutParams);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // For a 1080 by 2340 screen this gives 990 by 1560.
            int width = displayMetrics.widthPixels * 11 / 12;
            int height = displayMetrics.heightPixels * 2 / 3;
            getWindow().setLayout(width, height);
        }

        // bindViews comes last, after the content is set and the window sized.
        setCancelable(cancelable);
        bindViews();
    }


}
