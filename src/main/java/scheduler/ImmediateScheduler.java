/*
 * Runs Rx work on the thread that schedules it rather than on another thread. Direct scheduling
 * runs a task at once, or after sleeping the caller for the delay. Each worker keeps a priority
 * queue ordered by due time and then by sequence number. The first schedule call drains that queue
 * itself; schedule calls made from inside a running task only enqueue, so nested work runs after
 * the current task instead of recursively. Delayed worker tasks are wrapped so that, when the
 * drain reaches them, they sleep until due.
 */
package scheduler;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ImmediateScheduler extends Scheduler {
    /**
     * Shared instance; the constructor is package-private, so other packages use getInstance.
     */
    private static final ImmediateScheduler INSTANCE = new ImmediateScheduler();

    ImmediateScheduler() {
    }

    public static ImmediateScheduler getInstance() {
        return INSTANCE;
    }

    @Override
    public Scheduler.Worker createWorker() {
        return new InnerWorker();
    }

    @Override
    public Disposable scheduleDirect(Runnable runnable) {
        // Runs at once on the caller's thread, after the plugin hook gets a chance to wrap it; the
        // work is finished by the time this returns, so an empty disposable is returned.
        RxJavaPlugins.onSchedule(runnable).run();
        return EmptyDisposable.INSTANCE;
    }

    @Override
    public Disposable scheduleDirect(Runnable runnable, long delay, TimeUnit timeUnit) {
        try {
            // This blocks the caller for the whole delay. If the caller is interrupted, the
            // interrupt flag is restored, the exception goes to RxJavaPlugins.onError and the task is not run.
            timeUnit.sleep(delay);
            RxJavaPlugins.onSchedule(runnable).run();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            RxJavaPlugins.onError(e);
        }
        return EmptyDisposable.INSTANCE;
    }

    /**
     * Worker-side wrapper for delayed tasks. Example: due at 1500 ms and polled at 1200 ms, it
     * sleeps for 300 ms. The worker's disposed flag is checked before and after the sleep, so a
     * disposed worker skips the task.
     */
    static final class SleepingRunnable implements Runnable {
        private final Runnable task;
        private final InnerWorker worker;
        private final long execTime;

        SleepingRunnable(Runnable runnable, InnerWorker innerWorker, long execTime) {
            this.task = runnable;
            this.worker = innerWorker;
            this.execTime = execTime;
        }

        @Override
        public void run() {
            if (!this.worker.disposed) {
                long now = this.worker.now(TimeUnit.MILLISECONDS);
                // Block the current thread until the scheduled time is reached
                if (this.execTime > now) {
                    try {
                        Thread.sleep(this.execTime - now);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        RxJavaPlugins.onError(e);
                        return;
                    }
                }
                if (!this.worker.disposed) {
                    this.task.run();
                }
            }
        }
    }

    static final class TimedRunnable implements Comparable<TimedRunnable> {
        volatile boolean disposed;
        final long execTime;
        final int count;
        final Runnable runnable;

        TimedRunnable(Runnable runnable, Long execTime, int count) {
            this.runnable = runnable;
            this.execTime = execTime.longValue();
            this.count = count;
        }

        @Override
        public int compareTo(TimedRunnable timedRunnable) {
            // The earlier due time goes first; equal times fall back to the sequence number, so
            // tasks due together run in enqueue order. Example: two tasks due at 1000 with counts
            // 3 and 4 run 3, then 4.
            int result = ObjectHelper.compare(this.execTime, timedRunnable.execTime);
            return result == 0 ? ObjectHelper.compare(this.count, timedRunnable.count) : result;
        }
    }

    static final class InnerWorker extends Scheduler.Worker {
        volatile boolean disposed;
        final PriorityBlockingQueue<TimedRunnable> queue = new PriorityBlockingQueue<>();
        /**
         * Count of enqueue calls the running drain has not yet accounted for; non-zero means a
         * drain is active.
         */
        private final AtomicInteger wip;
        /**
         * Source of the sequence numbers that break ties between equal due times.
         */
        final AtomicInteger counter;

        @Override
        public Disposable schedule(Runnable runnable) {
            return enqueue(runnable, now(TimeUnit.MILLISECONDS));
        }

        @Override
        public void dispose() {
            // The drain loop sees this on its next pass, stops and clears the queue, and later
            // enqueues are refused.
            this.disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return this.disposed;
        }

        @Override
        public Disposable schedule(Runnable runnable, long delay, TimeUnit timeUnit) {
            // Due time in milliseconds. Example: now 1000 and a 2 second delay give 3000, which
            // serves as the queue key and as the wake time for SleepingRunnable.
            long millis = now(TimeUnit.MILLISECONDS) + timeUnit.toMillis(delay);
            return enqueue(new SleepingRunnable(runnable, this, millis), millis);
        }

        InnerWorker() {
            this.wip = new AtomicInteger();
            this.counter = new AtomicInteger();
        }

        Disposable enqueue(Runnable runnable, long execTime) {
            // A disposed worker ignores the task and returns an empty disposable.
            if (this.disposed) {
                return EmptyDisposable.INSTANCE;
            }
            TimedRunnable timedRunnable = new TimedRunnable(runnable, Long.valueOf(execTime), this.counter.incrementAndGet());
            this.queue.add(timedRunnable);
            // The first caller drains the queue on its own thread; nested calls only enqueue
            if (this.wip.getAndIncrement() == 0) {
                // missed counts the enqueue calls this drain has accounted for. If wip is 3 when the
                // queue empties, subtracting 3 gives 0 and the drain ends. A higher result means
                // more entries arrived, so the loop goes on.
                int missed = 1;
                while (!this.disposed) {
                    TimedRunnable poll = this.queue.poll();
                    if (poll == null) {
                        missed = this.wip.addAndGet(-missed);
                        if (missed == 0) {
                            return EmptyDisposable.INSTANCE;
                        }
                    } else if (!poll.disposed) {
                        // Entries cancelled through their DisposeTask are skipped.
                        poll.runnable.run();
                    }
                }
                this.queue.clear();
                return EmptyDisposable.INSTANCE;
            }
            // Reached only while another drain is active; the returned disposable can cancel the
            // queued entry before it runs.
            return Disposables.fromRunnable(new DisposeTask(timedRunnable));
        }

        final class DisposeTask implements Runnable {
            final TimedRunnable task;

            DisposeTask(TimedRunnable timedRunnable) {
                this.task = timedRunnable;
            }

            @Override
            public void run() {
                // The flag also covers an entry the drain has already polled but not yet checked.
                this.task.disposed = true;
                InnerWorker.this.queue.remove(this.task);
            }
        }
    }
}
