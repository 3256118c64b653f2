package software.belratro.perpetuumlist;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Observable;
import java.util.Observer;

import software.belratro.androidlogger.Logger;

/**
 * LoadingAdapter is a base adapter class, that can show loading item at the end of the list.
 * Loading item indicates, that list is able to add more items to the list.
 * It adds special viewHolder with progress bar (you'll need to inflate it in {@link LoadingAdapter#onCreateProgressViewHolder(ViewGroup)})
 * You'll need to implement 3 methods to use this adapter:
 *  - {@link LoadingAdapter#onCreateProgressViewHolder(ViewGroup)} to create viewHolder for your loading progress bar
 *  - {@link LoadingAdapter#onCreateRegularViewHolder(ViewGroup, int)} to inflate view for your viewHolder by viewType
 *  - {@link LoadingAdapter#getRegularItemViewType(int)} optional method to override viewType for different kind of views
 */
public abstract class LoadingAdapter extends RecyclerView.Adapter implements Observer {
    /**
     * Reserved view type for the progress row; a regular row returning it would be built by
     * onCreateProgressViewHolder.
     */
    protected static final int LOADING_TYPE = 100;
    private Loadable loadable;
    private boolean previousLoadingState;
    private boolean showLoading = false;

    public LoadingAdapter() {}

    public LoadingAdapter(Loadable loadable) {
        setLoadable(loadable);
    }

    /**
     * The loadable must not be null: the observer is added and the state read without a null
     * check.
     */
    public void setLoadable(Loadable loadable) {
        if (this.loadable != null) {
            this.loadable.deleteLoadingObserver(this);
        }
        this.loadable = loadable;
        this.loadable.addLoadingObserver(this);
        // Seeds the last known state, so update reacts only to a change and not to the state at
        // attach time.
        this.previousLoadingState = loadable.isLoading();
    }

    @Override
    public void update(Observable o, Object arg) {
        if (loadable.isLoading()) {
            // Only a change from not loading to loading inserts the row, so repeated notifications
            // while loading do not insert it twice.
            if (loadable.isLoading() != previousLoadingState) {
                // Posted to the main looper so the flag and the insert notice change together on
                // the UI thread, ahead of other queued messages.
                new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        showLoading = true;
                        // The loading row sits right after the loaded items, so its position
                        // equals the loaded count.
                        notifyItemInserted(loadable.getLoadedCount());
                    }
                });
            }
        } else {
            validateLoading();
        }
        previousLoadingState = loadable.isLoading();
    }

    /**
     * use this method to hide LoadingItem (when it's not visible in view bounds).
     * RecyclerView renders the item as empty item for the time being, then renders as loading item as soon as it appears.
     * Call this method on scroll {@link RecyclerView.OnScrollListener} for it to properly appear/disappear
     */
    public void validateLoading() {
        if (showLoading && !loadable.isLoading()) {
            showLoading = false;
            notifyItemRemoved(loadable.getLoadedCount());
        }
    }

    @CallSuper
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == LOADING_TYPE) {
            return onCreateProgressViewHolder(parent);
        } else {
            return onCreateRegularViewHolder(parent, viewType);
        }
    }


    /**
     * Method to inflate and create loading viewHolder
     * @param parent see {@link RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)}
     */
    protected abstract RecyclerView.ViewHolder onCreateProgressViewHolder(ViewGroup parent);

    /**
     * Method to inflate and create regular viewHolder to the {@link RecyclerView}
     * @param parent see {@link RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)}
     * @param viewType see {@link RecyclerView.Adapter#onCreateViewHolder(ViewGroup, int)}
     */
    protected abstract RecyclerView.ViewHolder onCreateRegularViewHolder(ViewGroup parent, int viewType);

    @Override
    public final int getItemViewType(int position) {
        // Any position at or past the loaded count is the loading row; while it is shown there is
        // exactly one such position.
        if (loadable.getLoadedCount() <= position) {
            return LOADING_TYPE;
        } else {
            int itemViewType = getRegularItemViewType(position);
            if (itemViewType == LOADING_TYPE) {
                Logger.warning("getRegularItemViewType() should not return itemViewType equal " + LOADING_TYPE + ". It's used to identify ProgressViewHolder");
            }
            return itemViewType;
        }
    }

    /**
     * This method returns itemViewType for {@link RecyclerView.Adapter#getItemViewType(int)}.
     * Override it to add different kinds of rows to your list
     * @param position position of requested row
     * @return anything but {@link #LOADING_TYPE}
     */
    protected int getRegularItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        // With no loadable set the list is empty; getItemViewType has no such check.
        if (loadable == null) return 0;
        int count = loadable.getLoadedCount();
        // For example, 20 loaded items while the row is shown give 21 rows, and the loading row is
        // at position 20.
        count += showLoading ? 1 : 0;
        return count;
    }
}
