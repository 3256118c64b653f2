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
 * Appends one progress row after the loaded items while the Loadable is loading. It observes the
 * Loadable's loading state and updates that row when the state changes.
 */
public abstract class LoadingAdapter extends RecyclerView.Adapter implements Observer {

    /**
     * Reserved view type for the progress row. Regular types must differ from it, or
     * getItemViewType cannot tell the two apart.
     */
    protected static final int LOADING_TYPE = 100;

    private Loadable loadable;

    private boolean showLoading = false;

    /**
     * Loading state seen at the last update. Only a change from false to true inserts the progress
     * row.
     */
    private boolean previousLoadingState;

    /**
     * You must call {@link #setLoadable(Loadable)} method after creation if you use empty constructor
     */
    public LoadingAdapter() {}


    public LoadingAdapter(Loadable loadable) {
        setLoadable(loadable);
    }

    /**
     * Set object, that implements {@link Loadable}.<br>
     * Don't pass `null`!
     */
    public void setLoadable(Loadable loadable) {
        // Unregisters from the previous Loadable so that its loading changes no longer reach this
        // adapter.
        if (this.loadable != null)
            this.loadable.deleteLoadingObserver(this);
        this.loadable = loadable;
        this.loadable.addLoadingObserver(this);
        // Seeds the change tracking. A Loadable that is already loading does not insert a row on
        // its next update.
        previousLoadingState = loadable.isLoading();
    }

    @Override
    public void update(Observable observable, Object data) {
        if (loadable.isLoading()) {
            if (loadable.isLoading() != previousLoadingState) {
                // update() runs on whichever thread changed the loading state. The insertion is
                // posted to the main looper, ahead of other queued messages. showLoading is set
                // inside the post, so getItemCount counts the row only when it is notified.
                new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        showLoading = true;
                        // The progress row sits right after the last regular item. For example,
                        // with 20 loaded items it is inserted at position 20.
                        notifyItemInserted(loadable.getLoadedCount());
                    }
                });
            }
        } else {
            validateLoading();
        }
        // Recorded after both branches, so the next update compares against this state.
        previousLoadingState = loadable.isLoading();
    }

    /**
     * Removes the progress row once loading has stopped, and does nothing if no row is shown.
     * LoadOnScrollListener also calls this when scrolling settles.
     */
    public void validateLoading() {
        if (showLoading && !loadable.isLoading()) {
            showLoading = false;
            notifyItemRemoved(loadable.getLoadedCount());
        }
    }

    @CallSuper
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentView, int itemType) {
        // Tries getProgressViewHolder first and falls back to onCreateProgressViewHolder when it
        // returns null.
        if (itemType == LOADING_TYPE) {
            RecyclerView.ViewHolder viewHolder = getProgressViewHolder(parentView);
            if (viewHolder == null)
                viewHolder = onCreateProgressViewHolder(parentView);
            return viewHolder;
        } else {
            return onCreateRegularViewHolder(parentView, itemType);
        }
    }

    @Deprecated
    protected RecyclerView.ViewHolder getProgressViewHolder(ViewGroup parentView) {
        return onCreateProgressViewHolder(parentView);
    }

    /**
     * Called when RecyclerView needs a new progress {@link RecyclerView.ViewHolder} to represent
     * the loading item.
     * <p>
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of this particular type.
     * <p>
     * You can either create a new View manually or inflate it from an XML layout file.
     * <p>
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(RecyclerView.ViewHolder, int, List)}. Since it will be re-used to display different
     * items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link View#findViewById(int)} calls.
     *
     * @param parentView The ViewGroup into which the new View will be added after it is bound to
     *                   an adapter position.
     * @return A new progress ViewHolder that holds a View of the given view type.
     */
    protected RecyclerView.ViewHolder onCreateProgressViewHolder(ViewGroup parentView) {
        return null;
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent
     * an item.
     * <p>
     * This new ViewHolder must be constructed with a new View that can represent the items
     * of this particular type.
     * <p>
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(RecyclerView.ViewHolder, int, List)}. Since it will be re-used to display different
     * items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link View#findViewById(int)} calls.
     *
     * @param parentView The ViewGroup into which the new View will be added after it is bound to
     *                   an adapter position.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    protected abstract RecyclerView.ViewHolder onCreateRegularViewHolder(ViewGroup parentView, int itemType);


    @Override
    public final int getItemViewType(int position) {
        // Every position at or past the loaded count is the progress row. Such positions exist
        // only while showLoading adds the extra item.
        if (loadable.getLoadedCount() <= position) {
            return LOADING_TYPE;
        } else {
            int itemType = getRegularItemViewType(position);
            // A collision is only logged. The type is still returned, so that item gets a progress
            // holder.
            if (itemType == LOADING_TYPE)
                Logger.warning("getRegularItemViewType() should not return itemViewType equal " + LOADING_TYPE + ". It's used for identify ProgressViewHolder");
            return itemType;
        }
    }

    /**
     * Return the view type of the item at <code>position</code> for the purposes of view recycling.
     *
     * <p>The default implementation of this method returns 0, making the assumption of
     * a single view type for the adapter. Unlike ListView adapters, types need not
     * be contiguous. Consider using id resources to uniquely identify item view types.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>.
     */
    protected int getRegularItemViewType(int position) {
        return 0;
    }


    @Override
    public int getItemCount() {
        // Before setLoadable is called, the adapter reports no items.
        if (loadable == null)
            return 0;

        int itemsCount = loadable.getLoadedCount();

        // Number of regular items +1 progress item
        if (showLoading)
            return itemsCount + 1;
        else
            return itemsCount;
    }


}
