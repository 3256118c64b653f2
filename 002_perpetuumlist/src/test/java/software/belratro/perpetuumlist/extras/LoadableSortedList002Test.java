package software.belratro.perpetuumlist.extras;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import static org.junit.Assert.assertEquals;

/**
 * The 001 part's tests, run here against this part's own LoadableSortedList, which stands first on
 * this module's class path; overridden where this earlier form differs.
 */
public class LoadableSortedList002Test extends LoadableSortedListTest {
    /** This part has no EndReachedListener. */
    @Test
    @Override
    public void pagesLandSortedUntilANullPageEndsLoading() throws Exception {
        Iterator<Collection<String>> results = Arrays.<Collection<String>>asList(
                Arrays.asList("c1", "a1", "b1"), Arrays.asList("b2", "d1"), null).iterator();
        pages.next = results::next;
        pages.gate.release(3);
        host.settleUntil(() -> {
            if (list.hasMore() && !list.isLoading()) list.loadMore();
            return !list.hasMore();
        });
        assertEquals(Arrays.asList("a1", "b2", "c1", "d1"), host.shown());
        assertEquals("[a1, b2, c1, d1]", list.toString());
        assertEquals(3, pages.calls.get());
    }
}
