package com.ibm.team.repository.client.internal;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A sub-monitor worth some ticks of its parent that also finishes the parent when it is done,
 * for work that goes on after the call that began the parent (e.g. reading a returned stream).
 */
public class FinishingParentProgressMonitor extends SubProgressMonitor {

    private final IProgressMonitor parent;

    /**
     * Keeps the parent from being finished twice when done is called again.
     */
    private boolean finished = false;

    public FinishingParentProgressMonitor(IProgressMonitor parent, int ticks) {
        super(parent, ticks);
        this.parent = parent;
    }

    /**
     * Finishes this monitor, then the parent (once).
     */
    @Override
    public void done() {
        // This monitor's ticks go to the parent before the parent is finished.
        super.done();
        if (!finished) {
            finished = true;
            parent.done();
        }
    }
}
