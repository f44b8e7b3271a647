/*
 * Polls a condition while idling the Robolectric main looper, so that replies posted from worker
 * threads get delivered. It fails with an AssertionError after 15 seconds of wall-clock time.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Requests run on a worker thread and answer on the main one: idles the main looper until a condition holds. */
public final class Await {

    private Await() {
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs whatever the step that made the condition true posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
