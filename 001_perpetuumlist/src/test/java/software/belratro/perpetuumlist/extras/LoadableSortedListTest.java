/*
 * Checks LoadableSortedList with the harness. Pages go into a SortedList whose callback notifies
 * the adapter, land in order with same-key items replaced, and stop on a null page. clear() during
 * a load cancels it. Unlike the LoadableList tests, setUp loads nothing, so each test begins with
 * an empty list and no rows.
 */
package software.belratro.perpetuumlist.extras;

import android.support.v7.util.SortedList;
import android.support.v7.widget.util.SortedListAdapterCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import software.belratro.perpetuumlist.ListHost;
import software.belratro.perpetuumlist.Loadable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadableSortedListTest {
    protected ListHost host;
    protected ListHost.Pages pages;
    protected LoadableSortedList<String> list;

    @Before
    public void setUp() {
        host = new ListHost();
        pages = new ListHost.Pages();
        // Rows are sorted and told apart by their first letter.
        SortedList.Callback<String> callback = new SortedListAdapterCallback<String>(host.adapter) {
            @Override
            public int compare(String a, String b) {
                // Only first letters count, so b1 and b2 compare equal. With areItemsTheSame they
                // are one item, and b2 replaces b1.
                return a.charAt(0) - b.charAt(0);
            }

            @Override
            public boolean areContentsTheSame(String a, String b) {
                return a.equals(b);
            }

            @Override
            public boolean areItemsTheSame(String a, String b) {
                return a.charAt(0) == b.charAt(0);
            }
        };
        // Takes the item class, as SortedList does, plus the callback and the listener it loads
        // from.
        list = new LoadableSortedList<>(String.class, callback, pages);
        host.adapter.items = list::get;
        host.adapter.setLoadable(list);
        // With at most four 50-pixel rows the view never scrolls, so the tests start loads by
        // hand.
        host.recyclerView.addOnScrollListener(new LoadOnScrollListener(list));
    }

    @After
    public void releaseWaitingLoads() {
        pages.gate.release(100);
    }

    @Test
    public void pagesLandSortedUntilANullPageEndsLoading() throws Exception {
        List<Loadable> ended = new ArrayList<>();
        list.setEndReachedListener(ended::add);
        loadUntilANullPage();
        // A failed page ends loading too, but is not the end of the list.
        pages.next = () -> {
            throw new IOException("offline");
        };
        pages.gate.release();
        list.loadMore();
        host.settleUntil(() -> !list.isLoading());
        // Only the null page reported the end; the failed page added no entry.
        assertEquals(Collections.singletonList(list), ended);
    }

    /** Two pages land in order, the second replacing b1, then a null page ends loading. */
    protected void loadUntilANullPage() throws Exception {
        Iterator<Collection<String>> results = Arrays.<Collection<String>>asList(
                Arrays.asList("c1", "a1", "b1"), Arrays.asList("b2", "d1"), null).iterator();
        // Each load takes the next result in turn: three items, then two, then null.
        pages.next = results::next;
        // Three permits, one for each of the three loads.
        pages.gate.release(3);
        // Too few rows to scroll: asks for more, as a "more" button would, while there is more.
        host.settleUntil(() -> {
            if (list.hasMore() && !list.isLoading()) list.loadMore();
            return !list.hasMore();
        });
        // c1, a1 and b1 sort to a1, b1, c1. Then b2 replaces b1 and d1 lands last.
        assertEquals(Arrays.asList("a1", "b2", "c1", "d1"), host.shown());
        assertEquals("[a1, b2, c1, d1]", list.toString());
        assertEquals(3, pages.calls.get());
    }

    @Test
    public void clearWhileLoadingCancelsTheLoadAndKeepsLoadOnClear() throws Exception {
        list.setLoadOnClear(true);
        pages.next = () -> Collections.singletonList("x1");
        list.loadMore();
        // Waits until the load has begun and is blocked on the gate, with only the progress row
        // shown.
        host.settleUntil(() -> pages.calls.get() == 1);
        assertEquals(Collections.singletonList("ProgressBar"), host.shown());
        pages.next = () -> Collections.singletonList("a1");
        // The blocked load had already taken x1 as its result; clear() cancels it while leaving
        // hasMore true.
        list.clear();
        assertTrue(list.hasMore());

        // One permit lets the cancelled load return x1, the other lets the new load return a1;
        // only a1 may land.
        pages.gate.release(2);
        list.loadMore();
        host.settleUntil(() -> list.size() == 1);
        assertEquals("[a1]", list.toString());
    }
}
