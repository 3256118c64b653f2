/*
 * Starts a load on the given Loadable when a linear list is scrolled close to its end, and when
 * scrolling stops asks a LoadingAdapter to drop its progress row if loading has already finished.
 * onScrolled does the threshold check on every scroll step; onScrollStateChanged only reacts to
 * the idle state.
 */
package software.belratro.perpetuumlist.extras;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import software.belratro.perpetuumlist.Loadable;
import software.belratro.perpetuumlist.LoadingAdapter;

/**
 * Loads {@link Loadable} when scrolled to the end.
 */
public class LoadOnScrollListener extends RecyclerView.OnScrollListener {

    protected Loadable loadable;

    /**
     * Number of rows from the end within which loading starts; the check below is inclusive.
     */
    protected int visibleItemThreshold = 5;

    public LoadOnScrollListener(Loadable loadable) {
        this.loadable = loadable;
    }

    /**
     * Set count of items to load additional items (from the end)
     */
    public void setVisibleItemThreshold(int visibleItemThreshold) {
        this.visibleItemThreshold = visibleItemThreshold;
    }

    /**
     * Set loadable, that implements {@link Loadable} interface
     */
    public void setLoadable(Loadable loadable) {
        this.loadable = loadable;
    }

    /**
     * findLastVisibleItemPosition is only available on LinearLayoutManager and its subclasses, so
     * a null or other manager makes onScrolled do nothing; subclasses may override this test.
     */
    protected boolean checkLayoutManager(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager == null || !(layoutManager instanceof LinearLayoutManager))
            return false;
        return true;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // A load is never started when there is nothing more or one is already running, so
        // repeated scroll events while loading add no tasks.
        if (loadable != null && loadable.hasMore() && !loadable.isLoading() && checkLayoutManager(layoutManager)) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int totalItemCount = linearLayoutManager.getItemCount();
            int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            // Example: 20 items, last visible position 15, threshold 5 gives 20 <= 20, so loading
            // starts; at position 14 it does not.
            if (totalItemCount <= (lastVisibleItem + visibleItemThreshold)) {
                loadable.loadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Only when scrolling stops is the adapter told to re-check, so the progress row is not
        // removed in the middle of a scroll.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null && adapter instanceof LoadingAdapter) {
                ((LoadingAdapter) adapter).validateLoading();
            }
        }
    }
}
