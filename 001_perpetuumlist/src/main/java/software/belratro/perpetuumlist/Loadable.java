package software.belratro.perpetuumlist;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Observer;

/** This is a base interface for cases when you want to pass somebody the way to load more items,
 *  but you don't want him to know if Array, List or LoadTask is actually under the hood.
 *  It is similar to {@link LoadMoreListener} with additional checks of actual state
 */
public interface Loadable<E> {
    // methods that can be used to check if we should trigger loading more
    boolean isLoading();

    void loadMore();

    /**
     * The adapter uses this count as the position of the loading row, so it must count loaded
     * items only and never include that row.
     */
    int getLoadedCount();

    boolean hasMore();

    // method to add result
    boolean addLoaded(@Nullable Collection<E> items);

    // methods used by the adapter for UI updates
    void addLoadingObserver(Observer observer);

    void deleteLoadingObserver(Observer observer);

    void deleteLoadingObservers();
}
