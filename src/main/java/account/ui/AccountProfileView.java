/*
 * Shows the signed-in user's account name, email and phone, and lets the user add or change the
 * contact details or delete the account. The views are built only when the panel is attached. They
 * are then filled from the shared static user model in VLPlaySDKManager, and refilled on refresh
 * or when a contact editor completes. Deletion runs in four steps: an overlay confirm view, a
 * system AlertDialog, the SDK deactivate call, and then a success dialog followed by sign-out.
 * Every overlay and dialog goes through the HelpCenterDialog handed in at attach time.
 */
package account.ui;

import res.StringRes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import analytics.AppsFlyerTracker;

import app.sdk.SdkUtils;

import sdk.vlplay.vn.common.UserModel;
import sdk.vlplay.vn.fab.HelpCenterDialog;
import sdk.vlplay.vn.fab.VLPlayFAB;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * The constructor adds no children, so the panel is an empty white frame until onAttached builds
 * its layout.
 */
public final class AccountProfileView extends FrameLayout implements Panel {

    /**
     * These row views and buttons are assigned in buildLayout through one-element holder arrays.
     * They stay null until onAttached runs.
     */
    private TextView accountNameText;
    private TextView emailText;
    private TextView phoneText;
    private Button emailButton;
    private Button phoneButton;
    /**
     * cancelButton, deactivateButton and errorText are reassigned each time
     * buildDeactivateConfirmView runs. They refer to the most recently built confirm view, which
     * deactivateAccount and its callbacks update.
     */
    private Button cancelButton;
    private Button deactivateButton;

    private TextView errorText;

    /**
     * Null until onAttached runs; every action that needs it returns early while it is null.
     */
    private HelpCenterDialog fabController;

