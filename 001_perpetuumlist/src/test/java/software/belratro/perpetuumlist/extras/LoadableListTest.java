/*
 * Checks LoadableList together with LoadOnScrollListener and the harness's RowAdapter. It covers
 * paging while scrolling, the scroll threshold and layout manager, how null, empty and failed
 * pages end loading, that each list edit reaches the adapter, cancelling a load on clear, and a
 * stale progress row. setUp leaves every test with one page of 20 items shown from the top and a
 * scroll listener attached. Pages' gate holds each later load until the test releases it. The
 * protected helpers and expectation methods are there for subclasses to reuse or override.
 */
package software.belratro.perpetuumlist.extras;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import software.belratro.perpetuumlist.ListHost;
import software.belratro.perpetuumlist.Loadable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadableListTest {
    protected ListHost host;
    protected ListHost.Pages pages;
    protected LoadableList<String> list;

    @Before
    public void setUp() throws Exception {
        host = new ListHost();
        pages = new ListHost.Pages();
        // The list gets the adapter it notifies and the listener it loads from.
        list = new LoadableList<>(host.adapter, pages);
        // The adapter reads rows straight from the list, so the rows stay in step only if the list
        // notifies the adapter of every change.
        host.adapter.items = list::get;
        host.adapter.setLoadable(list);
        // One permit for the first page; later loads block until a test releases another.
        pages.gate.release();
        list.loadMore();
        // The first page loads on another thread, so one settle is not enough.
        host.settleUntil(() -> list.size() == 20);
        // In the 002 part, which runs these tests too, the first page lands above the progress
        // row, which keeps its place at the top of the view and so scrolls the list to its end.
        host.recyclerView.scrollToPosition(0);
        host.settle();
        // Added only after the first page landed, so no load starts during setup and calls is 1
        // when each test begins.
        host.recyclerView.addOnScrollListener(new LoadOnScrollListener(list));
    }

    @After
    public void releaseWaitingLoads() {
        // AsyncTask runs one task at a time: a load left waiting would hold up the next test's.
        pages.gate.release(100);
    }

    /** Loading ends before the page lands, so the progress row goes from right after the old items. */
    protected List<String> loadingChangesOfTheSecondPage() {
        return Arrays.asList("true at 20", "false at 20");
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageWhileAProgressRowShows() throws Exception {
        List<String> loadingChanges = new ArrayList<>();
        // Records isLoading and size at every loading change, to check whether loading ends before
        // or after the page is added.
        list.addLoadingObserver((observable, data) -> loadingChanges.add(list.isLoading() + " at " + list.size()));
        assertEquals("Item 1", host.shown().get(0));
        // 20 rows of 50 pixels make 1000 pixels, so this reaches the end, within the threshold.
        // The listener starts the second load, which blocks on the gate.
        host.scroll(1000);
        assertTrue(list.isLoading());
        // Neither a further scroll nor a second loadMore() may start another load while one runs.
        // The count stays at 20 items plus the progress row.
        host.scroll(100);
        list.loadMore();
        assertEquals(21, host.adapter.getItemCount());
        assertEquals("ProgressBar", host.shown().get(host.shown().size() - 1));
        assertNotSame(getMainLooper().getThread(), pages.thread);

        pages.gate.release();
        host.settleUntil(() -> !list.isLoading());
        assertEquals(loadingChangesOfTheSecondPage(), loadingChanges);
        assertEquals(2, pages.calls.get());
        assertEquals(40, host.adapter.getItemCount());
        // With 40 items and ten rows on screen, the end shows indices 30 to 39, with no progress
        // row left.
        host.scroll(10000);
        assertEquals(list.subList(30, 40), host.shown());
    }

    @Test
    public void scrollLoadsOnlyWithinTheThresholdAndWithALinearLayoutManager() throws Exception {
        host.scroll(250);
        // The last visible row is 14: 20 items > 14 + 5.
        assertEquals(1, pages.calls.get());
        // With a StaggeredGridLayoutManager even a scroll to the end must start no load.
        host.recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        host.settle();
        host.scroll(1000);
        assertEquals(1, pages.calls.get());
        host.recyclerView.setLayoutManager(new LinearLayoutManager(host.recyclerView.getContext()));
        host.settle();
        // A new LinearLayoutManager lays out from the top again, so 300 pixels puts rows 6 to 15
        // on screen.
        host.scroll(300);
        // The last visible row is 15: 20 <= 15 + 5. The load runs on another thread.
        host.settleUntil(() -> pages.calls.get() == 2);
    }

    @Test
    public void aNullEmptyOrFailedPageEndsLoading() throws Exception {
        List<Loadable> ended = new ArrayList<>();
        list.setEndReachedListener(ended::add);
        endWithANullAnEmptyAndAFailedPage();
        // A failed page is not the end of the list.
        assertEquals(Arrays.asList(list, list), ended);
    }

    /** Each of those pages ends loading, and scrolling afterwards loads nothing. */
    protected void endWithANullAnEmptyAndAFailedPage() throws Exception {
        // A null page, an empty page and a page that throws, each given to one load in turn.
        List<Callable<Collection<String>>> lastPages = Arrays.asList(() -> null, Collections::emptyList, () -> {
            throw new IOException("offline");
        });
        for (Callable<Collection<String>> lastPage : lastPages) {
            // Each earlier load cleared hasMore, so it is set again, or loadMore() would not load.
            list.setHasMore(true);
            pages.next = lastPage;
            pages.gate.release();
            list.loadMore();
            host.settleUntil(() -> !list.isLoading());
            assertFalse(list.hasMore());
        }
        // With hasMore false, scrolling to the end starts no load. calls stays at 4, the first
        // page plus these three, and the list keeps its 20 items.
        host.scroll(1000);
        assertEquals(4, pages.calls.get());
        assertEquals(20, list.size());
    }

    @Test
    public void editsKeepTheShownRowsInStep() {
        // Each edit below must reach the adapter. assertShown lays out and compares the rows with
        // the list.
        list.clear();
        list.addAll(Arrays.asList("b", "e"));
        assertShown();
        list.add(0, "a");
        list.addAll(2, Arrays.asList("c", "d"));
        list.add("f");
        assertShown();
        list.remove(0);
        list.remove("c");
        // Clearing a subList view must notify too: [b, d, e, f] loses d and e, leaving [b, f].
        list.subList(1, 3).clear();
        assertShown();
        // Moving row 0 to 1 turns [b, f] into [f, b].
        list.moveItem(0, 1);
        assertShown();
        // set() is followed by itemChanged(1), which tells the adapter that row changed, giving
        // [f, x].
        list.set(1, "x");
        list.itemChanged(1);
        assertShown();
        assertEquals(Arrays.asList("f", "x"), list);

        // removeAll sends no adapter notification. The list loses x, but the rows still show [f,
        // x], and the list logs a warning about it.
        list.removeAll(Collections.singletonList("x"));
        host.settle();
        assertEquals(Arrays.asList("f", "x"), host.shown());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("does not notif")));
        // A full refresh brings the rows back in step before clear() is checked.
        host.adapter.notifyDataSetChanged();
        list.clear();
        assertShown();
    }

    @Test
    public void clearWhileLoadingCancelsTheLoadAndStopsLoadingUnlessLoadOnClear() throws Exception {
        // Two scrolls reach the end and start the second load, which blocks on the gate while the
        // progress row shows.
        host.scroll(1000);
        host.scroll(100);
        assertTrue(host.shown().contains("ProgressBar"));
        // Once begun, the cancelled load still returns its page.
        host.settleUntil(() -> pages.calls.get() == 2);
        // clear() during the load must leave no rows and hasMore false, and the page released next
        // must not be added.
        list.clear();
        pages.gate.release();
        host.settle();
        assertEquals(Collections.emptyList(), host.shown());
        assertFalse(list.hasMore());

        // Refilling the list and scrolling to its end starts no load while hasMore is false.
        list.addAll(ListHost.Pages.page(1));
        host.scroll(1000);
        assertEquals(2, pages.calls.get());
        list.setHasMore(true);
        pages.next = () -> Collections.singletonList("Item 0");
        pages.gate.release();
        // Scrolling back up by 100 still brings a scroll event. It leaves rows 8 to 17 shown and
        // 20 <= 17 + 5, so a load starts and Item 0 is added after the 20 items.
        host.scroll(-100);
        host.settleUntil(() -> list.size() == 21);
        assertEquals("Item 0", list.get(20));

        // With loadOnClear set, clear() leaves hasMore true instead.
        list.setLoadOnClear(true);
        list.clear();
        assertTrue(list.hasMore());
    }

    @Test
    public void theAdapterFollowsOnlyItsLastLoadable() {
        AtomicInteger heard = new AtomicInteger();
        // Counts every update() the adapter receives as an Observer of a Loadable.
        ListHost.RowAdapter adapter = new ListHost.RowAdapter() {
            @Override
            public void update(Observable observable, Object data) {
                heard.incrementAndGet();
                super.update(observable, data);
            }
        };
        // With no Loadable set, the adapter has no rows.
        assertEquals(0, adapter.getItemCount());
        adapter.setLoadable(list);
        // Setting a second Loadable must detach the adapter from the first, so loadMore() on list
        // reaches update() no more.
        adapter.setLoadable(new LoadableList<String>(adapter));
        list.loadMore();
        assertEquals(0, heard.get());
    }

    @Test
    public void aProgressRowLeftAfterLoadingEndedGoesWhenScrollingSettles() {
        list.loadMore();
        list.clear();
        list.addAll(ListHost.Pages.page(1));
        // The row's insertion was queued while loading and runs after clear() ended the load.
        host.settle();
        host.scroll(1000);
        assertEquals("ProgressBar", host.shown().get(host.shown().size() - 1));
        // A smooth scroll ends with the scroll state going idle, which is when the stale progress
        // row must go. idleFor runs its delayed frames.
        host.recyclerView.smoothScrollBy(0, -100);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.settle();
        assertEquals(20, host.adapter.getItemCount());
        assertFalse(host.shown().contains("ProgressBar"));
    }

    /**
     * Lays out, then compares the rows shown with the list. This holds only while the list fits on
     * screen, ten rows at most.
     */
    private void assertShown() {
        host.settle();
        assertEquals(list, host.shown());
    }
}
