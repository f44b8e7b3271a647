/*
 * Horizontal bar that shows a read-only copy of whatever EditText in the activity has focus, with
 * a confirm button and a clear button. install finds the bar in the activity layout and hooks two
 * listeners on the content view. A global focus listener rebinds the mirrored target, and a
 * window-insets listener reports whether the soft keyboard is showing. The bar is visible only
 * while both imeVisible is true and a target is bound, and updateVisibility recomputes this after
 * either changes. bindTarget moves one shared TextWatcher from the old target to the new one, so
 * the mirror follows every edit. The buttons act on the target: confirm drops focus and hides the
 * keyboard, and clear empties the field.
 */
package sdk.vlplay.vn.cuscontent;

import resources.ColorRes;
import resources.DrawableRes;
import resources.IdRes;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class VLPlayMirrorAccessoryBar extends LinearLayout {

    /**
     * A display-only view. It never becomes the target itself, because the focus listener skips
     * it.
     */
    private final EditText inputView;
    private final ImageButton confirmButton;
    private final ImageButton clearButton;
    private EditText target;
    /**
     * Starts false, so the bar stays hidden until the insets listener first reports the keyboard.
     */
    private boolean imeVisible;

    private final TextWatcher textSyncWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Copies the whole target text after each change. The watcher is attached to the
            // target, not to inputView, so this setText does not loop back into the watcher.
            inputView.setText(s);
        }
    };

    public VLPlayMirrorAccessoryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFFEFEFEF);
        // Horizontal padding only, with no vertical padding, so the 40dp input and 36dp buttons
        // set the bar's height.
        int p = dpToPx(12);
        setPadding(p, 0, p, 0);

        inputView = new EditText(context);
        inputView.setBackgroundResource(DrawableRes.bg_btn_gray);
        inputView.setTextColor(ContextCompat.getColor(context, ColorRes.black));
        inputView.setHintTextColor(ContextCompat.getColor(context, ColorRes.gray));
        inputView.setTextSize(16);
        inputView.setSingleLine(true);
        inputView.setMaxLines(1);
        inputView.setEllipsize(TextUtils.TruncateAt.END);
        inputView.setHorizontallyScrolling(true);
        inputView.setIncludeFontPadding(false);
        inputView.setMinHeight(0);
        inputView.setMinimumHeight(0);
        inputView.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        inputView.setPadding(dpToPx(12), 0, dpToPx(12), 0);
        // Focus, cursor, long-press and key input are all turned off. If inputView took focus, the
        // focus listener would reach its else branch, unbind the target and hide the bar.
        inputView.setFocusable(false);
        inputView.setFocusableInTouchMode(false);
        inputView.setCursorVisible(false);
        inputView.setLongClickable(false);
        inputView.setKeyListener(null);

        // Width 0 with weight 1 gives the input all the width left after the two fixed 36dp
        // buttons and the margins.
        LayoutParams inputParams = new LayoutParams(0, dpToPx(40), 1f);
        inputParams.setMarginEnd(dpToPx(12));
        addView(inputView, inputParams);

        confirmButton = new ImageButton(context);
        confirmButton.setBackgroundResource(DrawableRes.bg_btn_green);
        confirmButton.setImageResource(DrawableRes.ic_bt_da_xong);
        confirmButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        confirmButton.setContentDescription("Hoàn thành");
        confirmButton.setOnClickListener(v -> hideKeyboard());

        LayoutParams confirmParams = new LayoutParams(dpToPx(36), dpToPx(36));
        confirmParams.setMarginEnd(dpToPx(8));
        addView(confirmButton, confirmParams);

        clearButton = new ImageButton(context);
        clearButton.setBackgroundResource(DrawableRes.bg_btn_red);
        clearButton.setImageResource(DrawableRes.ic_bt_xoa);
        clearButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        clearButton.setContentDescription("Xóa");
        clearButton.setOnClickListener(v -> clearText());
        addView(clearButton, new LayoutParams(dpToPx(36), dpToPx(36)));

        // Hidden at construction and shown only by updateVisibility.
        setVisibility(GONE);
    }

    private int dpToPx(int dp) {
        // Adds 0.5 before truncating, which rounds to the nearest pixel. For example, 36dp at
        // density 2.625 gives 94.5 + 0.5 = 95.0, so 95px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns without doing anything if the activity, the bar with that id, or the content view is
     * missing. The bar must already be inflated in the activity layout before this is called.
     */
    public static void install(Activity activity) {
        if (activity == null) return;
        VLPlayMirrorAccessoryBar bar = activity.findViewById(IdRes.vlplay_mirror_accessory_bar);
        if (bar == null) return;

        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;

        ViewTreeObserver.OnGlobalFocusChangeListener focusListener = (oldFocus, newFocus) -> {
            // Any other focus change goes to the else branch, including focus lost (newFocus is
            // null), a non-EditText gaining focus, or the mirror itself. That unbinds the target
            // and hides the bar.
            if (newFocus instanceof EditText && newFocus != bar.inputView) {
                bar.bindTarget((EditText) newFocus);
            } else {
                bar.bindTarget(null);
            }
            bar.updateVisibility();
        };
        content.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);

        // Sets the single insets listener on the content view, replacing any set earlier. It
        // returns the insets unchanged so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            boolean keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            bar.setImeVisible(keyboardVisible);
            return insets;
        });
    }

    /**
     * Clearing focus fires the global focus listener, which rebinds or unbinds the bar before the
     * keyboard is asked to hide. The target's window token is captured first through the local
     * variable.
     */
    private void hideKeyboard() {
        EditText currentTarget = target;
        if (currentTarget == null) return;
        currentTarget.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(currentTarget.getWindowToken(), 0);
        }
    }

    /**
     * Emptying the target fires textSyncWatcher, which then empties the mirror as well.
     */
    private void clearText() {
        TextView currentTarget = target;
        if (currentTarget != null) {
            currentTarget.setText("");
        }
    }

    /**
     * Both conditions are required. A keyboard with no bound field, or a bound field with the
     * keyboard closed, both leave the bar GONE.
     */
    private void updateVisibility() {
        setVisibility(imeVisible && target != null ? VISIBLE : GONE);
    }

    /**
     * Removes the watcher from the previous target first, so only one field ever feeds the mirror.
     * It does not call updateVisibility itself, so callers must do so after binding.
     */
    public void bindTarget(EditText nextTarget) {
        EditText previous = target;
        if (previous != null) {
            previous.removeTextChangedListener(textSyncWatcher);
        }
        target = nextTarget;
        if (nextTarget == null) {
            inputView.setText("");
            inputView.setHint(null);
            return;
        }

        inputView.setText(nextTarget.getText());
        inputView.setHint(nextTarget.getHint());
        // Mask the mirrored text when the focused field is a password field
        int inputType = nextTarget.getInputType();
        // Because && binds tighter than ||, the class test applies only to the number case. It is
        // needed because the number password variation has the same bit value as the text URI
        // variation. Without it, a text URI field would be masked. For example, TYPE_CLASS_TEXT |
        // TYPE_TEXT_VARIATION_PASSWORD matches the first test.
        boolean password = (inputType & InputType.TYPE_MASK_VARIATION)
                == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || (inputType & InputType.TYPE_MASK_VARIATION)
                == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                || (inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER
                && (inputType & InputType.TYPE_MASK_VARIATION)
                == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        // Reset to null for non-password fields, because the same mirror view is reused for every
        // target.
        inputView.setTransformationMethod(password ? PasswordTransformationMethod.getInstance() : null);
        // Attached after the initial copy, so later edits keep the mirror in step.
        nextTarget.addTextChangedListener(textSyncWatcher);
    }

    public void setImeVisible(boolean visible) {
        // Skips redundant visibility updates when inset dispatch reports the same keyboard state
        // again.
        if (imeVisible == visible) return;
        imeVisible = visible;
        updateVisibility();
    }
}
