package disposables;

import io.reactivex.exceptions.CompositeException;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.DisposableContainer;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.internal.util.OpenHashSet;

/**
 * Holds disposables until disposed; after that every added disposable is disposed at once and
 * false is returned.
 */
public final class CompositeDisposable implements Disposable, DisposableContainer {

    OpenHashSet<Disposable> disposables;

    volatile boolean disposed;

    /**
     * Atomically adds the disposable to the composite and returns true if the composite is not
     * disposed or returns false if the composite has been disposed and disposes the provided
     * disposable.
     *
     * @param disposable the {@link Disposable} to check
     * @see DisposableContainer#add(Disposable)
     */
    @Override
    public boolean add(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "disposable is null");
        // The volatile flag is read before and again inside the lock. After disposal the lock is
        // skipped, and a dispose racing with add is still seen.
        if (!disposed) {
            synchronized (this) {
                if (!disposed) {
                    OpenHashSet<Disposable> set = disposables;
                    // The set is created lazily on the first add.
                    if (set == null) {
                        set = new OpenHashSet<Disposable>();
                        disposables = set;
                    }
                    set.add(disposable);
                    return true;
                }
            }
        }
        // Reached only when the composite is already disposed, so the incoming disposable is not
        // left live.
        disposable.dispose();
        return false;
    }

    /**
     * Removes and disposes the given disposable if it is part of this
     * container.
     *
     * @param disposable the disposable to remove and dispose, not null
     * @return true if the operation was successful
     */
    @Override
    public boolean remove(Disposable disposable) {
        if (delete(disposable)) {
            disposable.dispose();
            return true;
        }
        return false;
    }

    /**
     * Removes the {@link Disposable} from this {@link CompositeDisposable} if it is a part of it,
     * but doesn't dispose it.
     *
     * @param disposable the disposable to remove
     * @return true if the operation was successful
     */
    @Override
    public boolean delete(Disposable disposable) {
        ObjectHelper.requireNonNull(disposable, "disposables is null");
        if (disposed) {
            return false;
        }
        synchronized (this) {
            if (disposed) {
                return false;
            }

            OpenHashSet<Disposable> set = disposables;
            // A null set means nothing was ever added.
            if (set == null || !set.remove(disposable)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void dispose() {
        if (disposed) {
            return;
        }

        OpenHashSet<Disposable> set;
        // The flag is set and the set detached under the lock. The set is disposed outside it, so
        // an add made from a dispose callback sees the flag and disposes its argument.
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            set = disposables;
            disposables = null;
        }
        disposeAll(set);
    }

    void disposeAll(OpenHashSet<Disposable> set) {
        if (set == null) {
            return;
        }
        List<Throwable> errors = null;
        // Iterates over a snapshot array and disposes only the entries that are Disposable.
        for (Object o : set.keys()) {
            if (o instanceof Disposable) {
                try {
                    ((Disposable) o).dispose();
                } catch (Throwable ex) {
                    // Each failure is reported and collected, and the loop goes on so that every
                    // entry is still disposed.
                    Exceptions.throwIfFatal(ex);
                    if (errors == null) {
                        errors = new ArrayList<Throwable>();
                    }
                    errors.add(ex);
                }
            }
        }
        if (errors != null) {
            // One failure is rethrown through wrapOrThrow. Several are thrown together as a
            // CompositeException.
            if (errors.size() == 1) {
                throw ExceptionHelper.wrapOrThrow(errors.get(0));
            }
            throw new CompositeException(errors);
        }
    }

    public boolean isDisposed() {
        return disposed;
    }
}
