/*
 * Checks that ImageButtonDialog shows the given message, and that its OK button first runs the
 * listener and then dismisses the dialog.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import resources.IdRes;

@RunWith(RobolectricTestRunner.class)
public class ImageButtonDialogTest {

    @Test
    public void okButtonCallsListenerThenDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageButtonDialog dialog = new ImageButtonDialog(activity, false, 0, "Purchase complete");
        // A one-element array gives the lambda something it can write to, because a captured local
        // must be effectively final.
        boolean[] clicked = {false};
        dialog.setListener(() -> clicked[0] = true);
        dialog.show();

        TextView message = dialog.findViewById(IdRes.dialogMessage);
        assertEquals("Purchase complete", message.getText().toString());

        // Both assertions follow this single click, so the listener must have run by the time the
        // dialog closes.
        dialog.findViewById(IdRes.okButton).performClick();
        assertTrue(clicked[0]);
        assertFalse(dialog.isShowing());
    }
}
