package account.ui;

import res.R;

import api.ApiCallback;

import action.ActionType;

import app.network.VLPlayConnection;

import app.sdk.SdkConfig;
import app.sdk.SdkUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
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

import org.json.JSONException;
import org.json.JSONObject;

import sdk.vlplay.vn.common.UserModel;
import sdk.vlplay.vn.fab.HelpCenterDialog;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Single view that hosts the FAB "bind / change contact" flow, both for email
 * and phone. Only {@link #step} moves as API results come back.
 *
 * <p><b>Change mode:</b>
 * <pre>
 * POST /api/v1/account/contact/change/request-old (type) → challengeId, maskedTarget
 * POST /api/v1/account/contact/change/verify-old (challengeId, code)
 * POST /api/v1/account/contact/change/request-new (challengeId, value)
 * POST /api/v1/account/contact/change/confirm-new (challengeId, code)
 *   → update the cached user, notify the host, done.
 * </pre>
 *
 * <p><b>Bind mode:</b>
 * <pre>
 * POST /api/v1/account/contact/bind/request (type, value) → challengeId, maskedTarget
 * POST /api/v1/account/contact/bind/confirm (challengeId, code)
 *   → update the cached user, notify the host, done.
 * </pre>
 *
 * <p>Error code 1066 in change mode switches the view to bind mode; error code
 * 1067 in bind mode switches it to change mode and requests a code for the
 * current contact.
 */
public final class ContactFlowView extends FrameLayout implements ApiCallback {

    public interface CompletionListener {
        void onComplete();
    }

    private final HelpCenterDialog host;
    private final String contactType;
    /** Decides which API family runs for this flow: the {@code /contact/change/*}
     *  set (true) or the {@code /contact/bind/*} set (false). */
    private boolean changingContact;
    private final CompletionListener completionListener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable countdownTask;

    private TextView titleView;
    private TextView descriptionView;
    private EditText inputField;
    private TextView errorView;
    private Button primaryButton;
    private Button resendButton;

    /** 0 = enter code sent to the current contact, 1 = enter new contact, 2 = enter code sent to the new contact */
    private int step;
    private String challengeId;
    private String maskedTarget;
    /** Latest normalized contact the user entered on step 1 — used as a
     *  fallback mask in the OTP step when the API returned no masked value. */
    private String contactValue;
    private long countdownSeconds;
    private VLPlayConnection requestClient;

    /**
     * @param isChange {@code true} to run the change-contact flow (API family:
     *                 {@code /account/contact/change/*}), starting with a code
     *                 for the current contact. {@code false} to run the bind
     *                 flow (API family: {@code /account/contact/bind/*}),
     *                 starting at the new-contact input.
     */
    public ContactFlowView(Context context, HelpCenterDialog host, String contactType, boolean isChange,
                           CompletionListener completionListener) {
        super(context);
        this.host = host;
        this.contactType = contactType;
        this.changingContact = isChange;
        this.completionListener = completionListener;
        // Change mode opens on the current-contact code step and bind mode opens on the
        // new-contact input; onSubmit dispatches on this value.
        this.step = isChange ? 0 : 1;

        setBackgroundColor(Color.WHITE);
        buildLayout();
        if (isChange) {
            // The labels stay empty until request-old answers, because only onSuccess and onError
            // call updateView on this path.
            sendOldContactRequest();
        } else {
            updateView();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the pending countdown tick so it stops re-posting itself on the main-thread
        // handler once the view is gone.
        resetCountdown();
    }

    private void buildLayout() {
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setFillViewport(true);
        addView(scrollView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = UiUtils.dpToPx(getContext(), 20f);
        int padVertical = UiUtils.dpToPx(getContext(), 16f);
        content.setPadding(pad, padVertical, pad, padVertical);
        scrollView.addView(content, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(getContext());
        titleView.setTextColor(0xFF1A1A2E);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL );
        content.addView(titleView, buildTopMarginParams(0));

        descriptionView = UiFactory.createLabel(getContext(), "");
        descriptionView.setGravity(Gravity.CENTER_HORIZONTAL );
        LinearLayout.LayoutParams descParams = buildTopMarginParams(UiUtils.dpToPx(getContext(), 8f));
        content.addView(descriptionView, descParams);

        UiFactory.InputHolder inputHolder = UiFactory.createInput(getContext(), "", false);
        inputField = inputHolder.input;
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            UiUtils.dpToPx(getContext(), 44f));
        inputParams.topMargin = UiUtils.dpToPx(getContext(), 16f);
        content.addView(inputHolder.container, inputParams);

        errorView = new TextView(getContext());
        errorView.setTextColor(0xFFE8192C);
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        errorView.setVisibility(GONE);
        content.addView(errorView, buildTopMarginParams(UiUtils.dpToPx(getContext(), 8f)));

        primaryButton = UiFactory.createPrimaryButton(getContext(), "");
        primaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });
        LinearLayout.LayoutParams primaryParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(getContext(), 44f));
        primaryParams.topMargin = UiUtils.dpToPx(getContext(), 16f);
        content.addView(primaryButton, primaryParams);

        resendButton = new Button(getContext());
        resendButton.setAllCaps(false);
        resendButton.setBackgroundColor(Color.TRANSPARENT);
        resendButton.setStateListAnimator(null);
        resendButton.setTextColor(0xFFE8192C);
        resendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        resendButton.setVisibility(GONE);
        resendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onResendClick();
            }
        });
        content.addView(resendButton, buildTopMarginParams(UiUtils.dpToPx(getContext(), 4f)));
    }

    private LinearLayout.LayoutParams buildTopMarginParams(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }

    private void updateView() {
        // The title picks the change or bind wording from changingContact, so a mode switch in
        // onError changes the title on the next updateView.
        String typeLabel = isEmailMode() ? resolve(R.string.fab_contact_type_email)
            : resolve(R.string.fab_contact_type_phone);
        titleView.setText(String.format(
            resolve(changingContact ? R.string.fab_change_contact_title : R.string.fab_bind_contact_title),
            typeLabel));

        switch (step) {
            case 0:
                descriptionView.setText(appendHint(String.format(
                    resolve(R.string.fab_change_contact_enter_old_code),
                    maskedTarget != null ? maskedTarget : ""), true));
                inputField.setHint(resolve(R.string.fab_enter_code));
                inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                primaryButton.setText(resolve(R.string.fab_confirm));
                resendButton.setVisibility(VISIBLE);
                break;
            case 1:
                descriptionView.setText(appendHint(
                    resolve(changingContact ? R.string.fab_change_contact_enter_new
                        : R.string.fab_bind_contact_enter_new), false));
                inputField.setHint(resolve(
                    isEmailMode() ? R.string.fab_enter_email : R.string.fab_enter_phone_number));
                inputField.setInputType(isEmailMode()
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    : InputType.TYPE_CLASS_PHONE);
                primaryButton.setText(resolve(R.string.fab_accept));
                resendButton.setVisibility(GONE);
                break;
            case 2:
                descriptionView.setText(appendHint(String.format(
                    resolve(R.string.fab_contact_otp_sent),
                    maskedTarget != null ? maskedTarget : (contactValue != null ? contactValue : "")), true));
                inputField.setHint(resolve(R.string.fab_enter_code));
                inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                primaryButton.setText(resolve(R.string.fab_verify));
                resendButton.setVisibility(VISIBLE);
                break;
            default:
                break;
        }
        // Every step change clears the input and the error, so callers that need to show an error
        // must call setError after updateView.
        inputField.setText("");
        setError(null);
    }

    private String appendHint(String base, boolean isCodeStep) {
        if (isEmailMode()) {
            return base;
        }
        // Only phone mode appends a note; in email mode the description is the base text alone.
        String hint = resolve(isCodeStep ? R.string.fab_contact_otp_note : R.string.fab_contact_phone_note);
        return base + "\n\n" + hint;
    }

    private boolean isEmailMode() {
        return "email".equals(contactType);
    }

    private void onSubmit() {
        setError(null);
        switch (step) {
            case 0:
                submitVerifyOld();
                break;
            case 1:
                submitNewContact();
                break;
            case 2:
                submitConfirmNew();
                break;
            default:
                break;
        }
    }

    private void onResendClick() {
        // A running countdown blocks resend. The button is also disabled while the countdown shows
        // a value.
        if (countdownSeconds > 0) {
            return;
        }
        setError(null);
        if (step == 0) {
            sendOldContactRequest();
        } else if (!android.text.TextUtils.isEmpty(contactValue)) {
            sendNewContactRequest();
        }
    }

    /** POST /api/v1/account/contact/change/request-old → step 0, countdown started */
    private void sendOldContactRequest() {
        JSONObject body = new JSONObject();
        try {
            body.put("type", contactType);
        } catch (JSONException ignored) {
        }
        sendRequest(ActionType.TYPE_ACTION_CONTACT_CHANGE_REQUEST_OLD,
            "/api/v1/account/contact/change/request-old", body);
    }

    /**
     * POST /api/v1/account/contact/change/verify-old (body: {@code challengeId},
     * {@code code}) → on success the flow advances to step 1.
     */
    private void submitVerifyOld() {
        // The code is trimmed here, and isValidCode trims it again before checking its length.
        String code = inputField.getText() == null ? "" : inputField.getText().toString().trim();
        if (!isValidCode(code)) {
            setError(resolve(R.string.fab_error_invalid_code));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            // The challengeId from the last response that carried one is sent, or an empty string
            // if no response has carried one yet.
            body.put("challengeId", challengeId != null ? challengeId : "");
            body.put("code", code);
        } catch (JSONException ignored) {
        }
        sendRequest(ActionType.TYPE_ACTION_CONTACT_CHANGE_VERIFY_OLD,
            "/api/v1/account/contact/change/verify-old", body);
    }

    /**
     * Change mode: POST /api/v1/account/contact/change/request-new (body:
     * {@code challengeId}, {@code value}). Bind mode: POST
     * /api/v1/account/contact/bind/request (body: {@code type}, {@code value}).
     */
    private void submitNewContact() {
        String newContact = normalizeContact(
            contactType, inputField.getText() == null ? "" : inputField.getText().toString());
        if (newContact == null) {
            setError(resolve(isEmailMode() ? R.string.fab_error_invalid_email
                : R.string.fab_error_invalid_phone));
            return;
        }
        // The normalized value is stored before the request so that resend, the step-2 mask
        // fallback and finishFlow all use the same value.
        contactValue = newContact;
        sendNewContactRequest();
    }

    private void sendNewContactRequest() {
        JSONObject body = new JSONObject();
        try {
            // Change mode identifies the flow by challengeId, while bind mode sends the contact
            // type instead.
            if (changingContact) {
                body.put("challengeId", challengeId != null ? challengeId : "");
                body.put("value", contactValue);
            } else {
                body.put("type", contactType);
                body.put("value", contactValue);
            }
        } catch (JSONException ignored) {
        }
        if (changingContact) {
            sendRequest(ActionType.TYPE_ACTION_CONTACT_CHANGE_REQUEST_NEW,
                "/api/v1/account/contact/change/request-new", body);
        } else {
            sendRequest(ActionType.TYPE_ACTION_CONTACT_BIND_REQUEST,
                "/api/v1/account/contact/bind/request", body);
        }
    }

    /**
     * Change mode: POST /api/v1/account/contact/change/confirm-new (body:
     * {@code challengeId}, {@code code}) — the NEW contact's OTP. Bind mode:
     * POST /api/v1/account/contact/bind/confirm with the same body.
     */
    private void submitConfirmNew() {
        String code = inputField.getText() == null ? "" : inputField.getText().toString().trim();
        if (!isValidCode(code)) {
            setError(resolve(R.string.fab_error_invalid_code));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("challengeId", challengeId != null ? challengeId : "");
            body.put("code", code);
        } catch (JSONException ignored) {
        }
        if (changingContact) {
            sendRequest(ActionType.TYPE_ACTION_CONTACT_CHANGE_CONFIRM_NEW,
                "/api/v1/account/contact/change/confirm-new", body);
        } else {
            sendRequest(ActionType.TYPE_ACTION_CONTACT_BIND_CONFIRM,
                "/api/v1/account/contact/bind/confirm", body);
        }
    }

    private void sendRequest(ActionType action, String endpoint, JSONObject body) {
        VLPlayConnection client = getRequestClient();
        if (client == null) {
            return;
        }
        // Only the primary button is disabled while a request is in flight, and onSuccess and
        // onError re-enable it. The resend button is not affected.
        setBusy(true);
        client.sendRequestWithOptions(action, endpoint, body, "POST", false, buildAuthHeader());
    }

    private VLPlayConnection getRequestClient() {
        Activity activity = host != null ? host.getHostActivity() : null;
        if (activity == null) {
            return null;
        }
        // One connection is created lazily and reused for the life of the view. Its callbacks
        // always come back to this view.
        if (requestClient == null) {
            requestClient = new VLPlayConnection(activity, this);
        }
        return requestClient;
    }

    private String buildAuthHeader() {
        Activity activity = host != null ? host.getHostActivity() : null;
        if (activity == null) {
            // With no host activity or no stored token, the request goes out with an empty
            // authorization header.
            return "";
        }
        String token = SdkUtils.getSdkClient(activity).getString(SdkConfig.ACCESS_TOKEN_KEY);
        if (android.text.TextUtils.isEmpty(token)) {
            return "";
        }
        return "Bearer " + token;
    }

    private void storeChallenge(JSONObject data) {
        if (data == null) {
            return;
        }
        // Empty or missing fields keep the previous values. For example, a verify-old response
        // without a challengeId keeps the id returned by request-old for the rest of the flow.
        String newChallengeId = data.optString("challengeId", "");
        if (!android.text.TextUtils.isEmpty(newChallengeId)) {
            this.challengeId = newChallengeId;
        }
        String newMaskedTarget = data.optString("maskedTarget", "");
        if (!android.text.TextUtils.isEmpty(newMaskedTarget)) {
            this.maskedTarget = newMaskedTarget;
        }
    }

    /** Drops the 60s resend countdown and restores the button to its default,
     *  enabled label. Used when a countdown finishes, when a later step
     *  succeeds before it does, and when the view is detached. */
    private void resetCountdown() {
        if (countdownTask != null) {
            handler.removeCallbacks(countdownTask);
            countdownTask = null;
        }
        countdownSeconds = 0;
        resendButton.setText(resolve(R.string.fab_resend_code));
        resendButton.setEnabled(true);
    }

    private void startCountdown() {
        // Clears any earlier task first so that two tick runnables are never posted at once.
        resetCountdown();
        countdownSeconds = 60;
        countdownTask = new Runnable() {
            @Override
            public void run() {
                // From 60, the button shows 60, 59, ... 1 at one-second intervals, and the 61st
                // run resets it. That is about 60 seconds of disabled resend.
                if (countdownSeconds <= 0) {
                    resetCountdown();
                    return;
                }
                // countdownSeconds is a long, so the format string has to take an integer
                // conversion such as %d.
                resendButton.setText(String.format(resolve(R.string.fab_resend_code_countdown), countdownSeconds));
                resendButton.setEnabled(false);
                countdownSeconds--;
                handler.postDelayed(this, 1000L);
            }
        };
        // The first tick runs at once, so the button shows 60 without waiting one second.
        countdownTask.run();
    }

    private void setBusy(boolean busy) {
        primaryButton.setEnabled(!busy);
        primaryButton.setAlpha(busy ? 0.6f : 1f);
    }

    private void setError(String message) {
        if (android.text.TextUtils.isEmpty(message)) {
            errorView.setVisibility(GONE);
            errorView.setText("");
        } else {
            errorView.setText(message);
            errorView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onSuccess(ActionType action, String body) {
        setBusy(false);
        JSONObject data;
        try {
            JSONObject json = new JSONObject(body);
            // data is null when the body has no "data" object, and storeChallenge ignores null.
            data = json.optJSONObject("data");
        } catch (Throwable throwable) {
            // A parse failure still falls through to the switch, so the step advances using the
            // previously stored challenge.
            SdkUtils.logDebug("VLPlayFABContactFlowView: unparseable response — " + throwable.getMessage());
            data = null;
        }

        switch (action) {
            case TYPE_ACTION_CONTACT_CHANGE_REQUEST_OLD:
                storeChallenge(data);
                // The step is set explicitly because this response also arrives after a resend and
                // after a switch from bind mode, where step was 1 or 2.
                step = 0;
                updateView();
                startCountdown();
                break;
            case TYPE_ACTION_CONTACT_CHANGE_VERIFY_OLD:
                storeChallenge(data);
                // Stop the countdown left from step 0; the new-contact input
                // has no resend button.
                resetCountdown();
                step = 1;
                updateView();
                break;
            case TYPE_ACTION_CONTACT_CHANGE_REQUEST_NEW:
            case TYPE_ACTION_CONTACT_BIND_REQUEST:
                storeChallenge(data);
                step = 2;
                updateView();
                startCountdown();
                break;
            case TYPE_ACTION_CONTACT_CHANGE_CONFIRM_NEW:
            case TYPE_ACTION_CONTACT_BIND_CONFIRM:
                // Stops the step-2 countdown before the host overlay is hidden.
                resetCountdown();
                finishFlow();
                break;
            default:
                break;
        }
    }

    /**
     * The new contact was confirmed — update the SDK's cached
     * {@link UserModel}, notify the host via
     * {@link VLPlaySDKManager.NoticeListener} with {@code false}, call the
     * completion listener and close the host dialog.
     */
    private void finishFlow() {
        // The cached user is updated only when both the user model and the confirmed value exist.
        UserModel userModel = VLPlaySDKManager.userModel;
        if (userModel != null && contactValue != null) {
            if (isEmailMode()) {
                userModel.setEmail(contactValue);
            } else {
                userModel.setPhone(contactValue);
            }
        }

        VLPlaySDKManager.NoticeListener noticeListener = VLPlaySDKManager.getNoticeListener();
        if (noticeListener != null) {
            try {
                // Exceptions from the listener are swallowed so that the completion callback and
                // hideOverlay still run.
                noticeListener.onNotice(resolve(R.string.fab_contact_change_success), false);
            } catch (Throwable ignored) {
            }
        }

        if (completionListener != null) {
            completionListener.onComplete();
        }
        if (host != null) {
            host.hideOverlay();
        }
    }

    @Override
    public void onError(ActionType action, int errorCode, String description, String responseRaw) {
        setBusy(false);

        // The server reports that the other flow applies: change mode falls
        // back to binding a new contact (step 1), bind mode switches to the
        // change flow and requests a code for the current contact.
        if (isModeSwitchCode(changingContact, errorCode)) {
            if (changingContact) {
                changingContact = false;
                step = 1;
                updateView();
            } else {
                changingContact = true;
                sendOldContactRequest();
            }
            return;
        }

        // changingContact stays true here, so the new contact is later sent to change/request-new
        // with whatever challengeId is stored.
        if (action == ActionType.TYPE_ACTION_CONTACT_CHANGE_REQUEST_OLD) {
            // No code could be sent to the current contact: move on to
            // entering the new contact.
            step = 1;
            updateView();
        }
        // This runs after updateView, which clears the error, so the message survives the step
        // change.
        setError(android.text.TextUtils.isEmpty(description)
            ? resolve(R.string.fab_error_contact_change_failed) : description);
    }

    static boolean isValidCode(String code) {
        // Accepts 4 to 8 characters after trimming; for example " 1234 " passes and "123" fails.
        // The characters themselves are not checked.
        return code != null && code.trim().length() >= 4 && code.trim().length() <= 8;
    }

    /**
     * Normalizes user input before it is sent to the contact API:
     * trims whitespace, strips common phone separators (spaces, {@code .} and
     * {@code -}), and converts the Vietnam country-code prefixes ({@code +84}
     * / {@code 84}) to the leading {@code 0} form.
     * Returns the normalized value, or {@code null} when it isn't a well-formed
     * value for the given type.
     */
    static String normalizeContact(String contactType, String raw) {
        if (raw == null) {
            return null;
        }
        String value = raw.trim();
        if (value.isEmpty()) {
            return null;
        }
        if ("email".equals(contactType)) {
            // Input longer than 255 characters is rejected before the regex runs. The regex
            // requires a top-level domain of at least 2 letters after the last dot.
            if (value.length() > 255) {
                return null;
            }
            return value.matches("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$") ? value : null;
        }
        // Strip common phone-number separators (spaces, dots and dashes).
        value = value.replaceAll("[ .\\-]", "");
        if (value.startsWith("+84")) {
            value = "0" + value.substring(3);
        } else if (value.startsWith("84") && value.length() == 11) {
            value = "0" + value.substring(2);
        }
        // The result must be exactly 10 digits; any leftover character such as "(" or "+" fails.
        return value.matches("^[0-9]{10}$") ? value : null;
    }

    /** Shorthand for {@code Context#getString}. */
    private String resolve(int resId) {
        return getContext().getString(resId);
    }

    /**
     * Whether {@code errorCode} tells the view to switch flows: 1066 while
     * changing a contact, 1067 while binding one.
     */
    static boolean isModeSwitchCode(boolean changing, int errorCode) {
        if (changing) {
            // 1066 applies only in change mode and 1067 only in bind mode; the same code in the
            // other mode is treated as an ordinary error.
            return errorCode == 1066;
        }
        return errorCode == 1067;
    }
}
