/*
 * Checks that when the remote config sets forceUpdate, the game blocks with an ImageMessageDialog
 * whose OK button opens the app's store page and closes the game.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import app.dialog.ImageMessageDialog;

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
public class ForceUpdateTest {

    @Rule
    public final Backend backend = Backend.atConfiguredUrl();

    @Test
    public void forceUpdateReplySendsThePlayerToTheStoreAndClosesTheGame() throws Exception {
        // The flag has to be set before the activity starts, because the config is fetched during
        // start.
        backend.server().remoteConfig().put("forceUpdate", true);

        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The dialog appears once that fetch returns, so the test waits for it.
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof ImageMessageDialog);
        Dialog blocker = ShadowDialog.getLatestDialog();
        blocker.findViewById(IdRes.okButton).performClick();

        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals("market://details?id=" + game.getPackageName(), store.getDataString());
        assertTrue(game.isFinishing());
    }
}
