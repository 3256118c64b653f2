package software.belratro.perpetuumlist.extras;

import software.belratro.perpetuumlist.Loadable;

/**
 * Callback used by {@link LoadableList} and {@link LoadableSortedList}
 * to notify about reaching end of loadable list.
 * Generally used to add "end" item to the {@link RecyclerView}
 */
public interface EndReachedListener {
    /**
     * Called after a null or empty load result; hasMore is already false at that point.
     */
    void onEndReached(Loadable loadable);
}
