/*
 * An ArrayList that tells the given adapter about each insert, removal and move it makes, and
 * loads further pages with an AsyncTask that calls the LoadMoreListener on a worker thread and
 * appends the result on the main thread. Loading start and end are published through
 * observableLoading, so observers such as LoadingAdapter see both. A null or empty page sets
 * hasMore to false, and clear cancels any running task and resets hasMore to the loadOnClear
 * value.
 */
package software.belratro.perpetuumlist.extras;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observer;

import software.belratro.androidlogger.Logger;
import software.belratro.perpetuumlist.LoadMoreListener;
import software.belratro.perpetuumlist.Loadable;

/**
 * Extended {@link java.util.ArrayList}.<br>
 * List, which implements methods for notifying adapter (you should not call <br>
 * <code>adapter.notify...()</code> methods).<br>
 * But {@link #removeAll(java.util.Collection)} <b>does NOT notify adapter</b>!
 *
 * Set {@link LoadMoreListener}. When loadMore() will be called, new task will be create, loading new
 * {@link Collection} and adding them to itself after completion.
 */
public class LoadableList<E> extends ArrayList<E> implements Loadable<E> {

    /**
     * Value that {@link #hasMore()} gets after {@link #clear()}.
     */
    private boolean loadOnClear = false;

    /**
     * May be null; then the list changes without telling anyone.
     */
    private RecyclerView.Adapter adapter;

    private LoadMoreListener<E> loadMoreListener;

    /**
     * Starts true; set false by a null or empty page, and by clear unless loadOnClear is set.
     */
    private boolean hasMore = true;

    /**
     * Non-null only while a load is in flight; loadMore uses it to allow one task at a time, and
     * onPostExecute and clear reset it.
     */
    private LoadTask loadTask;

    private boolean loading = false;

    /**
     * The field is written before notifyObservers, so observers calling isLoading see the new
     * value; setChanged is needed because Observable only notifies after it, and observers receive
     * null data on the calling thread.
     */
    private ObservableLoading observableLoading = new ObservableLoading() {
        @Override
        public void setLoading(boolean loading) {
            LoadableList.this.loading = loading;
            setChanged();
            notifyObservers();
        }
    };

    /**
     * You must call {@link #setLoadMoreListener(LoadMoreListener)} before use {@link #loadMore()}}.
     */
    public LoadableList(RecyclerView.Adapter adapter) {
        super();
        this.adapter = adapter;
    }

    public LoadableList(RecyclerView.Adapter adapter, LoadMoreListener<E> listener) {
        super();
        this.adapter = adapter;
        this.setLoadMoreListener(listener);
    }


    /**
     * The initial items are copied without any adapter notification.
     */
    public LoadableList(RecyclerView.Adapter adapter, Collection<? extends E> c) {
        super(c);
        this.adapter = adapter;
    }

    public LoadableList(RecyclerView.Adapter adapter, Collection<? extends E> c, LoadMoreListener<E> listener) {
        super(c);
        this.adapter = adapter;
        this.setLoadMoreListener(listener);
    }


