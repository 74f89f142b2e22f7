package com.ibm.team.repository.client.internal;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

/**
 * A progress monitor which also "forwards" cancellation requests to a given content manager session. This isCanceled() status of the
 * content manager session is examined each time isCanceled() is called on this progress monitor, and it return true if content manager session
 * is canceled, then sets itself (this progress monitor) to canceled so every subsequent call to isCanceled() also returns true
 */
public class CombinedCancellationMonitor extends ProgressMonitorWrapper {

	final ProgressHandlingContentManagerSession session;
	
	public CombinedCancellationMonitor(IProgressMonitor mainMonitor, ProgressHandlingContentManagerSession session) {
		super(mainMonitor);
		
		this.session = session;
	}
	
	public boolean isCanceled() {
		if (super.isCanceled()) {
			return true;
		}
		
		// After the session reports cancellation, the wrapped monitor is marked canceled too.
		// Later checks, and holders of the wrapped monitor, then see it without asking the
		// session.
		if (session.isCanceled()) {
			super.setCanceled(true);
			return true;
		}
		return false;
	}

	
}
