/*
 * A SortedList with the same paged loading as LoadableList: a LoadTask fetches items from the
 * LoadMoreListener on a worker thread and adds them in one batch on the main thread, while
 * observableLoading tells observers when loading starts and ends. Changes reach any adapter only
 * through the SortedList Callback, so no adapter is held. A null or empty page ends loading by
 * setting hasMore to false, and clear cancels the running task first.
 */
package software.belratro.perpetuumlist.extras;

import android.os.AsyncTask;
import android.support.v7.util.SortedList;

import java.util.Collection;
import java.util.Observer;

import software.belratro.androidlogger.Logger;
import software.belratro.perpetuumlist.LoadMoreListener;
import software.belratro.perpetuumlist.Loadable;

/**
 * Extended {@link SortedList}<br>
 * Set {@link LoadMoreListener}. When loadMore() will be called, new task will be create, loading new
 * {@link Collection} and adding them to itself after completion.
 */
public class LoadableSortedList<E> extends SortedList<E> implements Loadable<E> {

    /**
     * Value that {@link #hasMore()} gets after {@link #clear()}.
     */
    private boolean loadOnClear = false;

    private LoadMoreListener<E> loadMoreListener;

    /**
     * Starts true; set false by a null or empty page, and by clear unless loadOnClear is set.
     */
    private boolean hasMore = true;

    /**
     * Non-null only while a load runs, so loadMore starts at most one task at a time.
     */
    private LoadTask loadTask;

    private boolean loading = false;

    /**
     * Writes the field before notifying, so observers calling isLoading see the new value;
     * setChanged is needed for notifyObservers to reach them.
     */
    private ObservableLoading observableLoading = new ObservableLoading() {
        @Override
        public void setLoading(boolean loading) {
            LoadableSortedList.this.loading = loading;
            setChanged();
            notifyObservers();
        }
    };

    /**
     * You must call {@link #setLoadMoreListener(LoadMoreListener)} before use {@link #loadMore()}}.
     */
    public LoadableSortedList(Class<E> klass, Callback<E> callback) {
        super(klass, callback);
    }

    public LoadableSortedList(Class<E> klass, Callback<E> callback, LoadMoreListener<E> listener) {
        super(klass, callback);
        this.setLoadMoreListener(listener);
    }

    public void setLoadMoreListener(LoadMoreListener<E> loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setLoadOnClear(boolean loadOnClear) {
        this.loadOnClear = loadOnClear;
    }

    @Override
    public void clear() {
        // hasMore stays false while observers hear that loading ended, so none of them starts a
        // new load before clearing finishes.
        hasMore = false;
        if (loadTask != null) {
            // Cancelling means onPostExecute does not run, so no old page is added after the
            // clear.
            loadTask.cancel(true);
            loadTask = null;
        }
        setLoading(false);
        hasMore = loadOnClear;
        // SortedList reports the removed items through its Callback.
        super.clear();
    }

    /**
     * Set flag, that shows, if it has more items to be loaded.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * Return `true`, if list can load more items.
     */
    @Override
    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Return is {@link LoadTask} being executed now.
     */
    @Override
    public boolean isLoading() {
        return loading;
    }

    private void setLoading(boolean loading) {
        observableLoading.setLoading(loading);
    }

    /**
     * Start load task.
     */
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
        if (newItems != null && !newItems.isEmpty()) {
            // Batching lets the Callback merge the per-item inserts, and finally ends the batch
            // even if an add throws.
            beginBatchedUpdates();
            try {
                for (E item : newItems) {
                    add(item);
                }
            } finally {
                endBatchedUpdates();
            }
            return true;
        } else {
            // A null or empty page, including one after a failed load, marks the end of data.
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
     * Acquires new data from the {@link LoadMoreListener} and adds them to the list.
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
                // Any exception here is logged and leaves result null, which addLoaded treats as
                // the end of data.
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
            Logger.info("canceled");
        }

        @Override
        protected void onPostExecute(Collection<E> newItems) {
            // Items are added before loading is set false, so observers told that loading ended
            // already see the new size.
            addLoaded(newItems);
            loadTask = null;
            setLoading(false);
        }
    }


    @Override
    public String toString() {
        // Produces the ArrayList-style form, for example two items give "[a, b]", and an element
        // that is the list itself prints as "(this Collection)".
        if (size() == 0) {
            return "[]";
        } else {
            StringBuilder buffer = new StringBuilder();
            buffer.append('[');
            int i = 0;

            while (true) {
                E e = get(i);
                buffer.append(e == this ? "(this Collection)" : e);
                if (i + 1 < this.size()) {
                    buffer.append(',').append(' ');
                    ++i;
                } else {
                    buffer.append(']');
                    return buffer.toString();
                }
            }
        }
    }
}
