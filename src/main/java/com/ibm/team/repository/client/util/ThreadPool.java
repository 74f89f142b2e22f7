package com.ibm.team.repository.client.util;

import com.ibm.team.repository.client.internal.nls.Messages;
import com.ibm.team.repository.common.util.NLS;

import java.util.LinkedList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * This implements a simple thread pool for processing a list of tasks
 * in parallel. 
 */
public class ThreadPool  {
     
    private static final String EMPTY_STRING = ""; //$NON-NLS-1$

    /**
     * A task is a runnable job that has the possibility of throwing a
     * core exception
     */
    public interface Task {
        /**
         * Run the current task with the given progress monitor.
         * Task can return an IStatus result.
         *
         * @param monitor progress monitor for the task, should not be null
         * @return an IStatus result of the job, or null if no status
         * @throws CoreException
         */
        public IStatus run(IProgressMonitor monitor) throws CoreException;
    }
    
    /**
     * List of tasks that need to be completed by the job.
     */
    LinkedList<Task> tasks = new LinkedList<Task>();
    /**
     * List of status objects from jobs that have failed.
     */
    MultiStatus errorStatus = new MultiStatus("com.ibm.team.repository.client", //$NON-NLS-1$
                                              IStatus.OK, EMPTY_STRING, null);
    /**
     * This controls whether failures are allowed to continue in the pool
     */
    private boolean allowFailures;

    /**
     * Keep track of the allowed concurrent shares
     */
    PoolJob[] jobs;

    protected static class PoolJob extends Job {
        ThreadPool owner;
        protected Task nextTask;
        protected IStatus lastStatus;
        public PoolJob(int index, ThreadPool pool) {
            super(Messages.getServerString("_NoId.ThreadPool.DownloadJob")); //$NON-NLS-1$
            setSystem(true);
            owner = pool;
        }

        @Override
        public boolean belongsTo(Object family) {
            if (family == owner)
                return true;
            return false;
        }

        @Override
        protected IStatus run(IProgressMonitor monitor) {
            // The counter is raised when the job starts and lowered by the done listener, so
            // join() can wait until every listener callback has finished, not just until the job
            // manager reports the family idle.
            synchronized (owner.unfinishedJobsLock) {
                owner.unfinishedJobs++;
            }
            
            // A job is only scheduled after nextTask is set, either by addTask or by reschedule.
            if (nextTask == null)
                throw new IllegalStateException("A PoolJob should never be scheduled without a task"); //$NON-NLS-1$
            // Every exception from the task is turned into lastStatus, so the job itself always
            // reports OK and failures reach the pool only through taskComplete.
            try {
                lastStatus = nextTask.run(monitor);
            } catch (OperationCanceledException oce) {
                lastStatus = Status.CANCEL_STATUS;
            } catch (CoreException ce) {
                lastStatus = new MultiStatus("com.ibm.team.repository.client", IStatus.OK, //$NON-NLS-1$
                                             new IStatus[]{ce.getStatus()},
                                             Messages.
                                                 getServerString("ThreadPool.ThreadPoolException"), //$NON-NLS-1$
                                             ce);
            } catch (Exception e) {
                lastStatus = new Status(IStatus.ERROR, "com.ibm.team.repository.client", IStatus.OK, //$NON-NLS-1$
                                        Messages.
                                            getServerString("ThreadPool.ThreadPoolException"), //$NON-NLS-1$
                                        e);
            }
            
            // The task's own result travels in lastStatus; returning it here would make the job
            // framework report task failures a second time.
            return Status.OK_STATUS;
        }

