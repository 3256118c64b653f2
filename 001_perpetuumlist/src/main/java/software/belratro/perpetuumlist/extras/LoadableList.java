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
 * Extension of {@link ArrayList} implemented to check, load more and notify RecyclerView's Adapter about changes in the list
 * */
public class LoadableList<E> extends ArrayList<E> implements Loadable<E> {
    protected LoadMoreListener<E> loadMoreListener;
    protected EndReachedListener endReachedListener;
    protected RecyclerView.Adapter adapter;

    /**
     * Starts true so the first scroll can load; set false by a null or empty result, by a failed
     * load, and by clear unless loadOnClear is set.
     */
    protected boolean hasMore = true;
    protected boolean loading = false;
    /**
     * The flag is written before observers are notified, so observers calling isLoading() see the
     * new value.
     */
    protected final ObservableLoading observableLoading = new ObservableLoading() {
        @Override
        public void setLoading(boolean loading) {
            LoadableList.this.loading = loading;
            setChanged();
            notifyObservers();
        }
    };
    /**
     * Non-null only while a task is pending; loadMore relies on this to run at most one task at a
     * time.
     */
    protected LoadTask loadTask;
    protected boolean loadOnClear = false;

    /**
     * Create a list that can trigger notifications in attached adapter
     * @param adapter that is notified about the changes in the list
     */
    public LoadableList(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    public LoadableList(RecyclerView.Adapter adapter, LoadMoreListener<E> loadMoreListener) {
        this.adapter = adapter;
        setLoadMoreListener(loadMoreListener);
    }

    public LoadableList(RecyclerView.Adapter adapter, Collection<? extends E> c) {
        super(c);
        this.adapter = adapter;
    }

    public LoadableList(RecyclerView.Adapter adapter, Collection<? extends E> c, LoadMoreListener<E> loadMoreListener) {
        this(adapter, c);
        setLoadMoreListener(loadMoreListener);
    }

    /**
     * Set listener to load more items from
     */
    public void setLoadMoreListener(LoadMoreListener<E> loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * Set listener to check if end is reached
     * For example to add "end" item
     */
    public void setEndReachedListener(EndReachedListener endingListener) {
        this.endReachedListener = endingListener;
    }

    /**
     * If set to true, the list can load more items again after clear
     */
    public void setLoadOnClear(boolean loadOnClear) {
        this.loadOnClear = loadOnClear;
    }

    /**
     * Uses {@link RecyclerView.Adapter#notifyItemInserted(int)}
     */
    @Override
    public boolean add(E e) {
        // Taken before adding, because the new element lands at the old size.
        int position = size();
        boolean result = super.add(e);
        if (adapter != null && result) adapter.notifyItemInserted(position);
        return result;
    }

    /**
     * Uses {@link RecyclerView.Adapter#notifyItemInserted(int)}
     */
    @Override
    public void add(int index, E element) {
        super.add(index, element);
        if (adapter != null) adapter.notifyItemInserted(index);
    }

    /**
     * Uses {@link RecyclerView.Adapter#notifyItemRangeInserted(int, int)}
     */
    @Override
    public boolean addAll(Collection<? extends E> c) {
        int previousSize = size();
        boolean result = super.addAll(c);
        // The inserted range starts at the old size; for example, 10 items plus 5 new ones notify
        // positions 10 to 14.
        if (adapter != null && result) adapter.notifyItemRangeInserted(previousSize, c.size());
        return result;
    }

    /**
     * Uses {@link RecyclerView.Adapter#notifyItemRangeInserted(int, int)}
     */
    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        boolean result = super.addAll(index, c);
        if (adapter != null && result) adapter.notifyItemRangeInserted(index, c.size());
        return result;
    }

    /**
     * Uses {@link RecyclerView.Adapter#notifyItemRemoved(int)}
     */
    @Override
    public E remove(int index) {
        E e = super.remove(index);
        if (adapter != null) adapter.notifyItemRemoved(index);
        return e;
    }

    /**
     * Uses {@link RecyclerView.Adapter#notifyItemRemoved(int)}
     */
    @Override
    public boolean remove(Object o) {
        // Goes through remove(int) so the adapter gets the removal notice; only the first equal
        // element is removed.
        int index = indexOf(o);
        if (index >= 0) {
            remove(index);
            return true;
        }
        return false;
    }

    /**
     * Uses {@link RecyclerView.Adapter#notifyItemRangeRemoved(int, int)}
     */
    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
        if (adapter != null) adapter.notifyItemRangeRemoved(fromIndex, toIndex - fromIndex);
    }

