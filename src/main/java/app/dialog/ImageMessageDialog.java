/*
 * Shows a modal dialog with an image, a message, an OK button and a cancel text, built in onCreate
 * from values the constructor stores. After the layout is set, bindViews fills the views and
 * routes both taps to onClick, which calls the matching listener method and then dismisses. The
 * listener is optional; without one either tap only closes the dialog.
 */
package app.dialog;

import resources.IdRes;
import resources.ColorRes;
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
import android.widget.ImageView;
import android.widget.TextView;

public class ImageMessageDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private int imageResId;

    private String message;


    private ImageView imageView;

    private TextView textView;

    private ImageMessageListener listener;

    /**
     * Read by onBackPressed and by onCreate's setCancelable.
     */
    boolean cancelable;


    public ImageMessageDialog(Context context, boolean cancelable, int imageResId, String message) {
        super(context, StyleIds.dialogTheme);
        this.context = context;
        this.cancelable = cancelable;
        this.imageResId = imageResId;
        this.message = message;
    }

    /**
     * Runs after setContentView in onCreate; called earlier, findViewById would return null and
     * the setters would throw.
     */
    private void bindViews() {

        imageView = findViewById(IdRes.dialogImage);
        imageView.setImageResource(imageResId);

        textView = findViewById(IdRes.dialogMessage);
        textView.setText(message);

        // Find views and set listeners
        TextView cancelText = findViewById(IdRes.cancelText);
        cancelText.setOnClickListener(this);

        Button btnOK = findViewById(IdRes.okButton);
        btnOK.setOnClickListener(this);

    }

    public ImageMessageListener getListener() {
        return listener;
    }

    public void setListener(ImageMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBackPressed() {
        if (!cancelable)
            return;
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Tapping the cancel text calls onCancel and dismisses; this path is separate from the
        // back key, which calls neither listener method.
        if (view.getId() == IdRes.cancelText) {
            if (getListener() != null) {
                getListener().onCancel();
            }
            dismiss();
        } else if (view.getId() == IdRes.okButton) {
            if (getListener() != null) {
                getListener().onClick();
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as window features must be.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(ColorRes.dialogBackground)));
        setCancelable(cancelable);
        setContentView(LayoutRes.dialogImageMessage);
        bindViews();
    }

    public interface ImageMessageListener {
        void onClick();
        void onCancel();
    }
}
