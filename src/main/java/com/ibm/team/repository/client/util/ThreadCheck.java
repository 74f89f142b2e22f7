package com.ibm.team.repository.client.util;

/**
 * Marks the code during which a thread must not run long operations such as service calls
 * (for example while it delivers events to listeners).
 */
public class ThreadCheck {

    private static final ThreadLocal<Boolean> LONG_OPS_PROHIBITED = new ThreadLocal<Boolean>();

    /**
     * @throws IllegalStateException if the current thread is inside
     *             {@link #runProhibitingLongOps(Runnable)}
     */
    public static void checkLongOpsAllowed() {
        // An unset value counts as allowed. Boolean.TRUE.equals treats null as false, so a thread
        // that never entered runProhibitingLongOps passes.
        if (Boolean.TRUE.equals(LONG_OPS_PROHIBITED.get())) {
            throw new IllegalStateException("Long-running operations are not allowed in this thread"); //$NON-NLS-1$
        }
    }

    /**
     * Runs <code>r</code> on the current thread, during which long operations are not allowed.
     */
    public static void runProhibitingLongOps(Runnable r) {
        // The previous value is saved and restored afterwards. Without this, the end of a nested
        // call would lift the prohibition of the outer call.
        Boolean before = LONG_OPS_PROHIBITED.get();
        LONG_OPS_PROHIBITED.set(Boolean.TRUE);
        try {
            r.run();
        } finally {
            if (before == null) {
                // remove() drops this thread's entry rather than leaving a stored value behind, so
                // the thread ends up exactly as unset as it was before.
                LONG_OPS_PROHIBITED.remove();
            } else {
                LONG_OPS_PROHIBITED.set(before);
            }
        }
    }

    private ThreadCheck() {
        // static methods only
    }
}
