package software.belratro.perpetuumlist.extras;

import android.support.annotation.IntRange;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import software.belratro.perpetuumlist.Loadable;
import software.belratro.perpetuumlist.LoadingAdapter;

/**
 * Implementation of the {@link RecyclerView.OnScrollListener}
 * It's meant to check if the list has more items to show and call loadMore on the {@link Loadable} attached to this list
 */
public class LoadOnScrollListener extends RecyclerView.OnScrollListener {
    protected Loadable loadable;
    /**
     * The number of items after the last visible one below which loadMore is called
     */
    protected int visibleItemThreshold = 5;

    public LoadOnScrollListener(Loadable loadable) {
        this.loadable = loadable;
    }

    /**
     * Set list class that should be checked in {@link LoadOnScrollListener#onScrolled(RecyclerView, int, int)}
     * @param loadable any implementation of {@link Loadable}
     */
    public void setLoadable(Loadable loadable) {
        this.loadable = loadable;
    }

    /** Set the threshold of items to last visible one after which it tries to load more
     *  defaults to 5
     */
    public void setVisibleItemThreshold(@IntRange(from = 0) int visibleItemThreshold) {
        this.visibleItemThreshold = visibleItemThreshold;
    }

    /**
     * Override to check conditions required by LayoutManager to call
     * @param layoutManager attached to this scroll listener
     * @return true if the layoutManager can be used to check its itemsCount and latest visible position
     * Default implementation checks, if it is a {@link LinearLayoutManager}
     */
    protected boolean checkLayoutManager(RecyclerView.LayoutManager layoutManager) {
        // onScrolled casts to LinearLayoutManager, so an override accepting other managers must
        // also override onScrolled.
        return layoutManager != null && layoutManager instanceof LinearLayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Skipped while a load runs or nothing remains, so scroll events past the threshold do not
        // queue further loads.
        if (loadable != null && loadable.hasMore() && !loadable.isLoading() && checkLayoutManager(layoutManager)) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
            int totalItemCount = linearLayoutManager.getItemCount();
            int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
            // For example, 20 items, last visible at 15 and threshold 5 give 20 <= 20, so a load
            // starts. The count includes the loading row when shown.
            if (totalItemCount <= (lastVisibleItem + visibleItemThreshold)) {
                loadable.loadMore();
            }
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // When scrolling stops the loading row is checked again and hidden if loading has ended.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null && adapter instanceof LoadingAdapter) ((LoadingAdapter)adapter).validateLoading();
        }
    }
}
