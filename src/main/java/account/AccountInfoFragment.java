/*
 * Shows and edits the signed-in player's account: profile and identity data, password change or
 * first social password, email and phone verification, guest upgrade, logout and account deletion.
 * onViewCreated binds every widget, registers the fragment as click listener, creates apiClient
 * with the fragment as callback and requests the account detail. Clicks either switch panels or
 * validate a form and send a request, most with a bearer token read from SDK client storage. Each
 * reply returns through onSuccess or onError, keyed by ActionType, which fill fields, show
 * dialogs, chain a second request or clear the session and finish the activity. Date, email and
 * pending-verification fields carry state between the detail response, the pickers, the validators
 * and the update requests.
 */
package account;

import app.R;

import app.sdk.SdkUtils;
import app.sdk.SdkConfig;

import app.demo.SdkConfigManager;

import app.network.VLPlayConnection;

import api.ApiCallback;

import app.dialog.ImageButtonDialog;
import app.dialog.ImageMessageDialog;

import action.ActionType;

import app.applesignin.AppleSignInPayloads;

import app.sdk.JsonUnwrap;

import analytics.AppsFlyerTracker;
import analytics.AttributionHelper;

import app.util.ResultCodes;

import validation.InputValidator;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Account screen with four panels, of which onClick keeps one visible at a time. The fragment is
 * its own click listener and API callback, and onSuccess dispatches responses by
 * ActionType.
 */
public class AccountInfoFragment extends Fragment implements View.OnClickListener, ApiCallback {
    /**
     * Filled by validatePasswordForm, including when it fails, and read later by
     * changePasswordWithOtp to build the change body. The new value is also what onSuccess stores
     * as the guest password after TYPE_ACTION_CHANGE_PASSWORD, so both must stay in step with the
     * submitted form.
     */
    private String currentPasswordValue = "";
    private String newPasswordValue = "";

    // Logout is skipped for guest accounts
    private void requestLogout() {
        Activity act = getActivity();
        if (act == null) return;
        // A null user model does not count as a guest, so the request is still sent in that case.
        if (VLPlaySDKManager.userModel != null && VLPlaySDKManager.userModel.isGuest()) {
            SdkUtils.logDebug("AccountInfoFragment: logout skipped — guest account");
            return;
        }
        String accessToken = SdkUtils.getSdkClient(act).getString(SdkConfig.ACCESS_TOKEN_KEY);
        String auth = "Bearer " + accessToken;
        // The local session is not touched here; it is cleared only when onSuccess receives
        // TYPE_ACTION_LOGOUT and calls signOutAndFinish. A failed call goes to onError, which
        // shows the server message or the session-expired prompt instead.
        apiClient.sendRequestWithExtra(ActionType.TYPE_ACTION_LOGOUT, new JSONObject(), "/api/v1/logout", "DELETE", auth);
    }

    // ─── Change Password with OTP ───────────────────────────────

