package com.ibm.team.repository.common;

/**
 * Handle of a contributor (a user of the repository).
 */
public interface IContributorHandle extends IAuditableHandle {
}
