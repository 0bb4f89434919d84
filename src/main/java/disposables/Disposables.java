package disposables;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;

public final class Disposables {
    /**
     * Returns one shared instance, not a new one per call.
     */
    public static Disposable empty() {
        return EmptyDisposable.INSTANCE;
    }

    /**
     * Creates a Disposable that wraps a Runnable to be run when the Disposable is disposed.
     *
     * @param run the Runnable that will be executed when the returned Disposable is disposed.
     * @return the new Disposable instance
     */

    public static Disposable fromRunnable(Runnable run) {
        // A null runnable fails here, not later when the disposable is disposed.
        ObjectHelper.requireNonNull(run, "run is null");
        return new RunnableDisposable(run);
    }
}
