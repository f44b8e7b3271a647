/*
 * Shows a modal dialog with an image, a message and one OK button, built in onCreate from values
 * the constructor stores. onCreate sets window features, applies the layout, then bindViews fills
 * the views. On OK the optional listener runs, then the dialog dismisses.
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

public class ImageButtonDialog extends Dialog implements View.OnClickListener {

    private Context context;

    private int imageResId;

    private String message;


    private ImageView imageView;

    private TextView textView;

    private Button button;

    private ImageButtonListener listener;

    /**
     * Package-private; set by the constructor and read by onCreate and onBackPressed, so changing
     * it after onCreate affects only the back key.
     */
    boolean cancelable;

    public ImageButtonDialog(Context context, boolean cancelable, int imageResId, String message) {
        super(context, StyleIds.dialogTheme);
        this.context = context;
        this.cancelable = cancelable;
        this.imageResId = imageResId;
        this.message = message;
    }

    /**
     * Must run after setContentView, since findViewById only finds views in the content already
     * set; onCreate calls it last.
     */
    private void bindViews() {

        imageView = findViewById(IdRes.dialogImage);
        imageView.setImageResource(imageResId);

        textView = findViewById(IdRes.dialogMessage);
        textView.setText(message);

        button = findViewById(IdRes.okButton);
        button.setOnClickListener(this);

    }

    public ImageButtonListener getListener() {
        return listener;
    }

    public void setListener(ImageButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBackPressed() {
        // Returning without calling super swallows the back key when the dialog is not cancelable.
        if (!cancelable)
            return;
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == IdRes.okButton) {
            // The listener is optional and runs before dismiss, so it fires while the dialog is
            // still showing.
            if (getListener() != null) {
                getListener().onClick();
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(ColorRes.dialogBackground)));
        setCancelable(cancelable);
        setContentView(LayoutRes.dialogImageButton);
        bindViews();
    }


    public interface ImageButtonListener {
        void onClick();
    }
}
