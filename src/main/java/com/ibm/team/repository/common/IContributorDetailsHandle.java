package com.ibm.team.repository.common;

/**
 * Handle of a contributor details item.
 */
public interface IContributorDetailsHandle extends IAuditableHandle {
}
