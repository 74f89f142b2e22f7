package com.ibm.team.repository.common;

import java.util.List;

/**
 * Result of a fetch that reports missing items instead of failing.
 */
public interface IFetchResult {

    public List getRetrievedItems();

    public List getNotFoundItems();

    public List getPermissionDeniedItems();

    /**
     * @return the not found entries, then the permission denied ones
     */
    public List getMissingItems();

    /**
     * Covers both not found and permission denied entries, the same ones getMissingItems returns.
     */
    public boolean hasMissingItems();

    public boolean hasNotFoundItems();

    public boolean hasPermissionDeniedItems();
}
