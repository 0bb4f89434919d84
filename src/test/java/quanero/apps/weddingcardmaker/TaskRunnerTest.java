package quanero.apps.weddingcardmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnerTest {

    private static void awaitIdle() {
        for (int i = 0; i < 500 && !TaskRunner.isIdle(); i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(TaskRunner.isIdle());
    }

    @Test
    public void runsInBackgroundAndDeliversOnMain() {
        List<String> calls = new ArrayList<>();
        Thread main = Thread.currentThread();
        Thread[] worker = new Thread[1];
        TaskRunner.execute(new TaskRunner.BackgroundTask<String>() {
            @Override
            public void onPreExecute() {
                calls.add("pre");
            }

            @Override
            public String doInBackground() {
                worker[0] = Thread.currentThread();
                return "done";
            }

            @Override
            public void onPostExecute(String result) {
                assertSame(main, Thread.currentThread());
                calls.add(result);
            }
        });
        awaitIdle();
        assertNotSame(main, worker[0]);
        assertEquals(List.of("pre", "done"), calls);
    }

    @Test
    public void errorAndCancelGoToTheirCallbacks() throws Exception {
        List<String> calls = new ArrayList<>();
        TaskRunner.execute(new TaskRunner.BackgroundTask<String>() {
            @Override
            public String doInBackground() throws Exception {
                throw new java.io.IOException("boom");
            }

            @Override
            public void onError(Throwable error) {
                calls.add("error:" + error.getMessage());
            }
        });
        awaitIdle();

        CountDownLatch started = new CountDownLatch(1);
        TaskRunner.BackgroundTask<String> slow = new TaskRunner.BackgroundTask<String>() {
            @Override
            public String doInBackground() throws Exception {
                started.countDown();
                Thread.sleep(10_000);
                return "late";
            }

            @Override
            public void onPostExecute(String result) {
                calls.add(result);
            }

            @Override
            public void onCancelled() {
                calls.add("cancelled");
            }
        };
        TaskRunner.execute(slow);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        slow.cancel(true);
        awaitIdle();
        assertEquals(List.of("error:boom", "cancelled"), calls);
    }
}
