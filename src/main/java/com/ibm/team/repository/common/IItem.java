package com.ibm.team.repository.common;

/**
 * An item: the handle together with the values of its properties. An item fetched with only some of
 * its properties is partial; the others are not set.
 */
public interface IItem extends IItemHandle {

    /**
     * These names can be passed to isPropertySet. On a partial item, a property that was not
     * fetched is unset, and unset is different from set to null.
     */
    public static final String STATE_ID_PROPERTY = "stateId"; //$NON-NLS-1$

    public static final String MODIFIED_PROPERTY = "modified"; //$NON-NLS-1$

    public static final String MODIFIED_BY_PROPERTY = "modifiedBy"; //$NON-NLS-1$

    /**
     * @return a handle to this item, without state id
     */
    public IItemHandle getItemHandle();

    /**
     * @return whether this is a working copy, which may be changed and saved
     */
    public boolean isWorkingCopy();

    /**
     * @return a new working copy with the values of this item
     */
    public IItem getWorkingCopy();

    /**
     * @return whether the named property holds a value (possibly null) in this object
     */
    public boolean isPropertySet(String propertyName);

    /**
     * @return whether every property holds a value
     */
    public boolean isComplete();
}
