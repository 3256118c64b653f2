package software.belratro.perpetuumlist.extras;

import android.os.AsyncTask;
import android.support.v7.util.SortedList;

import java.util.Collection;
import java.util.Observer;

import software.belratro.androidlogger.Logger;
import software.belratro.perpetuumlist.LoadMoreListener;
import software.belratro.perpetuumlist.Loadable;

/**
 * Extension of {@link SortedList} implemented to check, load more and notify RecyclerView's Adapter about changes in the list
 * */
public class LoadableSortedList<E> extends SortedList<E> implements Loadable<E> {
    protected LoadMoreListener<E> loadMoreListener;
    protected EndReachedListener endReachedListener;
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
    protected final ObservableLoading observableLoading = new ObservableLoading(){
        @Override
        public void setLoading(boolean loading) {
            LoadableSortedList.this.loading = loading;
            setChanged();
            notifyObservers();
        }
    };

    protected LoadTask loadTask;
    protected boolean loadOnClear = false;

    /**
     * Create a list that can trigger notifications in attached adapter
     * @param callback that receives the changes in the list
     */
    public LoadableSortedList(Class<E> itemClass, Callback<E> callback) {
        super(itemClass, callback);
    }

    public LoadableSortedList(Class<E> itemClass, Callback<E> callback, LoadMoreListener<E> loadMoreListener) {
        super(itemClass, callback);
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
    public void setEndReachedListener(EndReachedListener endReachedListener) {
        this.endReachedListener = endReachedListener;
    }

    /**
     * If set to true, the list can load more items again after clear
     */
    public void setLoadOnClear(boolean loadOnClear) {
        this.loadOnClear = loadOnClear;
    }

    /**
     * Clears items in current list and cancels LoadTask, if there is any
     * Afterwards the list has more items to load only if {@link LoadableSortedList#loadOnClear} is set to true
     */
    @Override
    public void clear() {
        // Kept false while the loading flag is reset, so observers notified by setLoading(false)
        // see nothing more to load.
        hasMore = false;
        if(loadTask != null) {
            // A cancelled task ends in onCancelled instead of onPostExecute, so its result is
            // never added.
            loadTask.cancel(true);
            loadTask = null;
        }
        setLoading(false);
        hasMore = loadOnClear;
        // SortedList reports the removal to its callback itself, so no adapter call is made here.
        super.clear();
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
        if(loadTask == null) {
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
     * Method used by LoadTask to add loaded items to list (uses {@link #add(java.lang.Object)})
     * @param items loaded collection
     * @return true if items list were not empty and successfully added to this one
     */
    @Override
    public boolean addLoaded(Collection<E> items) {
        // Empty must be checked explicitly because items are added one by one; null or empty ends
        // loading and calls the end listener.
        if (items == null || items.isEmpty()) {
            hasMore = false;
            if (endReachedListener != null) {
                endReachedListener.onEndReached(this);
            }
            return false;
        }
        // Batching lets the callback merge the per-item inserts; finally closes the batch even if
        // an add throws.
        beginBatchedUpdates();
        try {
            for (E e: items) {
                // An item the callback treats as the same as an existing one replaces that item
                // instead of adding a row.
                this.add(e);
            }
        } finally {
            endBatchedUpdates();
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

    @Override
    public String toString() {
        if (this.size() == 0) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < size(); i++) {
            E e = get(i);
            // A list holding itself is printed as a placeholder to avoid endless recursion.
            sb.append(e == this ? "(this SortedList)" : e);
            if (i + 1 < size()) {
                sb.append(',').append(' ');
            } else {
                sb.append(']');
            }
        }
        return sb.toString();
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
            try{
                // Runs off the main thread; any exception is logged and ends loading, but is not
                // reported to the end listener as the end of the list.
                resultList = loadMoreListener.onLoadMore();
            } catch (Exception e) {
                Logger.error("Loading more finished with error!", e);
                failed = true;
            }
            if(isCancelled()) return null;
            return resultList;
        }

        @Override
        protected void onCancelled(Collection<E> collection) {
            Logger.info("Load canceled");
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
