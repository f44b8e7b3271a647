/*
 * Runs the app end to end as a JUnit method and prints what happens, instead of asserting. The
 * scripted bridge calls drive it, and each one is followed by settling the looper, opening any
 * started activities and printing new messages sent to the game. The backend is started only when
 * the configured port is free, and it is stopped only if this run started it.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import backend.BackendServer;

import com.cocos.lib.CocosJavascriptJavaBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import testsupport.Backend;

/**
 * Starts the game the way its users run it: GameApplication and AppActivity under Robolectric.
 * This runner plays the Cocos engine's part and no more: it starts the backend stand-in where the
 * shipped sdkconfig points (unless one already runs there), sends the bridge calls of -Dcalls (a
 * JSON array of the objects the game's script hands to JsJavaBridge.callPlatformFunc), prints every
 * message the game receives through CocosJavascriptJavaBridge.evalString, follows the screens the
 * program opens, and writes a PNG of the last one (-Dpng, default target/screen.png).
 * Not a test: run it by name, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {

    @Test
    public void start() throws Exception {
        // Stays null when starting fails, so the finally block does not stop a server this run did
        // not start.
        BackendServer backend = null;
        try {
            backend = Backend.startAtConfiguredUrl();
            System.out.println("backend at " + backend.getBaseUrl());
        } catch (RuntimeException e) {
            System.out.println("backend: " + e.getMessage() + " (using the one already running)");
        }
        try {
            play();
        } finally {
            if (backend != null) backend.stop();
        }
    }

    private static void play() throws Exception {
        Activity screen = follow(Robolectric.buildActivity(AppActivity.class).setup().get());
        // print returns how many messages it has seen, so each later call prints only the new
        // ones.
        int printed = print(0);
        // With no -Dcalls the array is empty, so only the start-up screen is followed and drawn.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            System.out.println("game -> " + calls.get(i));
            JsJavaBridge.callPlatformFunc(calls.get(i).toString());
            // Each call can open new activities, so the current screen is followed again after
            // every call.
            screen = follow(screen);
            printed = print(printed);
        }
        File png = new File(System.getProperty("png", "target/screen.png"));
        View root = screen.getWindow().getDecorView();
        // The decor view must already be laid out, because Bitmap.createBitmap rejects a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + screen.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
    }

    /** Lets posted work and requests finish, then opens each activity the program started. */
    private static Activity follow(Activity screen) throws Exception {
        settle();
        Intent next;
        // The loop keeps opening started activities until none are left. Each new one becomes the
        // screen whose own starts are checked next.
        while ((next = nextStarted(screen)) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            settle();
        }
        return screen;
    }

    /**
     * Activities started from the application context are recorded on the application, not on the
     * activity, so both places are checked.
     */
    private static Intent nextStarted(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next != null ? next : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Alternating idling with short sleeps, 40 × 25 ms or about one second, lets background
     * requests finish and post their results back to the main looper, which then runs them.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Prints the messages from index from onward and returns the new total as the next starting
     * index.
     */
    private static int print(int from) {
        List<String> received = CocosJavascriptJavaBridge.getEvaluated();
        for (int i = from; i < received.size(); i++) {
            System.out.println("game <- " + received.get(i));
        }
        return received.size();
    }
}
