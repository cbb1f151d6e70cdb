package co.britelix.studio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts the editor and presses its buttons as a user would. */
final class Ui {
    private Ui() {}

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void click(MainActivity a, String label) {
        Button b = find(a.getWindow().getDecorView(), label);
        assertTrue("no button " + label, b != null);
        b.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Button find(View v, String label) {
        if (v instanceof Button && label.equals(((Button) v).getText().toString())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Runs the main looper until the background work has shown its result. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 90000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
