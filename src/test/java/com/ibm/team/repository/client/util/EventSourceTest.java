/*
 * Checks that events queued on an EventSource are held while it is acquired, then delivered after
 * the outermost release, one batch per listener. Listeners are registered by category, so only
 * those of the events' category receive them, and a child source's events also reach its parent's
 * listeners. Delivery runs asynchronously on the executor of TeamPlatformConstants, which is why
 * the test waits on latches instead of checking right after release.
 */
package com.ibm.team.repository.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.client.internal.TeamPlatformConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventSourceTest {

    @BeforeAll
    static void startExecutor() {
        // Creates the event executor only if there is none or it has been shut down, so one
        // started elsewhere is not replaced.
        if (TeamPlatformConstants.getEventSourceTPE() == null || TeamPlatformConstants.getEventSourceTPE().isShutdown())
            TeamPlatformConstants.initializeEventSourceTPE();
    }

    /** Records the batches it is given; counts down once per batch. */
    static class Recorder implements IListener {
        final List<List> batches = new ArrayList<List>();
        final CountDownLatch delivered;
        final boolean fail;
        Recorder(int expectedBatches, boolean fail) {
            delivered = new CountDownLatch(expectedBatches);
            this.fail = fail;
        }
        public void handleEvents(List events) {
            // Delivery may run on executor threads while the test thread reads batches, hence the
            // lock.
            synchronized (batches) {
                // Copied, so the recorded batch stays as it was when delivered.
                batches.add(new ArrayList(events));
            }
            // Counted down before the throw, so the failing recorder still signals its delivery.
            delivered.countDown();
            if (fail)
                throw new RuntimeException("listener failure");
        }
    }

    @Test
    void queuedEventsWaitForOutermostReleaseAndReachParentListenersBatched() throws Exception {
        EventSource parent = new EventSource();
        EventSource child = new EventSource(parent);
        // Registered on the child before onChild under the same category, so onChild getting its
        // batch shows dispatch carries on past the exception.
        Recorder failing = new Recorder(1, true);
        Recorder onChild = new Recorder(1, false);
        Recorder onParent = new Recorder(1, false);
        Recorder otherCategory = new Recorder(1, false);
        child.addGenericListener("saved", failing);
        child.addGenericListener("saved", onChild);
        parent.addGenericListener("saved", onParent);
        child.addGenericListener("deleted", otherCategory);

        child.acquire();
        // The acquires nest: after two, the first release drops the count to one and nothing is
        // sent; only the second release, down to zero, delivers the queue.
        child.acquire();
        child.queueEvent(new Event(child, "saved"));
        child.queueEvent(new Event(child, "saved"));
        child.release();
        // Gives the executor time to act, so a delivery after the inner release would show up in
        // the next check.
        Thread.sleep(200);
        assertTrue(onChild.batches.isEmpty(), "events are held until the outermost release");
        child.release();

        assertTrue(onChild.delivered.await(5, TimeUnit.SECONDS), "a throwing listener does not stop the others");
        assertTrue(onParent.delivered.await(5, TimeUnit.SECONDS));
        assertTrue(failing.delivered.await(5, TimeUnit.SECONDS));
        assertEquals(1, onChild.batches.size());
        assertEquals(2, onChild.batches.get(0).size(), "both events come in one batch");
        assertEquals(2, onParent.batches.get(0).size());
        assertEquals(1, failing.batches.size());
        assertTrue(otherCategory.batches.isEmpty());
    }
}
