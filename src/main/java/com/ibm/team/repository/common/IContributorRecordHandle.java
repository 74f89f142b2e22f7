package com.ibm.team.repository.common;

/**
 * Handle of a contributor record.
 */
public interface IContributorRecordHandle extends IAuditableHandle {
}
