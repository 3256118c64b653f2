/*
 * Runs up to 61 steps. Each step after the first scrolls 200 pixels, then lets 100 ms of
 * main-looper time pass and prints the rows. The loop stops once a toast has shown and the list
 * cannot scroll further down. Between steps the test thread sleeps, so loads on another thread
 * have time to finish.
 */
package software.belratro.perpetuumlist.example;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts ExampleActivity under Robolectric and scrolls it down as a user would, printing what the
 * list shows after each scroll. Named so that the test run leaves it out; README starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void scrollToTheEnd() throws InterruptedException {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Step 0 only prints the first layout.
        for (int scroll = 0; scroll <= 60; scroll++) {
            if (scroll > 0) activity.recyclerView.scrollBy(0, 200);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            System.out.println("Scroll " + scroll + ": " + String.join(" | ", shown(activity)));
            String toast = ShadowToast.getTextOfLatestToast();
            // canScrollVertically(1) is false at the bottom. A toast alone is not enough, since
            // rows may still lie below.
            if (toast != null && !activity.recyclerView.canScrollVertically(1)) {
                System.out.println("End reached: " + toast);
                return;
            }
            // Pages load off the main thread: time passes for them as for a user between scrolls.
            Thread.sleep(100);
        }
    }

    private static List<String> shown(ExampleActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            View row = activity.recyclerView.getChildAt(i);
            // Any row that is not a TextView, the ProgressBar here, prints as (loading...).
            rows.add(row instanceof TextView ? ((TextView) row).getText().toString() : "(loading...)");
        }
        return rows;
    }
}