    public AccountProfileView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
    }

    // ========================================
    // Panel interface
    // ========================================

    @Override
    public void onAttached(HelpCenterDialog fab) {
        fabController = fab;
        // buildLayout must run before bindUserInfo, because binding writes into the TextViews and
        // Buttons that buildLayout creates.
        buildLayout();
        bindUserInfo();
    }

    @Override
    public void refresh() {
        // Only rewrites texts and button labels. It relies on onAttached having already built the
        // rows.
        bindUserInfo();
    }

    @Override
    public View getView() {
        return this;
    }

    // ========================================
    // Layout
    // ========================================

    private void buildLayout() {
        // The scroll view fills the frame while its content only wraps its height, so the rows
        // scroll once they are taller than the panel.
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setVerticalScrollBarEnabled(false);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        int hPad = UiUtils.dp(getContext(), 20f);
        int vPad = UiUtils.dp(getContext(), 16f);
        content.setPadding(hPad, vPad, hPad, vPad);
        scrollView.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Account name (read-only)
        TextView[] nameHolder = new TextView[1];
        // The name row passes null action text, so createRow adds no button and never touches the
        // null button holder.
        View nameRow = createRow(getContext().getString(StringRes.accountNameLabel), nameHolder, null, null);
        accountNameText = nameHolder[0];
        addRow(content, nameRow, 0);

        // Email row
        TextView[] emailTextHolder = new TextView[1];
        Button[] emailButtonHolder = new Button[1];
        View emailRow = createRow(getContext().getString(StringRes.emailLabel),
                emailTextHolder, getContext().getString(StringRes.addAction), emailButtonHolder);
        emailText = emailTextHolder[0];
        emailButton = emailButtonHolder[0];
        // The listener is attached here because createRow only builds the button and hands it back
        // through the holder.
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeEmail();
            }
        });
        // Each row after the first gets a 16dp gap above it. The name row gets 0.
        addRow(content, emailRow, UiUtils.dp(getContext(), 16f));

        // Phone row
        TextView[] phoneTextHolder = new TextView[1];
        Button[] phoneButtonHolder = new Button[1];
        View phoneRow = createRow(getContext().getString(StringRes.phoneLabel),
                phoneTextHolder, getContext().getString(StringRes.addAction), phoneButtonHolder);
        phoneText = phoneTextHolder[0];
        phoneButton = phoneButtonHolder[0];
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhone();
            }
        });
        addRow(content, phoneRow, UiUtils.dp(getContext(), 16f));

        // Delete account link
        TextView deactivateLink = new TextView(getContext());
        deactivateLink.setText(StringRes.deleteAccountLink);
        deactivateLink.setTextColor(0xFFE8192C);
        deactivateLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        // The delete entry is plain underlined red text, not a Button, so it reads as a link.
        deactivateLink.setPaintFlags(deactivateLink.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        deactivateLink.setIncludeFontPadding(false);
        int dPadV = UiUtils.dp(getContext(), 8f);
        deactivateLink.setPadding(UiUtils.dp(getContext(), 8f), dPadV, 0, dPadV);
        deactivateLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeactivateConfirm();
            }
        });

        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // END gravity right-aligns the link inside the vertical content column.
        linkParams.gravity = Gravity.END;
        linkParams.topMargin = UiUtils.dp(getContext(), 12f);
        content.addView(deactivateLink, linkParams);
    }

    private View buildDeactivateConfirmView() {
        Context ctx = getContext();
        ScrollView scrollView = new ScrollView(ctx);
        scrollView.setBackgroundColor(Color.WHITE);
        // Fill-viewport stretches the content to the overlay's full height even when it is shorter
        // than the screen.
        scrollView.setFillViewport(true);

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        int hPad = UiUtils.dp(ctx, 20f);
        int vPad = UiUtils.dp(ctx, 16f);
        content.setPadding(hPad, vPad, hPad, vPad);
        scrollView.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Title
        TextView confirmTitle = new TextView(ctx);
        confirmTitle.setText(StringRes.deleteAccountTitle);
        confirmTitle.setTextColor(0xFF1A1A2E);
        confirmTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        confirmTitle.setTypeface(Typeface.DEFAULT_BOLD);
        confirmTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        confirmTitle.setIncludeFontPadding(false);
        content.addView(confirmTitle, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Bullets
        int[] bulletResIds = {StringRes.deleteAccountNote1, StringRes.deleteAccountNote2, StringRes.deleteAccountNote3};
        // Note spacing: the first note sits 20dp below the title and each following note 12dp
        // below the previous one, so i=0 gives 20 and i=1 and i=2 give 12.
        for (int i = 0; i < bulletResIds.length; i++) {
            TextView bullet = new TextView(ctx);
            bullet.setText(bulletResIds[i]);
            bullet.setTextColor(0xFF1A1A2E);
            bullet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            bp.topMargin = UiUtils.dp(ctx, i == 0 ? 20f : 12f);
            content.addView(bullet, bp);
        }

        // Error text
        errorText = new TextView(ctx);
        errorText.setTextColor(0xFFE8192C);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        // Hidden with GONE so it takes no space until onFailure shows a message.
        errorText.setVisibility(View.GONE);
        LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        errorParams.topMargin = UiUtils.dp(ctx, 12f);
        content.addView(errorText, errorParams);

        // Button row: two buttons side by side
        LinearLayout buttonRow = new LinearLayout(ctx);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams brParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        brParams.topMargin = UiUtils.dp(ctx, 20f);
        content.addView(buttonRow, brParams);

        // Cancel button (gray)
        cancelButton = UiFactory.createPrimaryButton(ctx, ctx.getString(StringRes.deleteAccountCancel));
        GradientDrawable grayBg = new GradientDrawable();
        grayBg.setShape(GradientDrawable.RECTANGLE);
        grayBg.setColor(0xFF9EA3A8);
        grayBg.setCornerRadius(UiUtils.dp(ctx, 22f));
        cancelButton.setBackground(grayBg);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDeactivate();
            }
        });
        // Both buttons get zero width and weight 1, so they split the row equally. Their 6dp inner
        // margins add up to a 12dp gap between them.
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        cancelParams.rightMargin = UiUtils.dp(ctx, 6f);
        buttonRow.addView(cancelButton, cancelParams);

        // Delete account button
        deactivateButton = UiFactory.createPrimaryButton(ctx, ctx.getString(StringRes.deleteAccountConfirm));
        deactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeactivate();
            }
        });
        LinearLayout.LayoutParams deactivateParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        deactivateParams.leftMargin = UiUtils.dp(ctx, 6f);
        buttonRow.addView(deactivateButton, deactivateParams);

        return scrollView;
    }

    private Activity getHostActivity() {
        // Returns null when there is no controller, no host activity, or the activity is finishing
        // or destroyed. This keeps callers from showing a dialog on a window that is going away.
        Activity activity = (fabController != null) ? fabController.getHostActivity() : null;
        return (activity != null && !activity.isFinishing() && !activity.isDestroyed()) ? activity : null;
    }

    private View createRow(String title, TextView[] valueRef, String actionText, Button[] actionRef) {
        FrameLayout row = new FrameLayout(getContext());

        LinearLayout infoLayout = new LinearLayout(getContext());
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // With an action button present, the text column stops 80dp short of the right edge so the
        // value is clipped before it reaches the button.
        if (!TextUtils.isEmpty(actionText)) infoParams.rightMargin = UiUtils.dp(getContext(), 80f);
        row.addView(infoLayout, infoParams);

        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextColor(0xFF999999);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        titleView.setIncludeFontPadding(false);
        infoLayout.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TextView valueView = new TextView(getContext());
        // Placeholder shown until bindUserInfo fills the row. It stays if the user model is null.
        valueView.setText("—");
        valueView.setTextColor(0xFF1A1A2E);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        valueView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        valueView.setSingleLine(true);
        // Middle ellipsizing keeps both the start and the end of a long email or phone visible.
        valueView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        valueView.setIncludeFontPadding(false);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        valueParams.topMargin = UiUtils.dp(getContext(), 4f);
        infoLayout.addView(valueView, valueParams);
        // valueRef must be a non-null array with at least one slot. actionRef is written only when
        // a button is created.
        valueRef[0] = valueView;

        if (!TextUtils.isEmpty(actionText)) {
            Button actionButton = new Button(getContext());
            actionButton.setAllCaps(false);
            actionButton.setText(actionText);
            actionButton.setTextColor(0xFFE8192C);
            actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            actionButton.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            actionButton.setIncludeFontPadding(false);
            actionButton.setBackgroundColor(Color.TRANSPARENT);
            // Removing the state animator and every minimum size lets the button shrink to its
            // text, plus 8dp side padding, at a fixed 36dp height.
            actionButton.setStateListAnimator(null);
            actionButton.setMinHeight(0);
            actionButton.setMinimumHeight(0);
            actionButton.setMinWidth(0);
            actionButton.setMinimumWidth(0);
            actionButton.setPadding(UiUtils.dp(getContext(), 8f), 0, UiUtils.dp(getContext(), 8f), 0);
            FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    UiUtils.dp(getContext(), 36f), Gravity.CENTER_VERTICAL | Gravity.END);
            row.addView(actionButton, buttonParams);
            actionRef[0] = actionButton;
        }

        return row;
    }

    private void addRow(LinearLayout container, View row, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        container.addView(row, params);
    }

    private void signOut() {
        // Sign-out is handed entirely to the registered listener. Nothing happens when none is
        // registered.
        VLPlaySDKManager.UserSignOutListener listener = VLPlaySDKManager.getUserSignOutListener();
        if (listener != null) listener.onSignOut();
    }

    // ========================================
    // Data binding
    // ========================================

    private void bindUserInfo() {
        UserModel user = VLPlaySDKManager.userModel;
        // With no user model the rows keep whatever they currently show, which is the dash
        // placeholders on first build.
        if (user == null) return;

        // A null or empty account name falls back to the same dash placeholder.
        String accountName = !TextUtils.isEmpty(user.getAccountName())
                ? user.getAccountName() : "—";
        accountNameText.setText(accountName);

        String email = user.getEmail();
        String phone = user.getPhone();
        boolean hasEmail = !TextUtils.isEmpty(email);
        boolean hasPhone = !TextUtils.isEmpty(phone);
        String notSetText = getContext().getString(StringRes.notSet);
        String changeText = getContext().getString(StringRes.changeAction);
        String addText = getContext().getString(StringRes.addAction);

        // The displayed text doubles as state: showEditor later decides between edit and add by
        // comparing it with the not-set string. For example, an empty email and a filled phone
        // give an email row showing not-set with the add label, and a phone row showing the number
        // with the change label.
        emailText.setText(hasEmail ? email : notSetText);
        phoneText.setText(hasPhone ? phone : notSetText);
        emailButton.setText(hasEmail ? changeText : addText);
        phoneButton.setText(hasPhone ? changeText : addText);
    }

    // ========================================
    // Delete confirm
    // ========================================

    private void showDeactivateConfirm() {
        if (fabController == null) return;
        // The entry click is tracked before the guard-free overlay call. A fresh confirm view is
        // built on every open, so the buttons and error text start in their default state.
        AppsFlyerTracker.trackDeleteAccountEntryClick();
        fabController.showOverlay(buildDeactivateConfirmView(), "", null);
    }

    private void cancelDeactivate() {
        // The cancel is tracked even when there is no controller to hide the overlay.
        AppsFlyerTracker.trackDeleteAccountCancel();
        if (fabController != null) fabController.hideOverlay();
    }

    private void confirmDeactivate() {
        // A second confirmation through a system dialog, which needs a live host activity. Without
        // one the request is only logged. Choosing negative tracks a cancel and leaves the confirm
        // overlay open.
        Activity activity = getHostActivity();
        if (activity == null) {
            SdkUtils.logDebug("VLPlayFABAccountProfile: no host Activity, delete confirm skipped");
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(StringRes.dialogTitle)
                .setMessage(StringRes.deleteAccountConfirmMessage)
                .setPositiveButton(StringRes.dialogPositive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deactivateAccount();
                    }
                })
                .setNegativeButton(StringRes.dialogNegative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppsFlyerTracker.trackDeleteAccountCancel();
                    }
                })
                .show();
    }

    private void deactivateAccount() {
        // Only null is checked here. Whether the activity is still alive is checked again in
        // onSuccess before the success dialog is shown.
        final Activity activity = (fabController != null) ? fabController.getHostActivity() : null;
        if (activity == null) return;

        errorText.setVisibility(View.GONE);
        // Both buttons are disabled for the length of the request, so repeated taps cannot start a
        // second deactivation. The half alpha marks the delete button as busy.
        cancelButton.setEnabled(false);
        deactivateButton.setEnabled(false);
        deactivateButton.setAlpha(0.5f);

        VLPlaySDKManager.deactivateAccount(activity, new VLPlaySDKManager.DeactivateAccountListener() {
            @Override
            public void onSuccess() {
                // The floating UI is dismissed first. A live activity then shows a non-cancelable
                // success dialog whose only button signs out. Otherwise sign-out happens
                // immediately, so both branches end in signOut.
                VLPlayFAB.dismiss();
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(StringRes.dialogTitle)
                            .setMessage(StringRes.deleteAccountSuccessMessage)
                            .setCancelable(false)
                            .setPositiveButton(StringRes.dialogPositive, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    signOut();
                                }
                            })
                            .show();
                } else {
                    signOut();
                }
            }

            @Override
            public void onFailure(String message, int errorCode) {
                // On failure the buttons are restored, and the error shows the message or, when it
                // is null or empty, the code as digits. For example, a null message with code 500
                // shows "500".
                cancelButton.setEnabled(true);
                deactivateButton.setEnabled(true);
                deactivateButton.setAlpha(1f);
                errorText.setText(TextUtils.isEmpty(message) ? String.valueOf(errorCode) : message);
                errorText.setVisibility(View.VISIBLE);
            }
        });
    }

    // ========================================
    // Contact editing (email / phone)
    // ========================================

    private void changeEmail() {
        // The "email" and "phone" strings are the keys showEditor uses to pick the row and to tell
        // ContactFlowView which contact to edit.
        showEditor("email");
    }

    private void changePhone() {
        showEditor("phone");
    }

    private void showEditor(String type) {
        if (fabController == null) return;
        String notSet = getContext().getString(StringRes.notSet);
        // Edit mode means the chosen row does not show the not-set string. A row still showing the
        // initial dash therefore also counts as edit, because the dash differs from not-set.
        boolean isEdit = ("email".equals(type) ? emailText : phoneText) != null &&
                !notSet.contentEquals(("email".equals(type) ? emailText : phoneText).getText());
        ContactFlowView view = new ContactFlowView(getContext(), fabController, type, isEdit,
                new ContactFlowView.CompletionListener() {
            @Override
            public void onComplete() {
                // Rebinding after completion updates the row value and switches the button label
                // between add and change.
                bindUserInfo();
            }
        });
        fabController.showOverlay(view, "", null);
    }
}
