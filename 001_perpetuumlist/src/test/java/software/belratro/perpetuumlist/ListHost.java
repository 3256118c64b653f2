/*
 * Builds a Robolectric harness: a RecyclerView in a started Activity, with a LinearLayoutManager
 * and a RowAdapter whose rows are 50 pixels tall. Tests change the list and then call settle() to
 * run the main looper and lay the view out at 320 by 500. They call settleUntil() to poll while a
 * load runs on another thread, scroll() to move the view, and shown() to read back the rows. Pages
 * acts as the LoadMoreListener. Each onLoadMore() call blocks on a semaphore that the test
 * releases, so the test decides when a page lands and can count the calls and see the loading
 * thread.
 */
package software.belratro.perpetuumlist;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntFunction;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * What an app supplies: an Activity with a RecyclerView and a LinearLayoutManager, and a
 * LoadingAdapter subclass whose rows are TextViews showing their item and whose progress row is
 * a ProgressBar.
 */
public class ListHost {
    /**
     * View type of every regular row. onCreateRegularViewHolder makes a TextView for it and a bare
     * View for any other type.
     */
    public static final int ROW_TYPE = 1;

    public final RowAdapter adapter;
    public final RecyclerView recyclerView;

    public ListHost() {
        this(new RowAdapter());
    }

    public ListHost(RowAdapter adapter) {
        this.adapter = adapter;
        // setup() takes the Activity through create, start and resume, so setContentView below
        // works on a live window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        // Without item animations, the rows shown are those of the last layout.
        recyclerView.setItemAnimator(null);
        activity.setContentView(recyclerView);
        // Lays out the still empty list once, so the first shown() already reflects the adapter.
        settle();
    }

    /** Runs what is queued on the main thread, including layout. */
    public void settle() {
        // idle() runs only tasks that are due now. Delayed ones, such as smooth scroll frames,
        // need idleFor().
        shadowOf(getMainLooper()).idle();
        // A 500-pixel view holds ten rows of 50 pixels; the tests' scroll distances are based on
        // that. Measure and layout are called directly so the children match the adapter after
        // every settle.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 320, 500);
    }

    /** Settles until the condition holds, as the main thread would while a load runs elsewhere. */
    public void settleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls with 10 ms sleeps, so a condition that never holds fails after five
        // seconds or more.
        for (int i = 0; i < 500; i++) {
            settle();
            if (condition.getAsBoolean()) return;
            // The sleep gives the loading thread time to run. Anything it posts to the main thread
            // runs on the next pass.
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Scrolls as a user would, then lets the scroll settle. */
    public void scroll(int dy) {
        // scrollBy fires the scroll listeners, such as a LoadOnScrollListener; settle() then runs
        // what they queued.
        recyclerView.scrollBy(0, dy);
        settle();
    }

    /** What the rows the RecyclerView shows hold, in order: a text row's text, else its view's class. */
    public List<String> shown() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            // Rows that are not text, like the progress row, show as their simple class name, so
            // tests can assert on "ProgressBar".
            rows.add(child instanceof TextView ? ((TextView) child).getText().toString() : child.getClass().getSimpleName());
        }
        return rows;
    }

    /**
     * An app's LoadMoreListener: each call takes what next gives, numbered pages of 20 by default,
     * and returns it once the test opens the gate.
     */
    public static class Pages implements LoadMoreListener<String> {
        /**
         * Starts with no permits: every onLoadMore() blocks until the test calls release(), one
         * permit per load.
         */
        public final Semaphore gate = new Semaphore(0);
        /**
         * Incremented before blocking, so a test can see that a load has begun while its page is
         * still held.
         */
        public final AtomicInteger calls = new AtomicInteger();
        public volatile Thread thread;
        /**
         * The default reads calls when the Callable runs, after the gate opens. The first call
         * gives page 1 (Item 1 to Item 20) and the second gives page 2 (Item 21 to Item 40).
         */
        public volatile Callable<Collection<String>> next = () -> page(calls.get());

        public static List<String> page(int number) {
            List<String> page = new ArrayList<>();
            // For page 2 the first number is (2 - 1) * 20 + 1 = 21 and the last is 40.
            for (int i = 1; i <= 20; i++) page.add("Item " + ((number - 1) * 20 + i));
            return page;
        }

        @Override
        public Collection<String> onLoadMore() {
            calls.incrementAndGet();
            thread = Thread.currentThread();
            // next is read before blocking, so a Callable the test sets after this load began is
            // left for the following load.
            Callable<Collection<String>> result = next;
            // Uninterruptible, so a cancelled load keeps waiting for a permit; the tests' After
            // methods release enough permits that none stay blocked.
            gate.acquireUninterruptibly();
            try {
                return result.call();
            } catch (Exception e) {
                // Checked exceptions, such as the IOException a test page throws, leave as
                // RuntimeException, since onLoadMore declares none.
                throw new RuntimeException(e);
            }
        }
    }

    public static class RowAdapter extends LoadingAdapter {
        /**
         * Maps an adapter position to the row's content. Tests point it at their list's get, and
         * it must be set before any text row binds.
         */
        public IntFunction<Object> items;

        @Override
        protected RecyclerView.ViewHolder onCreateProgressViewHolder(ViewGroup parent) {
            return holder(new ProgressBar(parent.getContext()));
        }

        @Override
        protected RecyclerView.ViewHolder onCreateRegularViewHolder(ViewGroup parent, int viewType) {
            return holder(viewType == ROW_TYPE ? new TextView(parent.getContext()) : new View(parent.getContext()));
        }

        @Override
        protected int getRegularItemViewType(int position) {
            return ROW_TYPE;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only TextView rows read from items, so a ProgressBar row, if it gets here, is never
            // looked up in the list.
            if (holder.itemView instanceof TextView) {
                ((TextView) holder.itemView).setText(String.valueOf(items.apply(position)));
            }
        }

        private static RecyclerView.ViewHolder holder(View view) {
            // Fixed 50-pixel rows give the ten-rows-per-screen arithmetic the tests rely on.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) {};
        }
    }
}
