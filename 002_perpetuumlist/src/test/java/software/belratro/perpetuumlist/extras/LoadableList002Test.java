/*
 * Inherits every LoadableListTest test and its setUp, so they run against the classes this module
 * compiles. Two expectations are overridden, and one test is added for an adapter that builds its
 * progress row in getProgressViewHolder.
 */
package software.belratro.perpetuumlist.extras;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import software.belratro.perpetuumlist.ListHost;

import static org.junit.Assert.assertEquals;

/**
 * The 001 part's tests, run here against this part's own LoadingAdapter, LoadableList and
 * LoadOnScrollListener, which stand first on this module's class path; overridden where this
 * earlier form differs.
 */
public class LoadableList002Test extends LoadableListTest {
    /** The page lands before loading ends, so the progress row goes from after the new items. */
    @Override
    protected List<String> loadingChangesOfTheSecondPage() {
        // Each entry is isLoading and size. Loading starts at 20 items and ends with the 20 new
        // ones already in, at 40.
        return Arrays.asList("true at 20", "false at 40");
    }

    /** This part has no EndReachedListener. */
    @Test
    @Override
    public void aNullEmptyOrFailedPageEndsLoading() throws Exception {
        // Keeps the checks on null, empty and failed pages, without registering a listener.
        endWithANullAnEmptyAndAFailedPage();
    }

    @Test
    public void anAdapterOverridingOnlyTheDeprecatedHolderMethodShowsTheProgressRow() {
        // A fresh harness whose onCreateProgressViewHolder returns null, so a ProgressBar can only
        // come from getProgressViewHolder.
        ListHost old = new ListHost(new ListHost.RowAdapter() {
            @Override
            protected RecyclerView.ViewHolder getProgressViewHolder(ViewGroup parent) {
                // RowAdapter's method, which makes the ProgressBar, called past the null override
                // below.
                return super.onCreateProgressViewHolder(parent);
            }

            @Override
            protected RecyclerView.ViewHolder onCreateProgressViewHolder(ViewGroup parent) {
                return null;
            }
        });
        // Starts with one item. The load blocks on the shared gate, so the progress row stays
        // after "other".
        LoadableList<String> other = new LoadableList<>(old.adapter, Collections.singletonList("other"), pages);
        old.adapter.items = other::get;
        old.adapter.setLoadable(other);
        other.loadMore();
        old.settle();
        assertEquals(Arrays.asList("other", "ProgressBar"), old.shown());
    }
}