        @Override
        public String toString() {
            String status = null;
            switch(super.getState()) {
            case Job.NONE:
                status = Messages.getServerString("_NoId.ThreadPool.None"); //$NON-NLS-1$
                break;
            case Job.SLEEPING:
                status = Messages.getServerString("_NoId.ThreadPool.Sleeping"); //$NON-NLS-1$
                break;
            case Job.WAITING:
                status = Messages.getServerString("_NoId.ThreadPool.Waiting"); //$NON-NLS-1$
                break;
            case Job.RUNNING:
                status = Messages.getServerString("_NoId.ThreadPool.Running"); //$NON-NLS-1$
                break;
            default:
                status = Messages.getServerString("_NoId.ThreadPool.Unexpected"); //$NON-NLS-1$
                break;
            }
            return NLS.bind("ThreadPool.PoolJob[name=\"{0}\",{1}]", getName(), status); //$NON-NLS-1$
        }
    }

    /**
     * Runs after each job ends: it hands the finished task's status to the pool and then pulls the
     * next queued task onto the same job.
     */
    private final IJobChangeListener jobListener = new JobChangeAdapter() {
        @Override
        public void done(IJobChangeEvent event) {
            try {
                PoolJob job = (PoolJob) event.getJob();
                taskComplete(job, job.nextTask, job.lastStatus);
            } finally {
                // Lowered in finally so that a throwing taskComplete cannot leave join() waiting
                // forever; not for a job cancelled before it ran, which never raised it.
                synchronized (unfinishedJobsLock) {
                    if (!event.getResult().matches(IStatus.CANCEL))
                        unfinishedJobs--;
                    unfinishedJobsLock.notifyAll();
                }
            }
            
            super.done(event);
        }
    };

    private final Object unfinishedJobsLock = new Object();
    private int unfinishedJobs = 0;
        
    /**
     * Create a new ThreadPool with a fixed number of threads.
     *
     * @param threadCount the number of threads to run.
     * @param allowFailingTasks if false a task failure will cause the thread pool to stop processing
     */
    public ThreadPool(int threadCount, boolean allowFailingTasks) {
        if (threadCount < 1)
            throw new IllegalArgumentException("threadCount must be positive"); //$NON-NLS-1$
        allowFailures = allowFailingTasks;
        jobs = new PoolJob[threadCount];
    }

    /**
     * Signal that a task has completed.
     * @param job The job that ran the task
     * @param task The task that completed        
     * @param status The resulting status
     */
    protected void taskComplete(PoolJob job, Task task, IStatus status) {
        // A null or OK status counts as success and is not recorded.
        if (status != null && !status.isOK())
            recordStatusFailure(status);

        // Runs even after a failure; if recordStatusFailure cleared the queue, this only clears
        // the job's nextTask.
        reschedule(job);
    }

    private void recordStatusFailure(IStatus status) {
        boolean cancelJobs;
        synchronized (tasks) {
            assert !status.isOK();
            // Terminate any waiting tasks, and any unscheduled tasks
            cancelJobs = !allowFailures || status.matches(IStatus.CANCEL);
            if (cancelJobs) {
                // Queued tasks are dropped so that reschedule finds nothing more to run.
                tasks.clear();
            }
            setCancellation(status);
        }
        // The jobs are cancelled outside the tasks monitor: their done listeners, which the job
        // manager runs under a lock of each job, take that monitor in reschedule. For the same
        // reason an ended job (state NONE, perhaps in its own done listener) is not cancelled.
        if (cancelJobs) {
            for (int i =0; i < jobs.length; i++) {
                if (jobs[i] != null && jobs[i].getState() != Job.NONE)
                    jobs[i].cancel();
            }
        }
    }

    /**
     * Cause the thread pool to cancel whatever it is working on.
     * @param status
     */
    public void setCancellation(IStatus status) {
        synchronized (tasks) {
            // A cancel that arrives after the pool has already failed is not recorded, so the
            // original errors are the ones reported.
            if (status.matches(IStatus.CANCEL)) {
                if (!errorStatus.isOK()) {
                    // Already failing, only wake up any waiters
                    tasks.notifyAll();
                    return;
                }
            } else {
                // A real error replaces an earlier cancellation, so callers see the error rather
                // than a plain cancel.
                if (errorStatus.matches(IStatus.CANCEL))
                    // Wipe out any previous cancellation records
                    errorStatus = new MultiStatus("com.ibm.team.repository.client",  //$NON-NLS-1$
                                                  IStatus.OK, EMPTY_STRING, null);
            }
            errorStatus.add(status);
            if (!status.isOK())
                // Wake up any waiters so they see the pool is dead
                tasks.notifyAll();
        }
    }