    private void changePasswordWithOtp() {
        // Reached only from the submit button after validatePasswordForm returned true, so
        // currentPasswordValue and newPasswordValue already hold the trimmed form values.
        Activity act = getActivity();
        if (act == null) return;
        // The code comes from the email sent by requestPasswordChangeCode; an empty field stops
        // here with a notice and no request.
        String otpStr = otpField.getText().toString().trim();
        if (otpStr.isEmpty()) {
            showNotice("Vui lòng nhập mã OTP từ email");
            return;
        }
        try {
            // Integer.parseInt throws NumberFormatException for any non-digit text and for values
            // past the int range, and both land in the numeric-code notice below.
            int otp = Integer.parseInt(otpStr);
            JSONObject body = AppleSignInPayloads.buildPasswordChangeBody(currentPasswordValue, newPasswordValue, otp);
            String accessToken = SdkUtils.getSdkClient(act).getString(SdkConfig.ACCESS_TOKEN_KEY);
            String auth = "Bearer " + accessToken;
            // On success onSuccess stores the guest password when needed and forces a sign-out
            // through the success dialog.
            apiClient.sendRequestWithExtra(ActionType.TYPE_ACTION_CHANGE_PASSWORD, body, "/api/v1/password/change-password", "POST", auth);
        } catch (NumberFormatException e) {
            showNotice("Mã OTP phải là số");
        } catch (JSONException e) {
            SdkUtils.logDebug("AccountInfoFragment: " + e.getMessage());
        }
    }
    /**
     * Each flag pairs with one eye icon. A click while the flag is true clears the transformation
     * so the text shows plainly, swaps to the closed-eye icon and sets the flag false; a click
     * while false restores PasswordTransformationMethod and sets it true.
     */
    private boolean currentPasswordVisible = true;
    private boolean newPasswordVisible = true;
    private boolean confirmPasswordVisible = true;
    private boolean socialPasswordVisible = true;
    private boolean socialConfirmVisible = true;
    private View rootView;
    private Button changePasswordButton;
    private Button countdownButton;
    private Button verifyButton;
    private Button sendEmailButton;
    private Button submitButton;
    /**
     * Created in onViewCreated with this fragment as the ApiCallback, so every reply from it
     * arrives in onSuccess or onError; it is null until then.
     */
    private VLPlayConnection apiClient;
    /**
     * onClick shows changePasswordPanel for tv_change_pw, socialPasswordPanel for tv_set_pw and
     * profilePanel for tv_join_email, while mainPanel is the panel that navigateBack, the arrow
     * icons and the success dialogs return to.
     */
    private ConstraintLayout changePasswordPanel;
    private ConstraintLayout mainPanel;
    /**
     * One field reused by both date fields; each click on a date field builds a new dialog and
     * replaces the reference.
     */
    private DatePickerDialog datePickerDialog;
    private ConstraintLayout socialPasswordPanel;
    private ConstraintLayout profilePanel;
    private EditText confirmPasswordField;
    private ImageView confirmPasswordEye;
    private TextView changePasswordLink;
    private TextView deleteAccountLink;
    private TextView profileLink;
    /**
     * Editable profile email, separate from accountEmailField on the main panel. It is disabled
     * once the server returns a non-empty email or after a successful profile update, and enabled
     * when the server email is empty.
     */
    private EditText emailField;
    private ImageView emailArrow;
    private EditText currentPasswordField;
    private EditText fullNameField;
    private ImageView currentPasswordEye;
    private EditText socialNewPassword;
    private EditText socialConfirmPassword;
    private ImageView socialPasswordEye;
    private ImageView socialConfirmEye;
    private EditText dobField;
    private TextView setPasswordLink;
    private EditText phoneField;
    private ImageView phoneArrow;
    private EditText identityCardField;
    private Button requestEmailButton;
    private EditText issueDateField;
    private EditText placeOfGrantField;
    private EditText newPasswordField;
    private ImageView newPasswordEye;
    /**
     * Read from SDK client storage in onViewCreated and compared with ActionType codes as strings;
     * the guest-upgrade reply overwrites it, and the stored value, with the TYPE_ACTION_LOGIN
     * code.
     */
    private String loginType;
    private EditText accountEmailField;
    private EditText otpField;
    private EditText usernameField;
    private ImageView passwordArrow;
    private EditText addressField;
    private TextView logoutLink;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    /**
     * Set by startResendCountdown and cancelled in onDestroy so its callbacks stop touching the
     * buttons after the fragment is destroyed.
     */
    private CountDownTimer resendTimer;
    private RadioGroup genderGroup;
    private TextView upgradeLink;
    /**
     * Email confirmation code sent as "code" in the full profile update; cleared when the user
     * closes the update-success dialog.
     */
    private EditText codeField;
    private TextView verifyPhoneLink;
    private TextView linkAccountLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_account_info, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending onTick and onFinish calls, which would otherwise keep changing
        // countdownButton and sendEmailButton.
        if (resendTimer != null) {
            resendTimer.cancel();
            resendTimer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // Returning here leaves every view field and apiClient unassigned, and the click handlers
        // and callbacks below use them without null checks.
        if (activity == null) return;

        // Changes the background of the host activity's whole window, not just this fragment's
        // view.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The layout ids do not line up with the field names: cl_verify_tab backs
        // socialPasswordPanel and cl_password_tab backs profilePanel.
        mainPanel = view.findViewById(R.id.cl_account_tab);
        changePasswordPanel = view.findViewById(R.id.cl_changing_tab);
        socialPasswordPanel = view.findViewById(R.id.cl_verify_tab);
        profilePanel = view.findViewById(R.id.cl_password_tab);

        usernameField = view.findViewById(R.id.edt_username_stg);
        accountEmailField = view.findViewById(R.id.edt_email_stg);
        setPasswordLink = view.findViewById(R.id.tv_set_pw);
        changePasswordLink = view.findViewById(R.id.tv_change_pw);
        profileLink = view.findViewById(R.id.tv_join_email);
        deleteAccountLink = view.findViewById(R.id.tv_del_account);
        logoutLink = view.findViewById(R.id.tv_logout);
        emailArrow = view.findViewById(R.id.imv_email_arrow);
        phoneArrow = view.findViewById(R.id.imv_phone_arrow);

        passwordArrow = view.findViewById(R.id.imv_password_arrow);
        currentPasswordField = view.findViewById(R.id.edt_current_password);
        newPasswordField = view.findViewById(R.id.edt_new_password);
        confirmPasswordField = view.findViewById(R.id.edt_confirm_password);
        currentPasswordEye = view.findViewById(R.id.imv_current_password);
        newPasswordEye = view.findViewById(R.id.imv_new_password);
        confirmPasswordEye = view.findViewById(R.id.imv_confirm_password);
        submitButton = view.findViewById(R.id.btn_submit);

        otpField = view.findViewById(R.id.edt_otp);
        requestEmailButton = view.findViewById(R.id.btn_send_mail);
        // The send-mail button gets its listener here; the other buttons and links are registered
        // further down.
        requestEmailButton.setOnClickListener(this);

        socialNewPassword = view.findViewById(R.id.edt_new_social_password);
        socialConfirmPassword = view.findViewById(R.id.edt_confirm_social_password);
        socialPasswordEye = view.findViewById(R.id.imv_new_social_password);
        socialConfirmEye = view.findViewById(R.id.imv_confirm_social_password);

        genderGroup = view.findViewById(R.id.rg_gender);
        maleRadio = view.findViewById(R.id.rd_male);
        femaleRadio = view.findViewById(R.id.rd_female);
        changePasswordButton = view.findViewById(R.id.btn_change_password);

        changePasswordLink.setOnClickListener(this);
        setPasswordLink.setOnClickListener(this);
        profileLink.setOnClickListener(this);
        deleteAccountLink.setOnClickListener(this);
        logoutLink.setOnClickListener(this);
        emailArrow.setOnClickListener(this);
        phoneArrow.setOnClickListener(this);
        passwordArrow.setOnClickListener(this);
        currentPasswordEye.setOnClickListener(this);
        newPasswordEye.setOnClickListener(this);
        confirmPasswordEye.setOnClickListener(this);
        socialPasswordEye.setOnClickListener(this);
        socialConfirmEye.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        changePasswordButton.setOnClickListener(this);

        fullNameField = view.findViewById(R.id.edt_full_name_stg);
        dobField = view.findViewById(R.id.edt_dob_stg);
        phoneField = view.findViewById(R.id.edt_phone_stg);
        emailField = view.findViewById(R.id.edt_email_stg_1);
        identityCardField = view.findViewById(R.id.edt_id_card_stg);
        issueDateField = view.findViewById(R.id.edt_issue_date_stg);
        placeOfGrantField = view.findViewById(R.id.edt_place_of_grant_stg);
        addressField = view.findViewById(R.id.edt_address_stg);
        codeField = view.findViewById(R.id.edt_code_stg);
        sendEmailButton = view.findViewById(R.id.btn_send);
        countdownButton = view.findViewById(R.id.btn_countdown);
        verifyButton = view.findViewById(R.id.btn_verify_now);

        verifyPhoneLink = view.findViewById(R.id.tv_verify_phone);
        upgradeLink = view.findViewById(R.id.tv_upgrade);
        linkAccountLink = view.findViewById(R.id.tv_link_account);

        verifyPhoneLink.setOnClickListener(this);
        upgradeLink.setOnClickListener(this);
        linkAccountLink.setOnClickListener(this);

        // Decided once from the config at this point; a null config keeps the phone field visible.
        if (!isPhoneLinkable()) {
            phoneField.setVisibility(View.GONE);
        }

        // The two date EditTexts act as buttons: clicking them opens a DatePickerDialog in onClick
        // instead of typing.
        dobField.setOnClickListener(this);
        issueDateField.setOnClickListener(this);
        sendEmailButton.setOnClickListener(this);
        verifyButton.setOnClickListener(this);

        // Google and Facebook logins choose between the two password links through the static
        // UPDATE_PASS_SOCIAL flag: 1, which onSuccess sets after a social password is stored,
        // shows the change link, any other value shows the set link. Other login types leave both
        // links as the layout declares them.
        loginType = SdkUtils.getSdkClient(activity).getString("LOGIN_TYPE");
        if (loginType.equals(String.valueOf(ActionType.TYPE_ACTION_LOGIN_GOOGLE.getCode())) || loginType.equals(String.valueOf(ActionType.TYPE_ACTION_LOGIN_FB.getCode()))) {
            if (VLPlaySDKManager.UPDATE_PASS_SOCIAL == 1) {
                changePasswordLink.setVisibility(View.VISIBLE);
                setPasswordLink.setVisibility(View.GONE);
            } else {
                changePasswordLink.setVisibility(View.GONE);
                setPasswordLink.setVisibility(View.VISIBLE);
            }
        }

        // Guests get the upgrade link; every other login type gets the link-account link.
        if (loginType.equals(String.valueOf(ActionType.TYPE_ACTION_REGISTER_GUEST.getCode()))) {
            upgradeLink.setVisibility(View.VISIBLE);
        } else {
            linkAccountLink.setVisibility(View.VISIBLE);
        }

        // Must exist before the detail request below and before any click handler sends a request.
        apiClient = new VLPlayConnection(activity, this);

        // The stored access token is sent as "Bearer <token>"; most requests in this class rebuild
        // this header the same way right before sending.
        String accessToken = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY);
        String auth = "Bearer " + accessToken;

