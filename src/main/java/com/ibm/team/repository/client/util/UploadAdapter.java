/*
 * Supplies default IUploadHandler callbacks that a subclass can override one at a time: start,
 * cancel and completion do nothing, and a failure returns false.
 */
package com.ibm.team.repository.client.util;

import com.ibm.team.repository.client.IUploadHandler;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class UploadAdapter implements IUploadHandler {

    public void uploadCanceled() throws TeamRepositoryException {
        // No-op
    }

    public boolean uploadFailed(TeamRepositoryException ex, IProgressMonitor monitor) {
        // The exception and monitor are ignored, so each failure gets the same false result.
        return false;
    }

    public void uploadStart() throws TeamRepositoryException {
        // No-op
    }

    public void uploadCompleted(IContent newContent) throws TeamRepositoryException {
        // No-op
    }

}
