package com.ibm.team.repository.common.transport;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Runs work that makes service calls so that canceling the progress monitor ends it: a call
 * that has not started yet throws OperationCanceledException, and a request in flight is
 * aborted (see {@link TeamServiceCallContextImpl}).
 */
public class CancelableCaller {

    /**
     * Runs the runnable on the calling thread. Runtime exceptions of the runnable pass
     * unchanged.
     * 
     * @throws OperationCanceledException if the monitor is canceled
     */
    public static void call(IProgressMonitor monitor, ICancelableRunnable runnable) throws OperationCanceledException {
        // Entered before the check so that the check sees this monitor; a nested call chains to
        // the outer context.
        TeamServiceCallContextImpl context = TeamServiceCallContextImpl.enter(monitor);
        try {
            TeamServiceCallContextImpl.checkCancelable();
            runnable.run(monitor);
        } finally {
            // In finally, so the outer context comes back and watching stops even when the
            // runnable throws.
            TeamServiceCallContextImpl.exit(context);
        }
    }
}
