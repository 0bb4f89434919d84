/*
 * Runs a task in three phases: onPreExecute on the main thread, doInBackground on a pooled daemon
 * thread, then exactly one of onPostExecute, onError or onCancelled back on the main thread. Every
 * task joins a shared live set when started and leaves it when its single final callback is
 * claimed. isIdle prunes tasks that are neither running nor have a callback queued. A task's flags
 * are reset on each execute, so it can be run again after it has delivered.
 */
package quanero.apps.weddingcardmaker;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a {@link BackgroundTask}'s work on a worker thread and its callbacks on the main thread.
 */
public final class TaskRunner {

    /**
     * A cached pool makes threads on demand and reuses idle ones; daemon threads do not keep the
     * process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TaskRunner");
        t.setDaemon(true);
        return t;
    });

    /** Tasks started and maybe not yet delivered to the main thread. */
    private static final Set<BackgroundTask<?>> LIVE = Collections.synchronizedSet(new HashSet<>());

    private TaskRunner() {
    }

    public static <T> void execute(final BackgroundTask<T> task) {
        if (task == null) {
            return;
        }
        // Resetting both flags lets a task that already delivered, or was cancelled, be executed
        // again.
        task.delivered.set(false);
        task.cancelled = false;
        LIVE.add(task);
        Runnable start = () -> {
            if (task.isCancelled()) {
                task.deliverCancelled();
                return;
            }
            try {
                task.onPreExecute();
            } catch (Throwable t) {
                task.deliverError(t);
                return;
            }
            // Marked running before submitting, so isBusy never sees the task as idle between the
            // start step and the worker.
            task.running = true;
            task.future = EXECUTOR.submit(task::runInBackground);
        };
        // The start step must run on the main thread, so it runs at once there and is posted
        // otherwise; post records the runnable, so isBusy counts it while it waits.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            task.post(start);
        }
    }

    /**
     * True when no task is running in the background or has its main-thread callback still queued
     * (for tests, which idle the main looper until this holds).
     */
    public static boolean isIdle() {
        // Holding the set's lock makes the prune and the emptiness check one step against adds and
        // removes from other threads.
        synchronized (LIVE) {
            LIVE.removeIf(t -> !t.isBusy());
            return LIVE.isEmpty();
        }
    }

    public abstract static class BackgroundTask<T> {
        /**
         * Claimed by whichever final callback comes first; the compareAndSet in markDelivered
         * turns the later ones into no-ops.
         */
        private final AtomicBoolean delivered = new AtomicBoolean();
        private volatile boolean cancelled;
        private volatile boolean running;
        /**
         * Only the most recent post is tracked, since each post overwrites both fields.
         */
        private volatile Handler pendingHandler;
        private volatile Runnable pendingRunnable;
        volatile Future<?> future;

        /** Main thread, before {@link #doInBackground()}. */
        public void onPreExecute() {
        }

        /** Worker thread. */
        public abstract T doInBackground() throws Exception;

        /** Main thread, with the result of {@link #doInBackground()}. */
        public void onPostExecute(T result) {
        }

        /** Main thread, when {@link #doInBackground()} threw. */
        public void onError(Throwable error) {
        }

        /** Main thread, when the task was cancelled before its result was delivered. */
        public void onCancelled() {
        }

        /**
         * Sets the flag first, so a worker result posted later turns into onCancelled. When the
         * future is cancelled, onCancelled is posted at once; if the worker's own callback also
         * runs, only the first of them gets through. Before submission the future is null and only
         * the flag is set, which the start step then turns into onCancelled.
         */
        public void cancel(boolean mayInterruptIfRunning) {
            cancelled = true;
            Future<?> f = future;
            if (f != null && f.cancel(mayInterruptIfRunning)) {
                // the worker may never run (or its result is dropped): tell the caller now
                post(this::deliverCancelled);
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private void post(Runnable r) {
            Handler h = new Handler(Looper.getMainLooper());
            pendingHandler = h;
            pendingRunnable = r;
            h.post(r);
        }

        /**
         * Busy means not yet delivered and either running or with a main-thread callback still
         * queued. Below Android Q, where Handler.hasCallbacks is unavailable, any recorded
         * callback counts as queued.
         */
        private boolean isBusy() {
            if (delivered.get()) {
                return false;
            }
            if (running) {
                return true;
            }
            Handler h = pendingHandler;
            Runnable r = pendingRunnable;
            // a callback dropped with its queue (never to run) does not count
            return h != null && r != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || h.hasCallbacks(r));
        }

        /**
         * Any Throwable from doInBackground, errors included, is carried to onError on the main
         * thread.
         */
        private void runInBackground() {
            T result = null;
            Throwable error = null;
            try {
                result = doInBackground();
            } catch (Throwable t) {
                error = t;
            }
            final T r = result;
            final Throwable e = error;
            // The delivery is posted before running is cleared, so isBusy sees the queued callback
            // before it stops seeing the task as running. A result that arrives after cancel
            // becomes onCancelled.
            post(() -> {
                if (cancelled) {
                    deliverCancelled();
                } else if (e != null) {
                    deliverError(e);
                } else if (markDelivered()) {
                    onPostExecute(r);
                }
            });
            running = false;
        }

        private boolean markDelivered() {
            if (delivered.compareAndSet(false, true)) {
                // Leaving the live set here is what lets isIdle become true.
                LIVE.remove(this);
                return true;
            }
            return false;
        }

        void deliverCancelled() {
            if (markDelivered()) {
                onCancelled();
            }
        }

        void deliverError(Throwable t) {
            if (markDelivered()) {
                onError(t);
            }
        }
    }
}
