package com.ibm.team.repository.common;

/**
 * The type of an item. There is one instance per type, so types compare by identity.
 */
public interface IItemType {

    /**
     * @return the simple name of the type, e.g. "Contributor"
     */
    public String getName();

    /**
     * @return the namespace URI of the model that defines the type
     */
    public String getNamespaceURI();

    /**
     * @return a new handle of this type
     */
    public IItemHandle createItemHandle(UUID itemId, UUID stateId);

    /**
     * @return a new working copy of this type with a new item id and every property set to its default
     */
    public IItem createItem();
}
