package com.ibm.team.links.common;

import com.ibm.team.repository.common.IAuditableHandle;

/**
 * Handle of a link item.
 */
public interface ILinkHandle extends IAuditableHandle {
}
