/*
 * Builds the help-center widgets in code, with GradientDrawable backgrounds and fixed dp and sp
 * sizes, so pages share one look without XML resources. Both button builders start from
 * createButton and then set only their text colour and background. createInput returns an
 * InputHolder, because callers need the framed container for layout and the EditText for reading
 * and configuring. isGuestUser reads VLPlaySDKManager.userModel directly and treats a null model
 * as not a guest.
 */
package account.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import sdk.vlplay.vn.common.UserModel;
import sdk.vlplay.vn.tracking.VLPlaySDKManager;

/**
 * Widgets shared by the help-center pages, in the dialog's colours: red accent, dark text, grey
 * secondary text and light grey lines.
 */
public final class UiFactory {

    /**
     * ARGB ints with full alpha. GuestPromptView repeats the accent and dark text values as
     * literals, so changing them here does not change that view.
     */
    private static final int ACCENT = 0xFFE8192C;
    private static final int TEXT_PRIMARY = 0xFF1A1A2E;
    private static final int TEXT_SECONDARY = 0xFF999999;
    private static final int LINE = 0xFFF0F0F0;

    /**
     * An input row: the EditText and the framed view that holds it. Callers add the container
     * to their layout and read or configure the input.
     */
    public static final class InputHolder {
        public final EditText input;
        public final View container;

        InputHolder(EditText input, View container) {
            this.input = input;
            this.container = container;
        }
    }

    /**
     * Private, so the class is used only through its static builders.
     */
    private UiFactory() {
    }

    /**
     * Filled red button with rounded ends and white text, at least 44dp high.
     */
    public static Button createPrimaryButton(Context context, String text) {
        Button button = createButton(context, text);
        button.setTextColor(Color.WHITE);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(ACCENT);
        // A 22dp radius is half the 44dp minimum height, which gives fully round ends at that
        // height.
        bg.setCornerRadius(UiUtils.dp(context, 22f));
        button.setBackground(bg);
        return button;
    }

    /**
     * White button with a red outline and red text, rounded like the primary button.
     */
    public static Button createSecondaryButton(Context context, String text) {
        Button button = createButton(context, text);
        button.setTextColor(ACCENT);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(Color.WHITE);
        // The stroke width goes through dp and is rounded to whole pixels. At density 1.5, 1dp
        // becomes 2 pixels.
        bg.setStroke(UiUtils.dp(context, 1f), ACCENT);
        bg.setCornerRadius(UiUtils.dp(context, 22f));
        button.setBackground(bg);
        return button;
    }

    private static Button createButton(Context context, String text) {
        Button button = new Button(context);
        // Stock buttons upper-case their text. Turning this off shows labels exactly as given.
        button.setAllCaps(false);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Drops the font's extra top and bottom padding, so the label centres within the fixed
        // height.
        button.setIncludeFontPadding(false);
        // No press elevation; the stock minimum sizes are replaced by the 44dp row height.
        button.setStateListAnimator(null);
        // TextView and View each keep their own minimum, so both are cleared. Setting only one
        // leaves the other in force.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(UiUtils.dp(context, 44f));
        button.setMinimumHeight(UiUtils.dp(context, 44f));
        int pad = UiUtils.dp(context, 16f);
        // Vertical padding is 0, so the text stays centred in whatever height the caller gives the
        // row.
        button.setPadding(pad, 0, pad, 0);
        return button;
    }

    /**
     * Plain secondary text, 14sp grey.
     */
    public static TextView createLabel(Context context, String text) {
        // Size and colour are fixed. Callers adjust gravity or margins themselves, as
        // GuestPromptView does.
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(TEXT_SECONDARY);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        return label;
    }

    /**
     * Single-line input inside a white frame with a light grey outline. A password input hides
     * its text. The caller sets the container's height.
     */
    public static InputHolder createInput(Context context, String hint, boolean password) {
        // The frame carries the outline, so the EditText can drop its own background and still
        // appear bordered.
        FrameLayout container = new FrameLayout(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(Color.WHITE);
        bg.setStroke(UiUtils.dp(context, 1f), LINE);
        bg.setCornerRadius(UiUtils.dp(context, 8f));
        container.setBackground(bg);

        EditText input = new EditText(context);
        input.setHint(hint);
        input.setTextColor(TEXT_PRIMARY);
        input.setHintTextColor(TEXT_SECONDARY);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        // Removing the default background also removes its underline and built-in padding. Padding
        // is set again below.
        input.setBackground(null);
        input.setSingleLine(true);
        input.setIncludeFontPadding(false);
        // A zero minimum height lets the input follow the container's height, which the caller
        // fixes.
        input.setMinHeight(0);
        input.setGravity(Gravity.CENTER_VERTICAL);
        int pad = UiUtils.dp(context, 12f);
        input.setPadding(pad, 0, pad, 0);
        // Password inputs combine the text class with the password variation. Plain inputs use the
        // text class alone, which callers may replace.
        input.setInputType(password
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        // The input fills the frame, so a tap anywhere inside the outline reaches it.
        container.addView(input, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return new InputHolder(input, container);
    }

    /**
     * Light grey bar with rounded ends, used as a loading placeholder line.
     */
    public static View createPlaceholderBar(Context context) {
        // No size is set. The caller chooses width and height through layout params.
        View bar = new View(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setColor(LINE);
        bg.setCornerRadius(UiUtils.dp(context, 6f));
        bar.setBackground(bg);
        return bar;
    }

    /**
     * True when the signed-in user is a guest account.
     */
    public static boolean isGuestUser() {
        // A null user model counts as not a guest.
        UserModel user = VLPlaySDKManager.userModel;
        return user != null && user.isGuest();
    }
}
