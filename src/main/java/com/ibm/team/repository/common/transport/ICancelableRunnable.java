/*
 * Receives the monitor given to CancelableCaller.call, and runs after its cancel check inside the
 * call context.
 */
package com.ibm.team.repository.common.transport;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Work run by {@link CancelableCaller}.
 */
public interface ICancelableRunnable {

    void run(IProgressMonitor monitor) throws OperationCanceledException;
}
