package com.ibm.team.links.client.internal;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

/**
 * Common cross-client library utility stuff.
 *
 */
public class LinkUtils {
	
	/**
	 * Returns the given monitor, or an instance of <code>NullProgressMonitor</code>
	 * if the input is <code>null</code>.
	 *
	 * @param monitor the monitor or <code>null</code>
	 * @return the same monitor or an instance of <code>NullProgressMonitor</code>
	 */
	static IProgressMonitor getMonitor(IProgressMonitor monitor) {
		return monitor == null ? new NullProgressMonitor() : monitor;
	}
	
	/**
	 * Returns the given monitor, or an instance of <code>NullProgressMonitor</code>
	 * if the input is <code>null</code>.  Additionally begins a task on the monitor
	 * using the given name and number of ticks.
	 *
	 * @param monitor the monitor or <code>null</code>
	 * @param name the name
	 * @param ticks the number of ticks
	 * @return the same monitor or an instance of <code>NullProgressMonitor</code>
	 */
	static IProgressMonitor getMonitor(IProgressMonitor monitor, String name, int ticks) {
		IProgressMonitor result = getMonitor(monitor);
		// Begins the task here, so the caller owns the matching done() call.
		result.beginTask(name, ticks);
		return result;
	}
	
	/**
	 * Throws IllegalArgumentException on a null monitor. Pass the result of getMonitor, not a
	 * caller's possibly null argument.
	 */
	static void checkMonitor(IProgressMonitor monitor) throws OperationCanceledException {
		if(monitor == null) {
			throw new IllegalArgumentException();
		}
		
		if(monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}

	/**
	 * Calculate how many ticks to give to a subtask.
	 * 
	 * @param ticksToSpend the number of ticks to spend in total
	 * @param numberOfEqualSubtasks the number of subtasks that will be allocated 
	 * the same number of ticks (equal weight)
	 * @return the tick count per subtask
	 */
	static int calculateSubMonitorTicks(int ticksToSpend, int numberOfEqualSubtasks) {
		// Zero subtasks would divide by zero, so this returns 0 instead. Negative counts are not
		// checked.
		if(numberOfEqualSubtasks == 0) {		// PRE-CONDITION
			return 0;
		}
		// Rounds down, so ticks can be left over. For example, 100 ticks over 3 subtasks gives 33
		// each and leaves 1 tick unspent.
		return (int) Math.floor( (double)ticksToSpend / numberOfEqualSubtasks);
	}
}
