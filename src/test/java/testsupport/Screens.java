/*
 * Robolectric helpers. open builds an activity through setup and drains the main looper.
 * nextScreen and awaitNextScreen read the intents the activity started, and fragment finds an
 * attached fragment by class.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;

import org.robolectric.Robolectric;

/** The screens an activity opens. */
public final class Screens {

    private Screens() {
    }

    /** The next screen the activity opened, past the permission request. */
    public static Intent nextScreen(Activity activity) {
        Intent next;
        // Skips started intents without a component, such as the permission request. It returns
        // the first explicit one, or null once the queue is empty.
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    /** Lets the main looper run until the activity opens a screen, and returns it. */
    public static Intent awaitNextScreen(Activity activity) {
        // One-element array because the lambda can only capture effectively final locals.
        Intent[] opened = {null};
        Await.until(() -> {
            // Each poll moves the main looper's clock on 100 ms, so delayed posts also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            opened[0] = nextScreen(activity);
            return opened[0] != null;
        });
        return opened[0];
    }

    /** Starts the activity and runs what it posted. */
    public static <A extends Activity> A open(Class<A> type) {
        A activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The activity's fragment of the given type; fails with "no {what}" when it has none. */
    public static <F extends Fragment> F fragment(FragmentActivity activity, Class<F> type, String what) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Returns the first match in the manager's order; subclasses of type match too.
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + what);
    }
}
