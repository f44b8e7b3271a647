/*
 * Covers LoginDialog's two behaviours: the login button, which warns when fields are empty and
 * otherwise calls the listener and closes, and the eye toggle, which shows or masks the password.
 * Each test creates the dialog on a fresh Robolectric activity and clicks its views directly.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.cocos.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    /** J53: the login button warns about empty fields; filled in, it fires the listener and closes. */
    @Test
    public void loginButtonValidatesThenFiresTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginDialog dialog = new LoginDialog(activity, false);
        boolean[] clicked = {false};
        dialog.setListener(() -> clicked[0] = true);
        dialog.show();

        // Both inputs are still empty here, so this click must take the warning path.
        dialog.findViewById(R.id.loginButton).performClick();
        // The warning is its own dialog, so it is read from the latest shown dialog and not from
        // the login dialog.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals("Vui lòng nhập đầy đủ thông tin", ((TextView) warning.findViewById(R.id.dialogMessage)).getText().toString());
        assertFalse(clicked[0]);
        // On a failed validation the login dialog has to stay open so the player can fix the
        // fields.
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.usernameInput)).setText("player0201");
        ((EditText) dialog.findViewById(R.id.passwordInput)).setText("secret123");
        // Once both fields have text, the same button passes validation, calls the listener and
        // closes the dialog.
        dialog.findViewById(R.id.loginButton).performClick();
        assertTrue(clicked[0]);
        assertFalse(dialog.isShowing());
    }

    /** J53: the password toggle reveals and hides the password. */
    @Test
    public void toggleRevealsAndHidesThePassword() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginDialog dialog = new LoginDialog(activity, false);
        dialog.show();
        EditText password = dialog.findViewById(R.id.passwordInput);

        // The password starts masked, so the first click reveals it.
        dialog.findViewById(R.id.passwordToggle).performClick();
        // A null transformation method means the EditText shows its characters as typed.
        assertNull(password.getTransformationMethod());
        dialog.findViewById(R.id.passwordToggle).performClick();
        // A non-null method after the second click means the masking is back in place.
        assertNotNull(password.getTransformationMethod());
    }
}
