package software.belratro.perpetuumlist;

import android.support.annotation.Nullable;

import java.util.Collection;

/**
 * Interface used by loadable lists to load more items
 * @param <E> type of loaded items
 */
public interface LoadMoreListener<E> {
    /**
     * Method called when more items should be loaded
     * @return next portion of items
     */
    @Nullable
    Collection<E> onLoadMore();
}
