package com.ibm.team.repository.common.transport;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * The context of the service calls that a thread makes inside {@link CancelableCaller#call}: the
 * progress monitor whose cancellation ends them. While a request is in flight, or the thread
 * pauses before a retry, a watcher thread polls the monitor; on cancellation it disconnects the
 * connection (the blocked read then fails) or interrupts the pause.
 */
public final class TeamServiceCallContextImpl {

    /**
     * One context per thread; nested calls keep the enclosing context in outer and restore it on
     * exit.
     */
    private static final ThreadLocal<TeamServiceCallContextImpl> CURRENT = new ThreadLocal<TeamServiceCallContextImpl>();

    /** Contexts with a connection in flight or a pause; guarded by itself. */
    private static final Set<TeamServiceCallContextImpl> WATCHED = new HashSet<TeamServiceCallContextImpl>();

    private static final long POLL_MILLIS = 100;

    /**
     * Started on first use and never stopped; created and checked only while holding the WATCHED
     * lock.
     */
    private static Thread watcher;

    private final IProgressMonitor monitor;
    private final TeamServiceCallContextImpl outer;
    private final Thread thread;
    private final Set<HttpURLConnection> connections = new HashSet<HttpURLConnection>();
    /**
     * Guarded by the WATCHED lock, like connections.
     */
    private boolean pausing;
    /**
     * volatile: the watcher sets it and the calling thread reads it in tearDownPause.
     */
    private volatile boolean aborted;

    private TeamServiceCallContextImpl(IProgressMonitor monitor, TeamServiceCallContextImpl outer) {
        this.monitor = monitor;
        this.outer = outer;
        this.thread = Thread.currentThread();
    }

    static TeamServiceCallContextImpl enter(IProgressMonitor monitor) {
        TeamServiceCallContextImpl context = new TeamServiceCallContextImpl(monitor, CURRENT.get());
        CURRENT.set(context);
        return context;
    }

    static void exit(TeamServiceCallContextImpl context) {
        // Unwatched first, so the watcher cannot abort connections of a call that has ended.
        // Removing the entry at the outermost exit leaves no context behind on a pooled thread.
        unwatch(context);
        if (context.outer != null)
            CURRENT.set(context.outer);
        else
            CURRENT.remove();
    }

    /**
     * @throws OperationCanceledException if the monitor of the current call is canceled
     */
    public static void checkCancelable() throws OperationCanceledException {
        if (isCanceled())
            throw new OperationCanceledException();
    }

    /**
     * @return true if the thread runs a cancelable call whose monitor is canceled
     */
    public static boolean isCanceled() {
        TeamServiceCallContextImpl context = CURRENT.get();
        return context != null && context.canceled();
    }

    /**
     * The current thread is about to pause before a retry; a cancellation interrupts the pause.
     */
    public static void setUpPause() {
        TeamServiceCallContextImpl context = CURRENT.get();
        // Without a monitor of its own the context is not watched, even if an outer monitor
        // exists.
        if (context == null || context.monitor == null)
            return;
        synchronized (WATCHED) {
            context.pausing = true;
        }
        watch(context);
    }

    /**
     * The pause before a retry is over.
     */
    public static void tearDownPause() {
        TeamServiceCallContextImpl context = CURRENT.get();
        if (context == null)
            return;
        synchronized (WATCHED) {
            context.pausing = false;
            // Stays watched while any of its connections is still open.
            if (context.connections.isEmpty())
                WATCHED.remove(context);
        }
        // clear the interrupt the watcher sent for a cancellation
        if (context.aborted)
            Thread.interrupted();
    }

    /**
     * A request of the current thread is in flight on the connection.
     */
    public static void connectionOpened(HttpURLConnection connection) {
        TeamServiceCallContextImpl context = CURRENT.get();
        if (context == null || context.monitor == null)
            return;
        synchronized (WATCHED) {
            context.connections.add(connection);
        }
        watch(context);
    }

    /**
     * The request on the connection is answered (or failed).
     */
    public static void connectionClosed(HttpURLConnection connection) {
        TeamServiceCallContextImpl context = CURRENT.get();
        if (context == null)
            return;
        synchronized (WATCHED) {
            context.connections.remove(connection);
            if (context.connections.isEmpty() && !context.pausing)
                WATCHED.remove(context);
        }
    }

    private boolean canceled() {
        // Walks the outer chain: canceling any enclosing monitor cancels the inner call too.
        for (TeamServiceCallContextImpl c = this; c != null; c = c.outer) {
            if (c.monitor != null && c.monitor.isCanceled())
                return true;
        }
        return false;
    }

    private static void watch(TeamServiceCallContextImpl context) {
        synchronized (WATCHED) {
            WATCHED.add(context);
            if (watcher == null) {
                watcher = new Thread(new Runnable() {
                    public void run() {
                        poll();
                    }
                }, "Team service call cancellation watcher"); //$NON-NLS-1$
                // Daemon, so this endless watcher does not keep the JVM running.
                watcher.setDaemon(true);
                watcher.start();
            }
            // Wakes the watcher if it waits on an empty set.
            WATCHED.notifyAll();
        }
    }

    private static void unwatch(TeamServiceCallContextImpl context) {
        synchronized (WATCHED) {
            WATCHED.remove(context);
            context.connections.clear();
            context.pausing = false;
        }
    }

    private static void poll() {
        while (true) {
            TeamServiceCallContextImpl[] contexts;
            try {
                synchronized (WATCHED) {
                    // Loop, not a single wait, so a spurious wakeup with an empty set waits again.
                    while (WATCHED.isEmpty())
                        WATCHED.wait();
                }
                // Sleeps outside the lock so callers can register meanwhile; a cancellation is
                // noticed within about 100 ms.
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                continue;
            }
            synchronized (WATCHED) {
                // Snapshot under the lock; the monitors are then asked without holding it, and
                // abort takes the lock itself.
                contexts = WATCHED.toArray(new TeamServiceCallContextImpl[WATCHED.size()]);
            }
            for (TeamServiceCallContextImpl context : contexts) {
                if (context.canceled())
                    context.abort();
            }
        }
    }

    private void abort() {
        HttpURLConnection[] inFlight;
        synchronized (WATCHED) {
            inFlight = connections.toArray(new HttpURLConnection[connections.size()]);
            aborted = true;
            // Removed at once, so each watch aborts at most once.
            WATCHED.remove(this);
            // under the lock, so the interrupt cannot arrive after the pause is over
            if (pausing)
                thread.interrupt();
        }
        // Disconnected outside the lock; the blocked read on the calling thread then fails.
        for (HttpURLConnection connection : inFlight)
            connection.disconnect();
    }
}
