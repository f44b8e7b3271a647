/*
 * Checks that when the remote config sets maintenanceMode, the game blocks with an
 * ImageButtonDialog showing the config's message. Back does not close the dialog, and its only
 * button closes the game.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import app.dialog.ImageButtonDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import resources.IdRes;
import testsupport.Await;
import testsupport.Backend;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    @Rule
    public final Backend backend = Backend.atConfiguredUrl();

    @Test
    public void maintenanceReplyBlocksTheGameAndItsOnlyWayOutClosesIt() throws Exception {
        // The config is set before the start, because the dialog is built from the reply to the
        // start's config fetch.
        backend.server().remoteConfig().put("maintenanceMode", true).put("maintenanceMessage", "Back at 10:00");

        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof ImageButtonDialog);
        Dialog blocker = ShadowDialog.getLatestDialog();
        assertEquals("Back at 10:00", ((TextView) blocker.findViewById(IdRes.dialogMessage)).getText().toString());

        // The back key must not dismiss the dialog, so the player cannot get round it.
        blocker.onBackPressed();
        assertTrue(blocker.isShowing());

        // The OK button finishes the game activity instead of only closing the dialog.
        blocker.findViewById(IdRes.okButton).performClick();
        assertTrue(game.isFinishing());
    }
}