        String accountId = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCOUNT_ID_KEY);
        // The account id is appended to the path. The response fills every form field in
        // onSuccess.
        apiClient.sendRequestWithExtra(ActionType.TYPE_ACTION_GET_ACCOUNT_DETAIL, new JSONObject(), "/api/v1/detail/" + accountId, "GET", auth);
    }

    /**
     * Two-level back: if any of the three sub panels is showing, all three are hidden and
     * mainPanel is shown; only when mainPanel alone is showing does the activity finish.
     */
    public void navigateBack() {
        if (changePasswordPanel.getVisibility() == View.VISIBLE || socialPasswordPanel.getVisibility() == View.VISIBLE || profilePanel.getVisibility() == View.VISIBLE) {
            changePasswordPanel.setVisibility(View.GONE);
            socialPasswordPanel.setVisibility(View.GONE);
            mainPanel.setVisibility(View.VISIBLE);
            profilePanel.setVisibility(View.GONE);
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view id; ids that match no branch do nothing.
        if (view.getId() == R.id.tv_change_pw) {
            mainPanel.setVisibility(View.GONE);
            changePasswordPanel.setVisibility(View.VISIBLE);
            profilePanel.setVisibility(View.GONE);
            socialPasswordPanel.setVisibility(View.GONE);
        } else if (view.getId() == R.id.tv_set_pw) {
            mainPanel.setVisibility(View.GONE);
            changePasswordPanel.setVisibility(View.GONE);
            profilePanel.setVisibility(View.GONE);
            socialPasswordPanel.setVisibility(View.VISIBLE);
        } else if (view.getId() == R.id.tv_join_email) {
            mainPanel.setVisibility(View.GONE);
            profilePanel.setVisibility(View.VISIBLE);
            changePasswordPanel.setVisibility(View.GONE);
            socialPasswordPanel.setVisibility(View.GONE);
        } else if (view.getId() == R.id.imv_email_arrow || view.getId() == R.id.imv_phone_arrow || view.getId() == R.id.imv_password_arrow) {
            changePasswordPanel.setVisibility(View.GONE);
            mainPanel.setVisibility(View.VISIBLE);
            profilePanel.setVisibility(View.GONE);
            socialPasswordPanel.setVisibility(View.GONE);
        } else if (view.getId() == R.id.btn_submit) {
            // validatePasswordForm shows its own dialog on failure, so nothing else happens on a
            // false result.
            if (validatePasswordForm()) {
                changePasswordWithOtp();
            }
        } else if (view.getId() == R.id.btn_change_password) {
            // On a false result the validator has already shown the reason.
            if (validateSocialPasswordForm()) {
                changeSocialPassword();
            }
        } else if (view.getId() == R.id.imv_current_password) {
            // Clicking while the flag is true reveals the text; see the flag fields for the toggle
            // rule shared by all five eye icons.
            if (currentPasswordVisible) {
                currentPasswordEye.setImageResource(R.drawable.ic_eye_close_stg);
                currentPasswordField.setTransformationMethod(null);
                currentPasswordVisible = false;
            } else {
                currentPasswordEye.setImageResource(R.drawable.ic_eye_stg);
                currentPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                currentPasswordVisible = true;
            }
        } else if (view.getId() == R.id.imv_new_password) {
            if (newPasswordVisible) {
                newPasswordEye.setImageResource(R.drawable.ic_eye_close_stg);
                newPasswordField.setTransformationMethod(null);
                newPasswordVisible = false;
            } else {
                newPasswordEye.setImageResource(R.drawable.ic_eye_stg);
                newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                newPasswordVisible = true;
            }
        } else if (view.getId() == R.id.imv_confirm_password) {
            if (confirmPasswordVisible) {
                confirmPasswordEye.setImageResource(R.drawable.ic_eye_close_stg);
                confirmPasswordField.setTransformationMethod(null);
                confirmPasswordVisible = false;
            } else {
                confirmPasswordEye.setImageResource(R.drawable.ic_eye_stg);
                confirmPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                confirmPasswordVisible = true;
            }
        } else if (view.getId() == R.id.imv_new_social_password) {
            if (socialPasswordVisible) {
                socialPasswordEye.setImageResource(R.drawable.ic_eye_close_stg);
                socialNewPassword.setTransformationMethod(null);
                socialPasswordVisible = false;
            } else {
                socialPasswordEye.setImageResource(R.drawable.ic_eye_stg);
                socialNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                socialPasswordVisible = true;
            }
        } else if (view.getId() == R.id.imv_confirm_social_password) {
            if (socialConfirmVisible) {
                socialConfirmEye.setImageResource(R.drawable.ic_eye_close_stg);
                socialConfirmPassword.setTransformationMethod(null);
                socialConfirmVisible = false;
            } else {
                socialConfirmEye.setImageResource(R.drawable.ic_eye_stg);
                socialConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                socialConfirmVisible = true;
            }
        } else if (view.getId() == R.id.tv_del_account) {
            // Opening the dialog is tracked first; cancel and confirm are tracked separately in
            // the listener, and a failed delete is tracked in onError.
            AppsFlyerTracker.trackDeleteAccountEntryClick();
            ImageMessageDialog deleteDialog = new ImageMessageDialog(getActivity(), true, R.drawable.warning_icon, "Tài khoản và các dữ liệu liên quan sẽ bị xóa khỏi hệ thống. Quý khách sẽ không thể đăng nhập tài khoản này trên bất kỳ sản phẩm nào của NPH Sunrise Games, xin hãy lưu ý!");
            deleteDialog.setListener(new ImageMessageDialog.ImageMessageListener() {
                @Override
                public void onCancel() {
                    AppsFlyerTracker.trackDeleteAccountCancel();
                }

                @Override
                public void onClick() {
                    AppsFlyerTracker.trackDeleteAccountConfirm();
                    Activity activity = getActivity();
                    if (activity == null) return;
                    String accessToken = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY);
                    String auth = "Bearer " + accessToken;
                    String accountId = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCOUNT_ID_KEY);
                    // Deactivation uses the account id in the path with an empty body; onSuccess
                    // then clears the session and finishes the activity for
                    // TYPE_ACTION_DELETE_ACCOUNT.
                    apiClient.sendRequestWithExtra(ActionType.TYPE_ACTION_DELETE_ACCOUNT, new JSONObject(), "/api/v1/player/" + accountId + "/de-active", "DELETE", auth);
                }
            });
            deleteDialog.show();
        } else if (view.getId() == R.id.tv_logout) {
            AppsFlyerTracker.trackLogoutClick();
            // Confirming calls requestLogout, which itself does nothing for guest accounts; cancel
            // does nothing.
            ImageMessageDialog logoutDialog = new ImageMessageDialog(getActivity(), true, R.drawable.warning_icon, "Bạn có muốn đăng xuất không?");
            logoutDialog.setListener(new ImageMessageDialog.ImageMessageListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onClick() {
                    requestLogout();
                }
            });
            logoutDialog.show();
        } else if (view.getId() == R.id.edt_dob_stg) {
            Calendar calendar = Calendar.getInstance();
            // Unset day and year fall back to today, while birthMonth stays 0, so with no date
            // loaded the picker opens on January of the current year, day of today.
            if (birthDay == 0) {
                birthDay = calendar.get(Calendar.DAY_OF_MONTH);
            }
            if (birthYear == 0) {
                birthYear = calendar.get(Calendar.YEAR);
            }
            // Changes the default locale for the whole process, not just this dialog, so later
            // locale-dependent formatting elsewhere also uses Vietnamese.
            Locale.setDefault(Locale.forLanguageTag("vi"));
            datePickerDialog = new DatePickerDialog(getActivity(), R.style.DatePickerDialog, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // The picker gives a zero-based month; it is stored that way for Calendar use
                    // by isAgeValid and compareIssueDate, and shifted by one only for display.
                    birthDay = day;
                    birthMonth = month;
                    birthYear = year;
                    formatDateIntoField(dobField, year, month + 1, day);
                }
            }, birthYear, birthMonth, birthDay);
            datePickerDialog.setTitle("Chọn ngày sinh");
            // Moves the calendar to 31 December of the year 14 years back. Example: 15 March 2025
            // (MONTH 2) minus 14 years gives 15 March 2011, plus 12 − 2 = 10 months gives 15
            // January 2012, minus 15 days gives 31 December 2011, which becomes the latest
            // pickable birth date.
            calendar.add(Calendar.YEAR, -14);
            calendar.add(Calendar.MONTH, 12 - calendar.get(Calendar.MONTH));
            calendar.add(Calendar.DAY_OF_MONTH, -calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            datePickerDialog.show();
        } else if (view.getId() == R.id.edt_issue_date_stg) {
            Calendar calendarIssue = Calendar.getInstance();

            // Same defaults as the birth picker; no limit is set on this picker, and the allowed
            // range is checked by compareIssueDate during validation.
            if (issueDay == 0) {
                issueDay = calendarIssue.get(Calendar.DAY_OF_MONTH);
            }
            if (issueYear == 0) {
                issueYear = calendarIssue.get(Calendar.YEAR);
            }
            Locale.setDefault(Locale.forLanguageTag("vi"));
            datePickerDialog = new DatePickerDialog(getActivity(), R.style.DatePickerDialog, new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    issueDay = day;
                    issueMonth = month;
                    issueYear = year;
                    formatDateIntoField(issueDateField, year, month + 1, day);
                }
            }, issueYear, issueMonth, issueDay);
            datePickerDialog.setTitle("Chọn ngày cấp");
            datePickerDialog.show();
        } else if (view.getId() == R.id.btn_send) {
            sendEmailConfirmation();
        } else if (view.getId() == R.id.btn_verify_now) {
            // With identity verification off in the config, the update is sent without
            // validateIdentityForm; with it on, the form must pass first.
            if (!isIdentityVerificationOn() || validateIdentityForm()) {
                updateAccountInfo();
            }
        } else if (view.getId() == R.id.btn_send_mail) {
            // Sends a password-change code to the email cached in SDK storage, which the user then
            // types into otpField.
            requestPasswordChangeCode();
        } else if (view.getId() == R.id.tv_verify_phone) {
            showPhoneVerificationDialog();
        } else if (view.getId() == R.id.tv_upgrade) {
            showUpgradeDialog();
        } else if (view.getId() == R.id.tv_link_account) {
            showLinkAccountDialog();
        }
    }

    /**
     * Shows the first failing reason and returns false. The checks run in this order: guest
     * account, any empty field, full name, ID card, age, issue date.
     */
    private boolean validateIdentityForm() {
        // Guest không được gọi identity-verification
        if (VLPlaySDKManager.userModel != null && VLPlaySDKManager.userModel.isGuest()) {
            showMessage("Vui lòng nâng cấp tài khoản khách trước khi xác minh danh tính");
            return false;
        }

        String fullName = fullNameField.getText().toString().trim();
        String identityCard = identityCardField.getText().toString().trim();
        String address = addressField.getText().toString().trim();
        String placeOfGrant = placeOfGrantField.getText().toString().trim();
        String dateOfBirthText = dobField.getText().toString().trim();
        String issueDateText = issueDateField.getText().toString().trim();

        if (fullName.isEmpty() || identityCard.isEmpty() || address.isEmpty()
                || placeOfGrant.isEmpty() || dateOfBirthText.isEmpty() || issueDateText.isEmpty()) {
            showMessage("Vui lòng nhập đầy đủ thông tin");
            return false;
        }
        if (!InputValidator.isValidFullName(fullName)) {
            showMessage("Họ tên không hợp lệ. Vui lòng nhập tên thật (chỉ chữ cái và khoảng trắng)");
            return false;
        }
        if (!InputValidator.isValidIdCard(identityCard)) {
            showMessage("Số CMND (9 số) hoặc CCCD (12 số) không hợp lệ");
            return false;
        }

        // Age and issue date are checked on the birth and issue int fields, not on the text, so
        // they rely on a picker choice or the detail response having set those fields; the text is
        // only checked for emptiness.
        if (!isAgeValid()) {
            showMessage("Ngày sinh không hợp lệ. Người dùng phải từ 18 đến 100 tuổi");
            return false;
        }

        // 0 passes, 1 means outside the allowed range, 2 means the issue date is not after the
        // birth date.
        int issueDateResult = compareIssueDate();
        if (issueDateResult == 1) {
            showMessage("Ngày cấp không hợp lệ. Ngày cấp phải từ năm 1990 đến hôm nay");
            return false;
        } else if (issueDateResult == 2) {
            showMessage("Ngày cấp phải sau ngày sinh");
            return false;
        }

        return true;
    }

    private boolean validatePasswordForm() {
        // Stored into the fields before any check, so they keep the latest typed values even when
        // validation fails. Values are trimmed, so leading or trailing spaces are not part of the
        // comparisons.
        currentPasswordValue = currentPasswordField.getText().toString().trim();
        newPasswordValue = newPasswordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();

        if (!currentPasswordValue.isEmpty() && !newPasswordValue.isEmpty() && !confirmPassword.isEmpty()) {
            // password 8-255 chars
            if (!InputValidator.isValidPassword(newPasswordValue)) {
                ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, 0, "Mật khẩu phải có ít nhất 8 ký tự và tối đa 255 ký tự");
                dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                    @Override
                    public void onClick() {
                        SdkUtils.logDebug("Click Ok");
                    }
                });
                dialog.show();
                return false;
            } else if (!newPasswordValue.equals(confirmPassword)) {
                ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, R.drawable.warning_icon, "Mật khẩu mới không trùng khớp");
                dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                    @Override
                    public void onClick() {
                    }
                });
                dialog.show();
                return false;
            } else if (newPasswordValue.equals(currentPasswordValue)) {
                ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, R.drawable.warning_icon, "Vui lòng nhập mật khẩu mới khác với mật khẩu hiện tại của bạn");
                dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                    @Override
                    public void onClick() {
                    }
                });
                dialog.show();
                return false;
            }
            return true;
        } else {
            ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, 0, "Vui lòng nhập đầy đủ thông tin");
            dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                @Override
                public void onClick() {
                    SdkUtils.logDebug("Click Ok");
                }
            });
            dialog.show();
            return false;
        }
    }

    private boolean validateSocialPasswordForm() {
        // Nothing is stored here; changeSocialPassword reads the field again. This form checks the
        // match before the length rule, the reverse of validatePasswordForm.
        String newPassword = socialNewPassword.getText().toString().trim();
        String confirmPassword = socialConfirmPassword.getText().toString().trim();

        if (!newPassword.isEmpty() && !confirmPassword.isEmpty()) {
            if (!newPassword.equals(confirmPassword)) {
                ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, R.drawable.warning_icon, "Mật khẩu mới không trùng khớp");
                dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                    @Override
                    public void onClick() {
                    }
                });
                dialog.show();
                return false;
            } else if (!InputValidator.isValidPassword(newPassword)) {
                ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, 0, "Mật khẩu phải có ít nhất 8 ký tự và tối đa 255 ký tự");
                dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                    @Override
                    public void onClick() {
                        SdkUtils.logDebug("Click Ok");
                    }
                });
                dialog.show();
                return false;
            }
            return true;
        } else {
            ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, 0, "Vui lòng nhập đầy đủ thông tin");
            dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                @Override
                public void onClick() {
                }
            });
            dialog.show();
            return false;
        }
    }

    /**
     * Issue and birth dates are built at midnight from the int fields with zero-based months.
     * Example: issue 1 January 1990 equals minDate, which is not before it, so it passes; issue
     * today at 00:00 is before the current time, so it passes; an issue date equal to the birth
     * date is not after it and returns 2.
     */
    private int compareIssueDate() {
        Calendar issueCal = Calendar.getInstance();
        issueCal.set(issueYear, issueMonth, issueDay, 0, 0, 0);
        issueCal.set(Calendar.MILLISECOND, 0);

        Calendar now = Calendar.getInstance();
        Calendar minDate = Calendar.getInstance();
        // Month 0 is January in Calendar, so this is 1 January 1990 at midnight.
        minDate.set(1990, 0, 1, 0, 0, 0);
        minDate.set(Calendar.MILLISECOND, 0);

        if (issueCal.before(minDate) || issueCal.after(now)) {
            return 1;
        }

        Calendar birthCal = Calendar.getInstance();
        birthCal.set(birthYear, birthMonth, birthDay, 0, 0, 0);
        birthCal.set(Calendar.MILLISECOND, 0);

        if (issueCal.after(birthCal)) {
            return 0;
        } else {
            return 2;
        }
    }

    /**
     * Subtracts one year when this year's birthday is still ahead. Example: born 20 June 2007
     * (birthMonth 5), today 10 March 2025 (month 2): 2025 − 2007 = 18, month 2 < 5 so age 17,
     * invalid. On 20 June 2025 the months and days match, nothing is subtracted, age 18 passes.
     */
    private boolean isAgeValid() {
        Calendar currentDate = Calendar.getInstance();
        int currentYear = currentDate.get(Calendar.YEAR);
        int age = currentYear - birthYear;
        int currentMonth = currentDate.get(Calendar.MONTH);
        int currentDay = currentDate.get(Calendar.DAY_OF_MONTH);
        if (currentMonth < birthMonth || (currentMonth == birthMonth && currentDay < birthDay)) {
            age -= 1;
        }
        return age >= 18 && age <= 100;
    }

    /**
     * A config that is not loaded counts as off.
     */
    private boolean isIdentityVerificationOn() {
        app.demo.SdkConfig config = SdkConfigManager.getConfig();
        return config != null && config.isIdentityVerification();
    }

    /**
     * Read on each call, so the onViewCreated check and the detail-response check can differ if
     * the config loads in between.
     */
    private boolean isPhoneLinkable() {
        app.demo.SdkConfig config = SdkConfigManager.getConfig();
        // Phone is treated as linkable while the config is not loaded.
        return config == null || config.isOtpRequired();
    }

    /**
     * Used after logout, password change and an accepted session-expired prompt; it records a
     * logout-success event, then clears the stored session, notifies the host's sign-out listener
     * if one is set, and finishes the activity.
     */
    private void signOutAndFinish() {
        AppsFlyerTracker.trackLogoutSuccess();
        Activity activity = getActivity();
        if (activity == null) return;
        SdkUtils.clearUserSession(activity);
        if (VLPlaySDKManager.getUserSignOutListener() != null) {
            VLPlaySDKManager.getUserSignOutListener().onSignOut();
        }
        activity.finish();
    }

    /**
     * Same steps as signOutAndFinish but without the tracking call; used after account deletion.
     */
    private void signOutAndFinishQuietly() {
        Activity activity = getActivity();
        if (activity == null) return;
        SdkUtils.clearUserSession(activity);
        if (VLPlaySDKManager.getUserSignOutListener() != null) {
            VLPlaySDKManager.getUserSignOutListener().onSignOut();
        }
        activity.finish();
    }

    /**
     * Sends the values cached by updateAccountInfo, not the current field text. It runs only from
     * onSuccess after TYPE_ACTION_UPDATE_ACCOUNT while identityVerificationPending is set, and the
     * identity card key is left out when empty.
     */
    private void submitIdentityVerification() {
        Activity activity = getActivity();
        if (activity == null) return;
        try {
            JSONObject params = new JSONObject();
            params.put("fullName", fullName);
            params.put("dob", dateOfBirth);
            if (identityCard != null && !identityCard.isEmpty()) {
                params.put("identityCard", identityCard);
            }
            String accessToken = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY);
            String auth = "Bearer " + accessToken;
            apiClient.sendRequestWithExtra(ActionType.TYPE_ACTION_AA_IDENTITY_VERIFICATION, params,
                    "/api/v1/anti-addiction/identity-verification", "POST", auth);
        } catch (JSONException e) {
            SdkUtils.logDebug("AccountInfoFragment: " + e.getMessage());
        }
    }

    private void sendEmailConfirmation() {
        String email = emailField.getText().toString().trim();
        // An empty string or one that fails the platform email pattern shows a warning and sends
        // nothing.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, R.drawable.warning_icon, "Vui lòng nhập email hợp lệ");
            dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                @Override
                public void onClick() {
                }
            });
            dialog.show();
            return;
        }
        // The button swap and the 60 000 ms countdown start before the request and do not depend
        // on its outcome; onFinish swaps the buttons back.
        sendEmailButton.setVisibility(View.GONE);
        countdownButton.setVisibility(View.VISIBLE);
        startResendCountdown(60000);
        try {
            JSONObject params = new JSONObject();
            params.put("email", email);
            // Sent with sendRequest, without the bearer header that most other requests here
            // carry. The reply shares the TYPE_ACTION_REQUEST_EMAIL success dialog with
            // requestPasswordChangeCode.
            apiClient.sendRequest(ActionType.TYPE_ACTION_REQUEST_EMAIL, params, "/api/v1/request-confirm-email", "POST");
        } catch (JSONException e) {
            SdkUtils.logDebug("AccountInfoFragment: " + e.getMessage());
        }
    }

    private void requestPasswordChangeCode() {
        Activity activity = getActivity();
        if (activity == null) return;
        // Reads the email cached under EMAIL_KEY by the detail response or a guest upgrade, not
        // the profile email field.
        String email = SdkUtils.getSdkClient(activity).getString(SdkConfig.EMAIL_KEY);
        if (email == null || email.isEmpty()) {
            showNotice("Vui lòng cập nhật email trước");
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("email", email);
            apiClient.sendRequestWithExtra(ActionType.TYPE_ACTION_REQUEST_EMAIL, params, "/api/v1/password/request-change-password", "POST", "Bearer " + SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY));
        } catch (JSONException e) {
            SdkUtils.logDebug("AccountInfoFragment: " + e.getMessage());
        }
    }

    private void requestPhoneOtp(String phone) {
        Activity activity = getActivity();
        if (activity == null) return;
        try {
            // The body also carries SdkConfig.clientId next to the phone number.
            JSONObject body = AppleSignInPayloads.buildPhoneBody(phone, SdkConfig.clientId);
            String accessToken = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY);
            String auth = "Bearer " + accessToken;
            // A successful send is confirmed by a dialog in onSuccess; the phone dialog has
            // already revealed the OTP field by then.
            apiClient.sendRequestWithExtra(ActionType.TYPE_ACTION_SEND_OTP, body, "/api/v1/send-otp", "POST", auth);
        } catch (JSONException e) {
            SdkUtils.logDebug("AccountInfoFragment: " + e.getMessage());
        }
    }

    /**
     * Expects a one-based month and writes dd-MM-yyyy with zero padding. Example: (2007, 3, 5)
     * gives "05-03-2007".
     */
    private void formatDateIntoField(EditText field, int year, int month, int day) {
        String dayStr = day < 10 ? "0" + day : String.valueOf(day);
        String monthStr = month < 10 ? "0" + month : String.valueOf(month);
        field.setText(dayStr + "-" + monthStr + "-" + year);
    }

    private void showLinkAccountDialog() {
        Activity act = getActivity();
        if (act == null) return;
        String[] options = {"Facebook", "Google"};
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(act);
        builder.setTitle("Liên kết tài khoản");
        // which is the index into options, so 0 is the first provider and 1 the second.
        builder.setItems(options, (dialog, which) -> {
            String providerName = options[which];
            showNotice("Liên kết " + providerName + " (cần OAuth token)");
        });
        builder.setNegativeButton("Hủy", null);
        builder.show();
    }

    /**
     * The form is built in code: username, masked password and an optional email, each a plain
     * EditText in a vertical layout.
     */
    private void showUpgradeDialog() {
        Activity act = getActivity();
        if (act == null) return;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(act);
        builder.setTitle("Nâng cấp tài khoản");
        android.widget.LinearLayout layout = new android.widget.LinearLayout(act);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(50, 20, 50, 20);

        android.widget.EditText usernameEdt = new android.widget.EditText(act);
        usernameEdt.setHint("Tên đăng nhập (8-12 ký tự, chữ thường và số)");
        layout.addView(usernameEdt);

        android.widget.EditText passwordEdt = new android.widget.EditText(act);
        passwordEdt.setHint("Mật khẩu (8-255 ký tự)");
        passwordEdt.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordEdt);

        android.widget.EditText emailEdt = new android.widget.EditText(act);
        emailEdt.setHint("Email (không bắt buộc)");
        emailEdt.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(emailEdt);

        builder.setView(layout);
        builder.setPositiveButton("Nâng cấp", (dialog, which) -> {
            String username = usernameEdt.getText().toString().trim();
            String password = passwordEdt.getText().toString().trim();
            String email = emailEdt.getText().toString().trim();
            // Checks run in order username, password, then email only when one was typed; an empty
            // email is passed on as null rather than "".
            if (!InputValidator.isValidUsername(username)) {
                showNotice("Tên đăng nhập phải có 8-12 ký tự, chỉ gồm chữ thường và số");
                return;
            }
            if (!InputValidator.isValidPassword(password)) {
                showNotice("Mật khẩu phải có ít nhất 8 ký tự");
                return;
            }
            if (!email.isEmpty() && !InputValidator.isValidEmail(email)) {
                showNotice("Email không hợp lệ");
                return;
            }
            upgradeGuestAccount(username, password, email.isEmpty() ? null : email);
        });
        builder.setNegativeButton("Hủy", null);
        builder.show();
    }

    private void upgradeGuestAccount(String username, String password, String email) {
        Activity activity = getActivity();
        if (activity == null) return;
        try {
            // Attribution data is added to the register body before sending, and the guest's
            // current access token authorises the upgrade.
            JSONObject body = AppleSignInPayloads.buildRegisterBody(username, password, email);
            AttributionHelper.attachAttribution(activity, body);
            String accessToken = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY);
            String auth = "Bearer " + accessToken;
            // The reply, handled in onSuccess, replaces tokens and player details and switches
            // loginType away from guest.
            apiClient.sendRequestWithExtra(ActionType.TYPE_ACTION_GUEST_UPGRADE, body, "/api/v1/auth/guest-upgrade", "POST", auth);
        } catch (JSONException e) {
            SdkUtils.logDebug("AccountInfoFragment: " + e.getMessage());
        }
    }

    private void showPhoneVerificationDialog() {
        Activity act = getActivity();
        if (act == null) return;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(act);
        builder.setTitle("Xác thực số điện thoại");
        android.widget.LinearLayout layout = new android.widget.LinearLayout(act);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(50, 20, 50, 20);

        // The OTP field starts hidden and appears once a code has been requested with a valid
        // phone number.
        android.widget.EditText phoneEdt = new android.widget.EditText(act);
        phoneEdt.setHint("Số điện thoại (10 số)");
        phoneEdt.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        layout.addView(phoneEdt);
        android.widget.EditText otpEdt = new android.widget.EditText(act);
        otpEdt.setHint("Mã OTP");
        otpEdt.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        otpEdt.setVisibility(View.GONE);
        layout.addView(otpEdt);

        builder.setView(layout);
        builder.setNeutralButton("Gửi mã OTP", null);
        builder.setPositiveButton("Xác thực", null);
        builder.setNegativeButton("Hủy", null);
        android.app.AlertDialog dialog = builder.create();
        dialog.show();

        // Listeners are attached to the button objects after show(), replacing the builder's null
        // listeners, so these clicks do not dismiss the dialog automatically; it stays open on
        // invalid input and closes only through the explicit dismiss below.
        dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            String phone = phoneEdt.getText().toString().trim();
            if (!InputValidator.isValidPhone(phone)) {
                showNotice("Số điện thoại phải có 10 chữ số");
                return;
            }
            requestPhoneOtp(phone);
            otpEdt.setVisibility(View.VISIBLE);
            showNotice("Đã gửi mã OTP");
        });
        // Phone and OTP are both rechecked, so changing the number after requesting a code is
        // caught by the same phone rule.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String phone = phoneEdt.getText().toString().trim();
            String otp = otpEdt.getText().toString().trim();
            if (!InputValidator.isValidPhone(phone)) {
                showNotice("Số điện thoại phải có 10 chữ số");
                return;
            }
            if (!InputValidator.isValidOtp(otp)) {
                showNotice("Vui lòng nhập mã OTP");
                return;
            }
            verifyPhoneOtp(phone, otp);
            // Closes the dialog right after sending, before the verify reply arrives; the result
            // shows up as a dialog from onSuccess or onError.
            dialog.dismiss();
        });
    }

    private void verifyPhoneOtp(String phone, String otp) {
        if (getActivity() == null) return;
        try {
            JSONObject body = AppleSignInPayloads.buildOtpBody(phone, otp);
            // Sent without the bearer header; on success onSuccess hides the verify-phone link.
            apiClient.sendRequest(ActionType.TYPE_ACTION_VERIFY_OTP, body, "/api/v1/verify-otp", "POST");
        } catch (JSONException e) {
            SdkUtils.logDebug("AccountInfoFragment: " + e.getMessage());
        }
    }

    private void startResendCountdown(int millis) {
        // Ticks once per 1000 ms until millis runs out, then onFinish restores the send button.
        resendTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onFinish() {
                countdownButton.setVisibility(View.GONE);
                sendEmailButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Formats the remainder as mm:ss with hours removed from the minutes and minutes
                // from the seconds. Example: 59 500 ms gives 0 minutes and 59 seconds, shown as
                // "00:59".
                String time = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                countdownButton.setText(time);
            }
        };
        resendTimer.start();
    }

    private void showNotice(String message) {
        // Passes the text to the host through the static manager with false as the second
        // argument.
        VLPlaySDKManager.emitHostNotice(message, false);
    }

    private void showMessage(String message) {
        // Icon resource 0 shows the dialog without the warning or success icon used elsewhere.
        ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, 0, message);
        dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
            @Override
            public void onClick() {
            }
        });
        dialog.show();
    }

    private void showProfileUpdated() {
        // Copies the email cached by updateAccountInfo to the main panel and locks the profile
        // email field, as the detail response does for a known email.
        accountEmailField.setText(email != null ? email : "");
        emailField.setEnabled(false);
        ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, R.drawable.success_icon, "Cập nhật thông tin thành công");
        dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
            @Override
            public void onClick() {
                // Closing the dialog clears the email code and returns to mainPanel.
                codeField.setText("");
                changePasswordPanel.setVisibility(View.GONE);
                mainPanel.setVisibility(View.VISIBLE);
                profilePanel.setVisibility(View.GONE);
                socialPasswordPanel.setVisibility(View.GONE);
            }
        });
        dialog.show();
    }

    private void updateAccountInfo() {
        String fullName = fullNameField.getText().toString().trim();
        // Both date fields hold dd-MM-yyyy text from formatDateIntoField or the detail response,
        // and ResultCodes.toApiDate converts them for the request.
        String dob = ResultCodes.toApiDate(dobField.getText().toString().trim());
        String phone = phoneField.getText().toString().trim();
        // Kept in the field so showProfileUpdated can display it after the reply arrives.
        email = emailField.getText().toString().trim();
        String identityCard = identityCardField.getText().toString().trim();
        String issueDate = ResultCodes.toApiDate(issueDateField.getText().toString().trim());
        String placeOfGrant = placeOfGrantField.getText().toString().trim();
        String address = addressField.getText().toString().trim();
        String gender;
        int selectedId = genderGroup.getCheckedRadioButtonId();
        // With no radio checked the value falls back to "Nam"; below, only text equal to "Nam"
        // maps to MALE and any other radio text maps to FEMALE.
        if (selectedId != View.NO_ID) {
            RadioButton selectedRadio = genderGroup.findViewById(selectedId);
            gender = (String) selectedRadio.getText();
        } else {
            gender = "Nam";
        }
        String otpCode = codeField.getText().toString().trim();

        Activity activity = getActivity();
        if (activity == null) return;

        String accessToken = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY);
        String auth = "Bearer " + accessToken;

        app.demo.SdkConfig config = SdkConfigManager.getConfig();
        // The two branches send different fields to the same endpoint: this one includes address
        // and omits phone, email and code; the other includes phone, email and code and omits
        // address.
        if (config != null && config.isIdentityVerification()) {
            // identityVerification mode — send identity info first
            try {
                JSONObject params = new JSONObject();
                params.put("fullName", fullName);
                params.put("dob", dob);
                params.put("identityCard", identityCard);
                params.put("address", address);
                params.put("issueDate", issueDate);
                params.put("placeOfGrant", placeOfGrant);
                params.put("gender", gender.equals("Nam") ? "MALE" : "FEMALE");

                // Store for later use in anti-addiction identity verification
                this.fullName = fullName;
                this.dateOfBirth = dob;
                this.identityCard = identityCard;
                // If anti-addiction is also on, chain identity verification after update
                this.identityVerificationPending = config.isZenvaRio();

                // The reply is handled in onSuccess under TYPE_ACTION_UPDATE_ACCOUNT, which either
                // chains submitIdentityVerification or shows the success dialog.
                String accountId = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCOUNT_ID_KEY);
                apiClient.sendRequestWithExtra(ActionType.TYPE_ACTION_UPDATE_ACCOUNT, params,
                        "/api/v1/detail/updateInfo/" + accountId, "PUT", auth);
            } catch (JSONException e) {
                SdkUtils.logDebug("AccountInfoFragment: " + e.getMessage());
            }
        } else {
            // Otherwise send the full profile
            try {
                JSONObject params = new JSONObject();
                params.put("fullName", fullName);
                params.put("dob", dob);
                params.put("phone", phone);
                params.put("email", email);
                params.put("identityCard", identityCard);
                params.put("issueDate", issueDate);
                params.put("placeOfGrant", placeOfGrant);
                params.put("code", otpCode);
                params.put("gender", gender.equals("Nam") ? "MALE" : "FEMALE");

                String accountId = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCOUNT_ID_KEY);
                apiClient.sendRequestWithExtra(ActionType.TYPE_ACTION_UPDATE_ACCOUNT, params,
                        "/api/v1/detail/updateInfo/" + accountId, "PUT", auth);
            } catch (JSONException e) {
                SdkUtils.logDebug("AccountInfoFragment: " + e.getMessage());
            }
        }
    }

    /**
     * Calendar-style date parts: months are zero-based, and 0 for day or year means not set yet.
     * They are written by the date pickers and by the detail response, and read by isAgeValid and
     * compareIssueDate.
     */
    private int birthDay = 0;
    private int birthMonth = 0;
    private int birthYear = 0;
    private int issueDay = 0;
    private int issueMonth = 0;
    private int issueYear = 0;
    /**
     * Last known account email, set by the detail response and by updateAccountInfo, read by
     * showProfileUpdated.
     */
    private String email = "";
    /**
     * One-shot flag set by the identity branch of updateAccountInfo and cleared by onSuccess
     * before it sends the chained identity verification.
     */
    private boolean identityVerificationPending = false;
    /**
     * Identity values cached at update time for submitIdentityVerification, so later edits to the
     * form do not change what is sent.
     */
    private String fullName = "";
    private String dateOfBirth = "";
    private String identityCard = "";

    private void changeSocialPassword() {
        Activity activity = getActivity();
        if (activity == null) return;
        try {
            JSONObject params = new JSONObject();
            String accountId = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCOUNT_ID_KEY);
            // Reads the field again rather than taking a value from the validator; it is trimmed
            // the same way the validator trimmed it.
            params.put("password", socialNewPassword.getText().toString().trim());
            String accessToken = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY);
            String auth = "Bearer " + accessToken;
            // On success onSuccess sets UPDATE_PASS_SOCIAL to 1 and swaps the set-password link
            // for the change-password link.
            apiClient.sendRequestWithExtra(ActionType.TYPE_ACTION_UPDATE_PASSWORD, params, "/api/v1/social/" + accountId + "/change-password", "PUT", auth);
        } catch (JSONException e) {
            SdkUtils.logDebug("AccountInfoFragment: " + e.getMessage());
        }
    }

    @Override
    public void onError(ActionType type, int code, String message, String data) {
        SdkUtils.logDebug("Error: " + message);
        // The delete failure is tracked before the activity check, so it is recorded even when no
        // dialog can be shown.
        if (type == ActionType.TYPE_ACTION_DELETE_ACCOUNT) {
            AppsFlyerTracker.trackDeleteAccountFail(message);
        }
        if (getActivity() == null) return;

        // An expired session gets its own prompt: cancel finishes the activity and leaves the
        // stored session as it is, confirm clears the session through signOutAndFinish. Any other
        // code shows the server message with a warning icon.
        if (code == ResultCodes.CODE_SESSION_EXPIRED) {
            ImageMessageDialog dialog = new ImageMessageDialog(getActivity(), false, R.drawable.warning_icon, "Phiên đăng nhập đã hết. Bạn vui lòng đăng nhập lại");
            dialog.setListener(new ImageMessageDialog.ImageMessageListener() {
                @Override
                public void onCancel() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }

                @Override
                public void onClick() {
                    signOutAndFinish();
                }
            });
            dialog.show();
        } else {
            ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, R.drawable.warning_icon, message);
            dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                @Override
                public void onClick() {
                    SdkUtils.logDebug("Click Ok");
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onSuccess(ActionType type, String data) {
        // Replies that arrive after the fragment lost its activity are dropped with no dialog and
        // no state change.
        if (getActivity() == null) return;

        if (type == ActionType.TYPE_ACTION_CHANGE_PASSWORD) {
            // For a guest login the new password is also saved locally under PASSWORD_GUEST_KEY,
            // so the stored guest credentials match the server.
            if (loginType.equals(String.valueOf(ActionType.TYPE_ACTION_REGISTER_GUEST.getCode()))) {
                SdkUtils.getSdkClient(getActivity()).putString(SdkConfig.PASSWORD_GUEST_KEY, newPasswordValue);
            }
            ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), false, R.drawable.success_icon, "Bạn đã thay đổi mật khẩu thành công");
            dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                @Override
                public void onClick() {
                    // The dialog's only action signs the user out, so a password change always
                    // ends the session from this screen.
                    signOutAndFinish();
                }
            });
            dialog.show();
        } else if (type == ActionType.TYPE_ACTION_GET_ACCOUNT_DETAIL) {
            try {
                // Reads data.player; if either object is missing, nothing is filled and no message
                // is shown.
                JSONObject response = new JSONObject(data);
                JSONObject dataObj = response.optJSONObject("data");
                if (dataObj != null) {
                    JSONObject playerObj = dataObj.optJSONObject("player");
                    if (playerObj != null) {
                        String username = playerObj.optString("username");
                        this.email = JsonUnwrap.getText(playerObj, "email");
                        String dob = JsonUnwrap.getText(playerObj, "dob");
                        String fullName = JsonUnwrap.getText(playerObj, "fullName");
                        String identityCard = JsonUnwrap.getText(playerObj, "identityCard");
                        String issueDate = JsonUnwrap.getText(playerObj, "issueDate");
                        String phone = JsonUnwrap.getText(playerObj, "phone");
                        String placeOfGrant = JsonUnwrap.getText(playerObj, "placeOfGrant");
                        String address = JsonUnwrap.getText(playerObj, "address");
                        String gender = JsonUnwrap.getText(playerObj, "gender");

                        // A non-empty email is locked from editing and cached under EMAIL_KEY,
                        // which requestPasswordChangeCode reads.
                        if (this.email != null && !this.email.isEmpty()) {
                            emailField.setEnabled(false);
                            SdkUtils.getSdkClient(getActivity()).putString(SdkConfig.EMAIL_KEY, this.email);
                        } else {
                            emailField.setEnabled(true);
                        }

                        usernameField.setText(username);
                        accountEmailField.setText(this.email != null ? this.email : "");
                        fullNameField.setText(fullName != null ? fullName : "");
                        emailField.setText(this.email != null ? this.email : "");

                        if (dob != null && !dob.isEmpty()) {
                            dobField.setText(ResultCodes.toDisplayDate(dob));
                            // The API date is split as year-month-day and the month is made
                            // zero-based. Example: "2000-07-15" gives birthDay 15, birthMonth 6,
                            // birthYear 2000. Other shapes leave the int fields unchanged while
                            // the text is still shown.
                            String[] dobParts = dob.split("-");
                            if (dobParts.length == 3) {
                                birthDay = Integer.parseInt(dobParts[2]);
                                birthMonth = Integer.parseInt(dobParts[1]) - 1;
                                birthYear = Integer.parseInt(dobParts[0]);
                                SdkUtils.logDebug("monthBirth: " + birthMonth);
                            }
                        }

                        phoneField.setText(phone != null ? phone : "");

                        // The verify-phone link appears only when phone linking is allowed and the
                        // account has no phone yet; it is hidden again after a successful
                        // verification.
                        if (isPhoneLinkable() && (phone == null || phone.isEmpty())) {
                            verifyPhoneLink.setVisibility(View.VISIBLE);
                        }

                        identityCardField.setText(identityCard != null ? identityCard : "");

                        if (issueDate != null && !issueDate.isEmpty()) {
                            issueDateField.setText(ResultCodes.toDisplayDate(issueDate));
                            String[] issueDateParts = issueDate.split("-");
                            if (issueDateParts.length == 3) {
                                // Same split as the birth date; compareIssueDate reads these
                                // fields.
                                issueDay = Integer.parseInt(issueDateParts[2]);
                                issueMonth = Integer.parseInt(issueDateParts[1]) - 1;
                                issueYear = Integer.parseInt(issueDateParts[0]);
                            }
                        }

                        placeOfGrantField.setText(placeOfGrant != null ? placeOfGrant : "");
                        addressField.setText(address != null ? address : "");

                        // Lock the ID card field once identity verification is on and a card is set
                        if (isIdentityVerificationOn() && identityCard != null && !identityCard.isEmpty()) {
                            identityCardField.setEnabled(false);
                        }

                        // Any non-empty value other than "FEMALE" checks the male radio; an empty
                        // or missing value leaves both radios as they are.
                        if (gender != null && !gender.isEmpty()) {
                            if (gender.equals("FEMALE")) {
                                maleRadio.setChecked(false);
                                femaleRadio.setChecked(true);
                            } else {
                                maleRadio.setChecked(true);
                                femaleRadio.setChecked(false);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                SdkUtils.logDebug("AccountInfoFragment: " + e.getMessage());
            }
        } else if (type == ActionType.TYPE_ACTION_UPDATE_ACCOUNT) {
            if (identityVerificationPending) {
                // The flag is cleared before the second request so its reply, under
                // TYPE_ACTION_AA_IDENTITY_VERIFICATION, goes straight to the success dialog.
                identityVerificationPending = false;
                submitIdentityVerification();
            } else {
                showProfileUpdated();
            }
        } else if (type == ActionType.TYPE_ACTION_AA_IDENTITY_VERIFICATION) {
            showProfileUpdated();
        } else if (type == ActionType.TYPE_ACTION_UPDATE_PASSWORD) {
            ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), false, R.drawable.success_icon, "Mật khẩu của bạn đã được cập nhật thành công");
            dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                @Override
                public void onClick() {
                    // Setting the static flag makes onViewCreated show the change-password link
                    // instead of the set-password link the next time this screen opens for a
                    // social login.
                    VLPlaySDKManager.UPDATE_PASS_SOCIAL = 1;
                    changePasswordPanel.setVisibility(View.GONE);
                    mainPanel.setVisibility(View.VISIBLE);
                    profilePanel.setVisibility(View.GONE);
                    socialPasswordPanel.setVisibility(View.GONE);
                    changePasswordLink.setVisibility(View.VISIBLE);
                    setPasswordLink.setVisibility(View.GONE);
                }
            });
            dialog.show();
        } else if (type == ActionType.TYPE_ACTION_REQUEST_EMAIL) {
            // Both the profile email confirmation and the password-change code request arrive
            // here, so they share this message.
            ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, R.drawable.success_icon, "Một mã xác thực đã được gửi đến email của bạn");
            dialog.setListener(new ImageButtonDialog.ImageButtonListener() {
                @Override
                public void onClick() {
                }
            });
            dialog.show();
        } else if (type == ActionType.TYPE_ACTION_DELETE_ACCOUNT) {
            AppsFlyerTracker.trackDeleteAccountSuccess();
            // The session is cleared and the activity finished before the notice is posted, so the
            // message goes through the host rather than a dialog in this screen.
            signOutAndFinishQuietly();
            showNotice("Xóa tài khoản thành công");
        } else if (type == ActionType.TYPE_ACTION_BIND_PROVIDER) {
            ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, R.drawable.success_icon, "Liên kết tài khoản thành công");
            dialog.setListener(() -> {
            });
            dialog.show();
        } else if (type == ActionType.TYPE_ACTION_LOGOUT) {
            signOutAndFinish();
        } else if (type == ActionType.TYPE_ACTION_SEND_OTP) {
            ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, R.drawable.success_icon, "Mã OTP đã được gửi đến số điện thoại của bạn");
            dialog.setListener(() -> {
            });
            dialog.show();
        } else if (type == ActionType.TYPE_ACTION_VERIFY_OTP) {
            verifyPhoneLink.setVisibility(View.GONE);
            ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, R.drawable.success_icon, "Xác thực số điện thoại thành công");
            dialog.setListener(() -> {
            });
            dialog.show();
        } else if (type == ActionType.TYPE_ACTION_GUEST_UPGRADE) {
            try {
                JSONObject response = new JSONObject(data);
                JSONObject dataObj = response.optJSONObject("data");
                if (dataObj != null) {
                    JSONObject tokens = JsonUnwrap.getTokensObject(dataObj);
                    // Tokens are replaced only when the reply carries a non-empty access token;
                    // the refresh token is then stored as given, even when it is empty.
                    if (tokens != null && !tokens.optString("accessToken").isEmpty()) {
                        String newAccess = tokens.optString("accessToken");
                        String newRefresh = tokens.optString("refreshToken");
                        SdkUtils.getSdkClient(getActivity()).putString(SdkConfig.ACCESS_TOKEN_KEY, newAccess);
                        SdkUtils.getSdkClient(getActivity()).putString(SdkConfig.REFRESH_TOKEN_KEY, newRefresh);
                        VLPlaySDKManager.userModel.setAccessToken(newAccess);
                        VLPlaySDKManager.userModel.setRefreshToken(newRefresh);
                    }
                    // Player fields update both SDK storage and the static user model, and
                    // clearing the guest flag there lets requestLogout send its request
                    // afterwards.
                    JSONObject player = JsonUnwrap.getPlayerObject(dataObj);
                    if (player != null) {
                        String newUsername = player.optString("username");
                        String newEmail = player.optString("email", "");
                        String newPhone = player.optString("phone", "");
                        SdkUtils.getSdkClient(getActivity()).putString(SdkConfig.USERNAME_KEY, newUsername);
                        SdkUtils.getSdkClient(getActivity()).putString(SdkConfig.EMAIL_KEY, newEmail);
                        VLPlaySDKManager.userModel.setAccountName(newUsername);
                        VLPlaySDKManager.userModel.setEmail(newEmail);
                        VLPlaySDKManager.userModel.setPhone(newPhone);
                        VLPlaySDKManager.userModel.setGuest(false);
                        usernameField.setText(newUsername);
                    }
                }
                // Runs whenever the reply parses, including when data or player was absent, so the
                // upgrade link is hidden in every such case.
                upgradeLink.setVisibility(View.GONE);
                // Switch LOGIN_TYPE, stored and in this screen, to TYPE_ACTION_LOGIN after the
                // upgrade so the account is no longer treated as a guest.
                loginType = String.valueOf(ActionType.TYPE_ACTION_LOGIN.getCode());
                SdkUtils.getSdkClient(getActivity()).putString("LOGIN_TYPE", loginType);
                ImageButtonDialog dialog = new ImageButtonDialog(getActivity(), true, R.drawable.success_icon, "Nâng cấp tài khoản thành công");
                dialog.setListener(() -> {
                });
                dialog.show();
            } catch (JSONException e) {
                SdkUtils.logDebug("AccountInfoFragment: " + e.getMessage());
            }
        }
    }
}
