package com.ibm.team.repository.common;

/**
 * The root item of a repository; its item id is the repository id.
 */
public interface IRepositoryRoot extends IManagedItem {
}