    public void setLoadMoreListener(LoadMoreListener<E> loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setLoadOnClear(boolean loadOnClear) {
        this.loadOnClear = loadOnClear;
    }

    @Override
    public boolean add(E object) {
        // The old size is the new element's index: with 3 items the adapter is told about position
        // 3.
        int size = size();
        boolean result = super.add(object);
        if (adapter != null && result) {
            adapter.notifyItemInserted(size);
        }
        return result;
    }

    @Override
    public void add(int location, E object) {
        super.add(location, object);
        if (adapter != null) {
            adapter.notifyItemInserted(location);
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> collection) {
        // The range starts at the old size: with 10 items, adding 4 notifies positions 10 to 13.
        int size = size();
        boolean result = super.addAll(collection);
        if (adapter != null && result) {
            adapter.notifyItemRangeInserted(size, collection.size());
        }
        return result;
    }

    @Override
    public boolean addAll(int location, Collection<? extends E> collection) {
        boolean result = super.addAll(location, collection);
        if (adapter != null && result) {
            adapter.notifyItemRangeInserted(location, collection.size());
        }
        return result;
    }

    @Override
    public E remove(int location) {
        E result = super.remove(location);
        if (adapter != null) {
            adapter.notifyItemRemoved(location);
        }
        return result;
    }

    @Override
    public boolean remove(Object object) {
        // Only the first equal element is removed, and remove(int) sends the single notification.
        int location = indexOf(object);
        if (location >= 0) {
            remove(location);
            return true;
        }
        return false;
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
        if (adapter != null) {
            // Count is toIndex minus fromIndex: removing 2 to 5 notifies 3 rows from position 2.
            adapter.notifyItemRangeRemoved(fromIndex, toIndex - fromIndex);
        }
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        boolean result = super.removeAll(collection);
        Logger.warning("this method does not notifies adapter about removed items");
        return result;
    }

    @Override
    public void clear() {
        // While the task is cancelled and observers hear that loading ended, hasMore() reports
        // false, so nothing reacting to that notification starts a new load.
        hasMore = false;
        if (loadTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a late page is
            // never added to the cleared list.
            loadTask.cancel(true);
            loadTask = null;
        }
        setLoading(false);
        // Afterwards hasMore() is what setLoadOnClear gave, false by default.
        hasMore = loadOnClear;

        // The size is read before clearing so the removed range covers every old row; an empty
        // list notifies a range of 0.
        int size = size();
        super.clear();
        if (adapter != null) {
            adapter.notifyItemRangeRemoved(0, size);
        }
    }


    /**
     * Move an item to specific place in the list and update adapter.<br>
     * Client should not use {@link LoadingAdapter#notifyItemMoved(int, int)}.
     */
    public void moveItem(int fromPosition, int toPosition) {
        // The super methods skip this class's own notifications, so the adapter gets one move
        // instead of a removal and an insert.
        E item = super.remove(fromPosition);
        super.add(toPosition, item);
        if (adapter != null) {
            adapter.notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Notify the adapter that the item at the given position has changed.
     */
    public void itemChanged(int position) {
        // Positions outside 0 to size() - 1 are ignored silently.
        if (adapter != null && position >= 0 && position < size()) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Set flag, that shows, if it has more items to be loaded.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }


    @Override
    public boolean hasMore() {
        return hasMore;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    private void setLoading(boolean loading) {
        observableLoading.setLoading(loading);
    }

    @Override
    public void loadMore() {
        // A second call while a task runs only logs and returns.
        if (loadTask == null) {
            loadTask = new LoadTask();
            loadTask.execute();
        } else {
            Logger.debug("Already have a load more task");
        }
    }


    @Override
    public int getLoadedCount() {
        return size();
    }

    @Override
    public boolean addLoaded(Collection<E> newItems) {
        // A null or empty page marks the end of data without changing the list; a non-empty one
        // goes through addAll, which notifies the adapter.
        if (newItems != null && !newItems.isEmpty()) {
            return addAll(newItems);
        } else {
            hasMore = false;
            return false;
        }
    }

    @Override
    public void addLoadingObserver(Observer observer) {
        observableLoading.addObserver(observer);
    }

    @Override
    public void deleteLoadingObserver(Observer observer) {
        observableLoading.deleteObserver(observer);
    }

    @Override
    public void deleteLoadingObservers() {
        observableLoading.deleteObservers();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, doInBackground on a worker thread.
     */
    private class LoadTask extends AsyncTask<Void, Void, Collection<E>> {

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected Collection<E> doInBackground(Void... params) {
            if (isCancelled())
                return null;
            Collection<E> result = null;
            try {
                // Any exception from onLoadMore, including one from a missing listener, is logged
                // and leaves result null, which addLoaded treats as the end of data.
                result = loadMoreListener.onLoadMore();
            } catch (Exception exception) {
                Logger.error("Loading more finished with error!", exception);
            }
            // A clear during onLoadMore discards whatever it returned.
            if (isCancelled())
                return null;
            return result;
        }

        @Override
        protected void onCancelled(Collection<E> collection) {
            Logger.error("canceled");
        }

        @Override
        protected void onPostExecute(Collection<E> newItems) {
            // Items are added before loading is set false, so when LoadingAdapter removes its
            // progress row at getLoadedCount() that count already includes the new page.
            addLoaded(newItems);
            loadTask = null;
            setLoading(false);
        }
    }
}
