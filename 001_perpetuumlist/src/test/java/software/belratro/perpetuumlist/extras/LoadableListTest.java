package software.belratro.perpetuumlist.extras;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import software.belratro.perpetuumlist.ListHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoadableListTest {
    private ListHost host;
    private ListHost.Pages pages;
    private LoadableList<String> list;

    @Before
    public void setUp() throws Exception {
        host = new ListHost();
        pages = new ListHost.Pages();
        list = new LoadableList<>(host.adapter, pages);
        host.adapter.items = list::get;
        host.adapter.setLoadable(list);
        host.recyclerView.addOnScrollListener(new LoadOnScrollListener(list));
        pages.gate.release();
        list.loadMore();
        host.settleUntil(() -> list.size() == 20);
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageWhileAProgressRowShows() throws Exception {
        assertEquals("Item 1", host.shown().get(0));
        host.scroll(1000);
        assertTrue(list.isLoading());
        host.scroll(100);
        list.loadMore();
        assertEquals(21, host.adapter.getItemCount());
        assertEquals("progress", host.shown().get(host.shown().size() - 1));
        assertNotSame(Looper.getMainLooper().getThread(), pages.thread);

        pages.gate.release();
        host.settleUntil(() -> !list.isLoading());
        assertEquals(2, pages.calls.get());
        assertEquals(40, host.adapter.getItemCount());
        assertEquals(Arrays.asList("Item 11", "Item 12"), host.shown().subList(0, 2));
        assertFalse(host.shown().contains("progress"));
    }
}