    /**
     * Add an additional task to the thread pool to be processed.
     *
     * @param task    The task to add
     *
     * @exception CoreException
     */
    public void addTask(Task task) throws CoreException {
        synchronized (tasks) {
            // Once the pool has stopped, adding a task rethrows the recorded failure instead of
            // queueing work.
            handleCancelled();
            for (int i =0; i < jobs.length; i++) {
                if (jobs[i] == null) {
                    jobs[i] = new PoolJob(i, this);
                    jobs[i].addJobChangeListener(jobListener);
                }
                // A job that is not running and has no nextTask is idle and takes the task
                // directly. Otherwise the task waits in the queue.
                if (jobs[i].getState() != Job.RUNNING && jobs[i].nextTask == null) {
                        jobs[i].nextTask = task;
                        jobs[i].lastStatus = null;
                        jobs[i].schedule();
                        return;
                }
            }
            // All jobs are busy, so the task waits in the queue until reschedule takes it.
            tasks.add(task);
        }
    }
    
    /**
     * Reschedule a job if there are additional task in the queue.
     * 
     */
    protected void reschedule(PoolJob job){
        synchronized (tasks) {
            if (tasks.isEmpty()) {
                job.nextTask =null;
                return; 
            }
            job.nextTask = tasks.removeFirst();
            job.lastStatus = null;
            job.schedule();
            // Wakes join(), which waits for the queue to empty.
            tasks.notifyAll();
        }

    }
    
    /**
     * Wait for outstanding tasks to complete before proceeding.
     * 
     * @exception InterruptedException
     */
    public void join() throws InterruptedException {
        // Waits first for the queue to drain, then for the job family, then for the last done
        // callbacks. Jobs rescheduled from the listener are covered by the counter wait.
        synchronized (tasks) {
            while (!tasks.isEmpty()) {
                tasks.wait();
            }
        }
        
        Job.getJobManager().join(this, null);

        synchronized (unfinishedJobsLock) {
            while (unfinishedJobs > 0) {
                unfinishedJobsLock.wait();
            }
        }
    }
    
    private void handleCancelled() throws CoreException {
        synchronized (tasks) {
            // When failures are allowed, ordinary errors only accumulate and never stop new tasks;
            // only a cancel does.
            if (!errorStatus.isOK() && (!allowFailures || errorStatus.matches(IStatus.CANCEL)))
                if(isCanceled()) {
                    throw new OperationCanceledException();
                } else {
                    IStatus[] children = errorStatus.getChildren();
                    // A single error is rethrown as it is. Several errors are wrapped in one
                    // MultiStatus whose message carries the error count.
                    if (children.length == 1)
                        throw new CoreException(children[0]);
                    throw new CoreException(new MultiStatus("com.ibm.team.repository.client", //$NON-NLS-1$
                                                            IStatus.OK, children,
                                                            NLS.bind
                                                            (Messages.getServerString
                                                                 ("ThreadPool.ErrorMessage"), //$NON-NLS-1$
                                                             children.length), 
                                                            null));
                }
        }
    }

    public boolean isCanceled() {
        synchronized (tasks) {
            if(errorStatus.isOK())
                return false;
            
            // A pool is cancelled only when every recorded child matches CANCEL, because
            // setCancellation drops cancel records once a real error is added.
            return errorStatus.matches(IStatus.CANCEL);
        }
    }

    /**
     * Return any error status from processing.
     * 
     * @return an array of IStatus objects, one per error that occurred.
     *         Returns an empty array if no failures occurred.
     */
    public IStatus[] getErrorStatus() {
        synchronized (tasks) {
            return errorStatus.getChildren();
        }
    }
}
