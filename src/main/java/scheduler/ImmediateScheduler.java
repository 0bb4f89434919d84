package scheduler;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs every task on the calling thread. Nothing is handed to another thread.
 */
public final class ImmediateScheduler extends g7.e_2 {
    private static final ImmediateScheduler INSTANCE = new ImmediateScheduler();

    ImmediateScheduler() {
    }

    public static ImmediateScheduler getInstance() {
        return INSTANCE;
    }

    @Override
    public g7.e_2.b_2 a() {
        return new InnerWorker();
    }

    @Override
    public j7.b_2 b(Runnable runnable) {
        // The task runs to completion before this returns, so the returned handle refers to work
        // that has already finished.
        v7.a_2.m(runnable).run();
        return m7.c_2.INSTANCE;
    }

    @Override
    public j7.b_2 c(Runnable runnable, long j, TimeUnit timeUnit) {
        try {
            // This blocks the caller for the whole delay. If the caller is interrupted, the
            // interrupt flag is restored, the exception goes to v7.a_2.k and the task is not run.
            timeUnit.sleep(j);
            v7.a_2.m(runnable).run();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            v7.a_2.k(e);
        }
        return m7.c_2.INSTANCE;
    }

    static final class SleepingRunnable implements Runnable {
        private final Runnable task;
        private final InnerWorker worker;
        private final long execTime;

        SleepingRunnable(Runnable runnable, InnerWorker innerWorker, long j) {
            this.task = runnable;
            this.worker = innerWorker;
            this.execTime = j;
        }

        @Override
        public void run() {
            // Disposal is checked both before and after sleeping, so disposing the worker during
            // the sleep skips the task.
            if (!this.worker.disposed) {
                long a = this.worker.a(TimeUnit.MILLISECONDS);
                long j = this.execTime;
                // Block the current thread until the scheduled time is reached
                if (j > a) {
                    try {
                        // When execTime has already passed, there is no sleep and the task runs at
                        // once.
                        Thread.sleep(j - a);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        v7.a_2.k(e);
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

        TimedRunnable(Runnable runnable2, Long l, int i) {
            this.runnable = runnable2;
            this.execTime = l.longValue();
            this.count = i;
        }

        @Override
        public int compareTo(TimedRunnable timedRunnable) {
            int b = n7.b_2.b(this.execTime, timedRunnable.execTime);
            // Equal times fall back to the enqueue counter, so tasks due at 1000 ms with counts 3
            // and 4 run as 3 then 4.
            return b == 0 ? n7.b_2.a(this.count, timedRunnable.count) : b;
        }
    }

    static final class InnerWorker extends g7.e_2.b_2 {
        volatile boolean disposed;
        final PriorityBlockingQueue<TimedRunnable> queue = new PriorityBlockingQueue<>();
        private final AtomicInteger wip;
        final AtomicInteger counter;

        @Override
        public j7.b_2 b(Runnable runnable) {
            return enqueue(runnable, a(TimeUnit.MILLISECONDS));
        }

        @Override
        public void c() {
            // The drain loop stops at its next check, and enqueue rejects every later task.
            this.disposed = true;
        }

        @Override
        public j7.b_2 d(Runnable runnable, long j, TimeUnit timeUnit) {
            // For example, now 5000 ms plus a 2 s delay gives execTime 7000 ms.
            long millis = a(TimeUnit.MILLISECONDS) + timeUnit.toMillis(j);
            // The drain loop does not wait for due times. SleepingRunnable does the waiting on the
            // draining thread and holds up every entry behind it.
            return enqueue(new SleepingRunnable(runnable, this, millis), millis);
        }

        InnerWorker() {
            AtomicInteger atomicInteger = new AtomicInteger();
            this.wip = atomicInteger;
            this.counter = new AtomicInteger();
        }

        j7.b_2 enqueue(Runnable runnable, long j) {
            if (this.disposed) {
                return m7.c_2.INSTANCE;
            }
            TimedRunnable timedRunnable = new TimedRunnable(runnable, Long.valueOf(j), this.counter.incrementAndGet());
            this.queue.add(timedRunnable);
            // The first caller drains the queue on its own thread; nested calls only enqueue
            if (this.wip.getAndIncrement() == 0) {
                // i counts the enqueue calls this drain has accounted for. If wip is 3 when the
                // queue empties, subtracting 3 gives 0 and the drain ends. A higher result means
                // more entries arrived, so the loop goes on.
                int i = 1;
                while (!this.disposed) {
                    TimedRunnable poll = this.queue.poll();
                    if (poll == null) {
                        i = this.wip.addAndGet(-i);
                        if (i == 0) {
                            return m7.c_2.INSTANCE;
                        }
                    } else if (!poll.disposed) {
                        poll.runnable.run();
                    }
                }
                // After disposal, entries still queued are dropped unrun.
                this.queue.clear();
                return m7.c_2.INSTANCE;
            }
            // Only a call that found a drain already running reaches here, and it gets a
            // DisposeTask for its own entry.
            return j7.c_2.b(new DisposeTask(timedRunnable));
        }

        final class DisposeTask implements Runnable {
            final TimedRunnable task;

            DisposeTask(TimedRunnable timedRunnable) {
                this.task = timedRunnable;
            }

            @Override
            public void run() {
                // The flag is set first, so the drain skips this entry even if it was polled
                // before remove ran.
                this.task.disposed = true;
                InnerWorker.this.queue.remove(this.task);
            }
        }
    }
}
