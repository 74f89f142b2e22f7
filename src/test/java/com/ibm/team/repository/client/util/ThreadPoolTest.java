/*
 * Checks ThreadPool, which runs added Task objects on at most a given number of Eclipse jobs and
 * collects their error statuses. The second constructor argument decides what a failure does. With
 * true the other tasks go on; with false the queued ones are cancelled and the pool refuses new
 * tasks. join waits for the pool's work. The last two tests pin down that join still waits for a
 * running task after another job was cancelled, and that it returns promptly when every task fails
 * at once.
 */
package com.ibm.team.repository.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;

class ThreadPoolTest {

    private static ThreadPool.Task task(final AtomicInteger running, final AtomicInteger maxRunning,
            final AtomicInteger done, final boolean fail) {
        // Each task counts itself as running for 50 ms, so tasks overlap whenever the pool allows,
        // and maxRunning keeps the highest overlap seen; with two jobs the counter goes 1, 2, 1
        // and so on, and maxRunning ends at 2.
        return monitor -> {
            int now = running.incrementAndGet();
            maxRunning.accumulateAndGet(now, Math::max);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching the exception clears.
                Thread.currentThread().interrupt();
            }
            running.decrementAndGet();
            done.incrementAndGet();
            if (fail)
                return new Status(IStatus.ERROR, "test", "task failed");
            return Status.OK_STATUS;
        };
    }

    @Test
    void runsTasksOnAtMostNJobsAndReportsFailures() throws Exception {
        ThreadPool pool = new ThreadPool(2, true);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 6; i++)
            pool.addTask(task(running, maxRunning, done, i == 3));
        pool.join();

        assertEquals(6, done.get());
        // No more than two tasks were counted running at once, matching the pool size of 2.
        assertTrue(maxRunning.get() <= 2);
        IStatus[] errors = pool.getErrorStatus();
        assertEquals(1, errors.length);
        assertEquals("task failed", errors[0].getMessage());
    }

    @Test
    void withoutAllowFailuresTheFirstFailureCancelsTheRest() throws Exception {
        // One job, so the failing task runs first while the other four are still queued.
        ThreadPool pool = new ThreadPool(1, false);
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        AtomicInteger done = new AtomicInteger();
        pool.addTask(task(running, maxRunning, done, true));
        for (int i = 0; i < 4; i++)
            pool.addTask(task(running, maxRunning, done, false));
        pool.join();

        // Fewer than five tasks ran, so at least one queued task was dropped after the failure.
        assertTrue(done.get() < 5, "queued tasks were dropped");
        assertEquals(1, pool.getErrorStatus().length);
        // Once a failure has occurred with failures not allowed, addTask throws CoreException.
        assertThrows(CoreException.class, () -> pool.addTask(task(running, maxRunning, done, false)));
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    void aJobCancelledBeforeItRanLeavesJoinWaitingForTheOthers() throws Exception {
        CountDownLatch started = new CountDownLatch(2);
        CountDownLatch fail = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        AtomicBoolean completed = new AtomicBoolean();
        ThreadPool.Task slow = monitor -> {
            started.countDown();
            await(finish);
            return Status.OK_STATUS;
        };
        // For slow, taskComplete waits 300 ms before marking completion, so a join that returned
        // without waiting for slow's completion would find completed still false.
        ThreadPool pool = new ThreadPool(3, false) {
            protected void taskComplete(PoolJob job, Task task, IStatus status) {
                if (task == slow) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    completed.set(true);
                }
                super.taskComplete(job, task, status);
            }
        };
        pool.addTask(slow);
        pool.addTask(monitor -> {
            started.countDown();
            await(fail);
            return new Status(IStatus.ERROR, "test", "task failed");
        });
        // Both the slow and the failing task are running before the third is added.
        started.await();
        // the third job waits to run while the second fails
        Job.getJobManager().suspend();
        try {
            pool.addTask(monitor -> Status.OK_STATUS);
            fail.countDown();
            // Polls until the failure is recorded, which cancels the third job while the suspended
            // manager still holds it, so that job never runs.
            while (pool.getErrorStatus().length == 0)
                Thread.sleep(10);
        } finally {
            Job.getJobManager().resume();
        }
        // Slow is let finish only after the failure, so join starts with one job cancelled and one
        // still running.
        finish.countDown();
        pool.join();
        assertTrue(completed.get(), "join returned before the last task's completion");
    }

    @Test
    void failuresAtOnceEndTheJoinPromptly() throws Exception {
        // Ten rounds, since a race between simultaneous failures may show in only some of them.
        for (int round = 0; round < 10; round++) {
            ThreadPool pool = new ThreadPool(4, false);
            // The barrier holds all four tasks until each has started, so their four failures
            // arrive at nearly the same moment.
            CyclicBarrier together = new CyclicBarrier(4);
            for (int i = 0; i < 4; i++)
                pool.addTask(monitor -> {
                    try {
                        together.await(5, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        // fails all the same
                    }
                    // A timed-out or broken barrier still ends in the error status, so each task
                    // fails either way.
                    return new Status(IStatus.ERROR, "test", "task failed");
                });
            long start = System.nanoTime();
            pool.join();
            // The two-second limit is below the barrier's five-second timeout, so a join that
            // waited on a stuck task would fail here.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(2), "join took too long");
            assertTrue(pool.getErrorStatus().length > 0);
        }
    }
}
