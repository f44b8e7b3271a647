package sdk.vlplay.vn.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Guest upgrade screen: the guest chooses a username, a password and an optional email.
 * Offered before a guest's first purchase and by the upgrade nudge; when it closes, a purchase
 * waiting on the offer resumes.
 */
public class VLPlayGuestUpgradeActivity extends Activity {

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText emailInput;
    private TextView errorText;
    private Button submitButton;
    private boolean upgraded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));

        TextView title = new TextView(this);
        title.setText("Nâng cấp tài khoản");
        title.setTextSize(18);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        form.addView(title);

        usernameInput = addInput(form, "Tên đăng nhập", InputType.TYPE_CLASS_TEXT);
        passwordInput = addInput(form, "Mật khẩu",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        emailInput = addInput(form, "Email (không bắt buộc)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        errorText = new TextView(this);
        errorText.setTextColor(0xFFE53935);
        errorText.setVisibility(View.GONE);
        form.addView(errorText);

        submitButton = new Button(this);
        submitButton.setText("Nâng cấp");
        submitButton.setAllCaps(false);
        submitButton.setOnClickListener(v -> submit());
        form.addView(submitButton);

        Button laterButton = new Button(this);
        laterButton.setText("Để sau");
        laterButton.setAllCaps(false);
        laterButton.setOnClickListener(v -> finish());
        form.addView(laterButton);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(form);
        setContentView(scrollView);
    }

    private EditText addInput(LinearLayout form, String hint, int inputType) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setSingleLine(true);
        form.addView(input);
        return input;
    }

    private void submit() {
        errorText.setVisibility(View.GONE);
        submitButton.setEnabled(false);
        // Validation, the email confirmation and the request all happen in the manager; every
        // outcome comes back on the main thread.
        VLPlaySDKManager.upgradeGuestAccount(this,
                usernameInput.getText().toString().trim(),
                passwordInput.getText().toString(),
                emailInput.getText().toString().trim(),
                new VLPlaySDKManager.GuestUpgradeListener() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        upgraded = true;
                        Toast.makeText(VLPlayGuestUpgradeActivity.this,
                                "Nâng cấp tài khoản thành công", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onFailure(String message, int errorCode) {
                        submitButton.setEnabled(true);
                        errorText.setText(message);
                        errorText.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any way of closing (upgrade, "later", back) ends the offer; a configuration change does not.
        if (isFinishing()) {
            VLPlaySDKManager.notifyGuestUpgradeOfferFinished(upgraded);
        }
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
