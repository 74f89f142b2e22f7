/*
 * Base class for content sessions that report upload and download progress on one SubMonitor.
 * Subclasses do the transfers. The final retrieveContent and storeContent count each active
 * transfer before delegating, and streams report bytes through logTransferredBytes and finish
 * through logTransferCompleted. One lock guards the counters, elapsed time and speed shared across
 * threads. Each report refreshes the subtask text with bytes done, transfers done out of those
 * expected, and speed. A canceled monitor becomes an OperationCanceledException at the next
 * report.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IContentManagerSession;
import com.ibm.team.repository.client.IDownloadHandler;
import com.ibm.team.repository.client.IUploadHandler;
import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.client.internal.util.ClientUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

public abstract class ProgressHandlingContentManagerSession implements IContentManagerSession {

    /**
     * Milliseconds that passed between byte reports; used as the divisor when computing speed.
     */
    private long totalTime = 0;
    /**
     * Time of the last byte or speed update in milliseconds, or -1 until the first one.
     */
    private long lastUpdate = -1;
    /**
     * Transfers that have started but not yet completed.
     */
    private long transferCount = 0;
    private String transferSpeed = null;
    private final long nextSpeedUpdate = -1;
    /**
     * Equals the total work given to the monitor, at one unit per transfer.
     */
    private final int expectedTransfers;
    private int completedTransfers;
    private long completedBytes;
    private final Object lock = new Object();
    /**
     * When true, completing a transfer does not advance the monitor, and progress is left to
     * callers of decrementTransferCount.
     */
    private boolean externallyTrackedMonitoring;
    final protected SubMonitor monitor;

    public ProgressHandlingContentManagerSession(String name, int totalWork, boolean externallyTrackedMonitoring,
            IProgressMonitor mon) {

        this.monitor = SubMonitor.convert(mon, name, totalWork);
        this.expectedTransfers = totalWork;
        this.externallyTrackedMonitoring = externallyTrackedMonitoring;
    }

    /**
     * Advances the monitor and the completed count by howMuch for work tracked outside this
     * session. A cancel is detected before any counter changes.
     */
    public void decrementTransferCount(int howMuch) {
        if (isCanceled()) {
            throw new OperationCanceledException();
        } else {
            synchronized (lock) {
                monitor.worked(howMuch);
                completedTransfers += howMuch;
                assert (completedTransfers <= expectedTransfers);
            }
            updateProgressMonitor();
        }
    }

    public final void retrieveContent(IContent content, IDownloadHandler handler) throws TeamRepositoryException {
        // The transfer is counted under the lock before the subclass runs, so speed updates
        // already see it as active.
        synchronized (lock) {
            transferCount++;
        }
        internalRetrieveContent(content, handler);
    }

    public final void storeContent(IUploadHandler handler) throws TeamRepositoryException {
        synchronized (lock) {
            transferCount++;
        }
        internalStoreContent(handler);

    }

    protected abstract void internalRetrieveContent(IContent content, IDownloadHandler handler) throws TeamRepositoryException;

    protected abstract void internalStoreContent(IUploadHandler handler) throws TeamRepositoryException;

    /**
     * Adds the bytes to the total and adds the gap since the previous call to totalTime. The first
     * call only sets lastUpdate. For example, calls at 1000 ms and then 1250 ms add 0 ms and then
     * 250 ms.
     */
    protected void logTransferredBytes(long bytes) {
        if (isCanceled()) {
            throw new OperationCanceledException();
        } else {
            synchronized (lock) {
                assert (transferCount > 0);
                long now = System.currentTimeMillis();
                if (lastUpdate == -1)
                    lastUpdate = now;
                completedBytes += bytes;
                totalTime = totalTime + (now - lastUpdate);
                lastUpdate = now;
            }
        }
        updateProgressMonitor();
    }

    /**
     * The counters change before the cancel check, so a canceled transfer still counts as
     * finished. Once the completed count reaches the expected count, done is called on the
     * monitor.
     */
    protected void logTransferCompleted() {

        synchronized (lock) {
            transferCount--;
            completedTransfers++;
            if (!this.externallyTrackedMonitoring) {
                this.monitor.worked(1);
            }

            assert (completedTransfers <= expectedTransfers);
            assert (transferCount >= 0);
        }

        if (isCanceled()) {
            throw new OperationCanceledException();
        } else {
            updateProgressMonitor();
            if (expectedTransfers == completedTransfers) {
                this.monitor.done();
            }
        }
    }

    protected void updateProgressMonitor() {
        monitor.subTask(getDownloadStats());
    }

    /**
     * Speed is refreshed first so the text uses a current figure; the speed part stays empty until
     * a speed has been computed.
     */
    protected String getDownloadStats() {
        updateTransferSpeed();
        String s;
        synchronized (lock) {

            String transferSpeedMsg = "";
            if (this.transferSpeed != null) {
                transferSpeedMsg = NLS.bind(Messages
                        .getServerString("_NoId.ProgressHandlingContentManagerSession.TransferSpeed"),
                        transferSpeed, new Object[0]);
            }

            s = NLS.bind(
                    Messages.getServerString("_NoId.ProgressHandlingContentManagerSession.TransferProgress"), ClientUtil
                            .bytesAsHumanReadable(completedBytes), new Object[] {completedTransfers, expectedTransfers,
                            (transferSpeedMsg)});
        }
        return s;
    }

    /**
     * Computes bytes per second only after time has been logged and while a transfer is active,
     * and also extends totalTime up to now. For example, 2,000,000 bytes over 4000 ms gives
     * 500,000 bytes per second. Otherwise the last speed text is kept.
     */
    void updateTransferSpeed() {
        synchronized (lock) {
            long now = System.currentTimeMillis();
            if (totalTime > 0 && transferCount > 0 && now > -1) {
                if (lastUpdate == -1)
                    lastUpdate = now;
                totalTime = totalTime + (now - lastUpdate);
                lastUpdate = now;
                // compute speed in bytes/sec
                double amt = (double)completedBytes / ((double)totalTime / 1000.0);
                transferSpeed = NLS.bind(
                        Messages
                                .getServerString("_NoId.ProgressHandlingContentManagerSession.Seconds"),
                        ClientUtil.bytesAsHumanReadable((long)amt), new Object[0]);
            }
        }
    }

    /**
     * Reads the monitor's cancel flag under the same lock that guards the counters.
     */
    public boolean isCanceled() {
        boolean canceled;
        synchronized (lock) {
            canceled = monitor.isCanceled();
        }
        return canceled;
    }

    /**
     * @return the completedTransfers
     */
    public int getCompletedTransfers() {
        synchronized (lock) {
            return completedTransfers;
        }
    }

}