    /**
     * You should notify your adapter manually
     */
    @Override
    public boolean removeAll(Collection<?> c) {
        boolean result = super.removeAll(c);
        Logger.warning("this method does not notifies adapter about removed items");
        return result;
    }

    /**
     * Clears items in current list and cancels LoadTask, if there is any
     * Afterwards the list has more items to load only if {@link LoadableList#loadOnClear} is set to true
     */
    @Override
    public void clear() {
        // Kept false while the loading flag is reset, so observers notified by setLoading(false)
        // see nothing more to load.
        hasMore = false;
        if (loadTask != null) {
            // A cancelled task ends in onCancelled instead of onPostExecute, so its result is
            // never added.
            loadTask.cancel(true);
            loadTask = null;
        }
        setLoading(false);
        hasMore = loadOnClear;
        // Size taken before clearing, so exactly that many rows are removed; an empty list gives a
        // range of 0.
        int size = this.size();
        super.clear();
        if (adapter != null) adapter.notifyItemRangeRemoved(0, size);
    }

    public void moveItem(int fromPosition, int toPosition) {
        // Uses the super methods so the adapter gets a single move notice instead of a removal and
        // an insertion.
        E item = super.remove(fromPosition);
        super.add(toPosition, item);
        if (adapter != null) adapter.notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Notifies attached {@link RecyclerView.Adapter adapter} that an item at index has been changed.
     */
    public void itemChanged(int index) {
        // Indexes outside the list are ignored and send no notice.
        if (adapter != null && index >= 0 && index < size()) adapter.notifyItemChanged(index);
    }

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
        // A second call while a task is pending only logs and starts nothing.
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

    /**
     * Method used by LoadTask to add loaded items to list (uses {@link LoadableList#addAll(java.util.Collection)})
     * @param items loaded collection
     * @return true if items list were not empty and successfully added to this one
     */
    @Override
    public boolean addLoaded(Collection<E> items) {
        // ArrayList.addAll returns false for an empty collection, so both a null and an empty
        // result end loading.
        if (items == null || !addAll(items)) {
            hasMore = false;
            if (endReachedListener != null) {
                endReachedListener.onEndReached(this);
            }
            return false;
        }
        return true;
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

    private class LoadTask extends AsyncTask<Void, Void, Collection<E>> {
        private boolean failed;

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected Collection<E> doInBackground(Void... params) {
            // Checked before and after the blocking call so a task cancelled by clear() returns no
            // items.
            if (isCancelled()) return null;
            Collection<E> resultList = null;
            try {
                // Runs off the main thread; any exception is logged and ends loading, but is not
                // reported to the end listener as the end of the list.
                resultList = loadMoreListener.onLoadMore();
            } catch (Exception e) {
                Logger.error("Loading more finished with error!", e);
                failed = true;
            }
            if (isCancelled()) return null;
            return resultList;
        }

        @Override
        protected void onCancelled(Collection<E> collection) {
            Logger.error("Load canceled");
        }

        @Override
        protected void onPostExecute(Collection<E> result) {
            // The loading row is removed before the items are added, while its position still
            // equals the old size.
            loadTask = null;
            setLoading(false);
            if (failed) {
                hasMore = false;
            } else {
                addLoaded(result);
            }
        }
    }
}
