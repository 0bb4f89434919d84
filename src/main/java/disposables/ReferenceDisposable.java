/*
 * Holds a resource in an AtomicReference, and null there means disposed. dispose swaps in null
 * with getAndSet, so only the caller that gets the non-null value runs onDisposed, even when calls
 * race.
 */
package disposables;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.ObjectHelper;

abstract class ReferenceDisposable<T> extends AtomicReference<T> implements Disposable {

    ReferenceDisposable(T value) {
        super(ObjectHelper.requireNonNull(value, "value is null"));
    }

    protected abstract void onDisposed(T value);

    public final boolean isDisposed() {
        return get() == null;
    }

    @Override
    public final void dispose() {
        if (get() != null) {
            T resource = getAndSet(null);
            if (resource != null) {
                onDisposed(resource);
            }
        }
    }
}
