/*
 * Java class of the repository root item; it has no accessors beyond those of SimpleItem.
 */
package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IRepositoryRoot;

/**
 * The repository root item.
 */
public class RepositoryRoot extends SimpleItem implements IRepositoryRoot {

    protected RepositoryRoot() {
        super();
    }
}
