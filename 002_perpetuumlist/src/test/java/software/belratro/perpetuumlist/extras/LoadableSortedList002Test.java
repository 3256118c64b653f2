/*
 * Inherits every LoadableSortedListTest test and reruns the sorted-page check without registering
 * an end-reached listener.
 */
package software.belratro.perpetuumlist.extras;

import org.junit.Test;

/**
 * The 001 part's tests, run here against this part's own LoadableSortedList, which stands first on
 * this module's class path; overridden where this earlier form differs.
 */
public class LoadableSortedList002Test extends LoadableSortedListTest {
    /** This part has no EndReachedListener. */
    @Test
    @Override
    public void pagesLandSortedUntilANullPageEndsLoading() throws Exception {
        loadUntilANullPage();
    }
}
