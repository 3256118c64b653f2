/*
 * Loading-state Observable that the loadable lists subclass to notify observers such as
 * LoadingAdapter.
 */
package software.belratro.perpetuumlist.extras;

import java.util.Observable;

public abstract class ObservableLoading extends Observable {
    /**
     * Implementations must call setChanged before notifyObservers, or observers receive no update.
     */
    public abstract void setLoading(boolean isLoading);
}
