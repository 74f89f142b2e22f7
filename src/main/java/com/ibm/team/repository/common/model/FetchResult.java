package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IFetchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.common.util.EList;

/**
 * Result of a fetch: the retrieved items, and the handles that were not found or not readable.
 * The three lists contain their elements.
 */
public class FetchResult extends ModelObject implements IFetchResult {

    protected FetchResult() {
        super();
    }

    public EList getRetrievedItems() {
        return getList("retrievedItems"); //$NON-NLS-1$
    }

    public EList getNotFoundItems() {
        return getList("notFoundItems"); //$NON-NLS-1$
    }

    public EList getPermissionDeniedItems() {
        return getList("permissionDeniedItems"); //$NON-NLS-1$
    }

    public List getMissingItems() {
        // A copy, not-found handles first and then permission-denied ones. Later changes to either
        // list do not show in it, and it cannot be changed.
        List result = new ArrayList(getNotFoundItems());
        result.addAll(getPermissionDeniedItems());
        return Collections.unmodifiableList(result);
    }

    public boolean hasMissingItems() {
        // True when either list is non-empty; the missing list is not built.
        return hasNotFoundItems() || hasPermissionDeniedItems();
    }

    public boolean hasNotFoundItems() {
        return !getNotFoundItems().isEmpty();
    }

    public boolean hasPermissionDeniedItems() {
        return !getPermissionDeniedItems().isEmpty();
    }
}
