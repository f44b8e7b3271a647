/*
 * Shows a modal dialog with a text message and one OK button, built in onCreate from values the
 * constructor stores. After the layout is set, bindViews fills the text and routes OK to onClick,
 * which runs the optional listener and then dismisses.
 */
package app.dialog;

import resources.IdRes;
import resources.LayoutRes;
import resources.StyleIds;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import resources.ColorRes;

public class TextButtonDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private String message;

    private Button button;

    private TextView textView;

    private TextButtonListener listener;

    /**
     * Read by onBackPressed and by onCreate's setCancelable.
     */
    boolean cancelable;

    /**
     * The message comes before cancelable here, unlike the argument order of the image dialogs.
     */
    public TextButtonDialog(Context context, String message, boolean cancelable) {
        super(context, StyleIds.dialogTheme);
        this.context = context;
        this.message = message;
        this.cancelable = cancelable;
    }

    /**
     * Must run after setContentView, as findViewById needs the content in place.
     */
    private void bindViews() {

        textView = findViewById(IdRes.messageText);
        textView.setText(message);

        button = findViewById(IdRes.okButton);
        button.setOnClickListener(this);

    }

    public TextButtonListener getListener() {
        return listener;
    }

    public void setListener(TextButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBackPressed() {
        // Without calling super the back key does nothing when not cancelable.
        if (!cancelable)
            return;
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == IdRes.okButton) {
            // The listener runs before dismiss and may be absent.
            if (getListener() != null) {
                getListener().onClick();
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(ColorRes.dialogBackground)));
        setCancelable(cancelable);
        setContentView(LayoutRes.dialogTextButton);
        bindViews();
    }


    public interface TextButtonListener {
        void onClick();
    }
}
