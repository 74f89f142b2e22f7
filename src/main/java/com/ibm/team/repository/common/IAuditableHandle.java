package com.ibm.team.repository.common;

/**
 * Handle of an item whose states are all kept by the repository.
 */
public interface IAuditableHandle extends IManagedItemHandle {
}
