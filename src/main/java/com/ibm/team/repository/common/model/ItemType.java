package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * An item type: the EMF classes of its handles and its items. There is one registered instance per
 * type; a deserialized type resolves to it, so types compare by identity on both sides of the wire.
 */
public final class ItemType implements IItemType, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Concurrent, so types can be registered and looked up from any thread.
     */
    private static final Map<String, ItemType> TYPES_BY_NAME = new ConcurrentHashMap<String, ItemType>();

    private static final Map<EClass, ItemType> TYPES_BY_CLASS = new ConcurrentHashMap<EClass, ItemType>();

    private final String name;

    private final String namespaceURI;

    /**
     * Transient: a deserialized copy has no classes, and readResolve replaces it with the
     * registered instance, which does.
     */
    private final transient EClass handleClass;

    private final transient EClass itemClass;

    private ItemType(String name, String namespaceURI, EClass handleClass, EClass itemClass) {
        this.name = name;
        this.namespaceURI = namespaceURI;
        this.handleClass = handleClass;
        this.itemClass = itemClass;
    }

    /**
     * Registers the item type whose items are instances of itemClass and whose handles are
     * instances of handleClass. The type is named after the item class and its package.
     * 
     * @return the registered type
     */
    public static ItemType register(EClass handleClass, EClass itemClass) {
        String name = itemClass.getName();
        String namespaceURI = itemClass.getEPackage().getNsURI();
        String key = qualifiedName(name, namespaceURI);
        // The first registration under a name wins. A later call with the same name but other
        // classes returns that first type.
        ItemType type = TYPES_BY_NAME.computeIfAbsent(key, k -> new ItemType(name, namespaceURI, handleClass, itemClass));
        // Both classes map to the type so forEClass works for handles and items. putIfAbsent keeps
        // an existing mapping.
        TYPES_BY_CLASS.putIfAbsent(handleClass, type);
        TYPES_BY_CLASS.putIfAbsent(itemClass, type);
        return type;
    }

    /**
     * @return the registered type with this name and namespace URI, or null
     */
    public static ItemType getItemType(String name, String namespaceURI) {
        if (RepositoryPackage.eNS_URI.equals(namespaceURI)) {
            // the repository package registers its item types when it is first used
            RepositoryPackage.eINSTANCE.getNsURI();
        }
        return TYPES_BY_NAME.get(qualifiedName(name, namespaceURI));
    }

    /**
     * @return the registered type whose handle or item class is eClass, or null
     */
    public static ItemType forEClass(EClass eClass) {
        return TYPES_BY_CLASS.get(eClass);
    }

    private static String qualifiedName(String name, String namespaceURI) {
        // Example: "com.ibm.team.repository" and "Contributor" give
        // "com.ibm.team.repository.Contributor". A null URI gives "null.Contributor".
        return namespaceURI + '.' + name;
    }

    public String getName() {
        return name;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    /**
     * @return the namespace URI and the name, joined by a dot (e.g. "com.ibm.team.repository.Contributor")
     */
    public String getQualifiedName() {
        return qualifiedName(name, namespaceURI);
    }

    public IItemHandle createItemHandle(UUID itemId, UUID stateId) {
        // A new handle on every call; a null state id names the item rather than a state.
        ItemHandle handle = (ItemHandle) EcoreUtil.create(handleClass);
        handle.setItemId(itemId);
        handle.setStateId(stateId);
        return handle;
    }

    public IItem createItem() {
        Item item = (Item) EcoreUtil.create(itemClass);
        // Properties are defaulted first, so the id set next is not overwritten.
        Item.initializeProperties(item);
        item.setItemId(UUID.generate());
        // A new item starts as a mutable working copy with a new item id.
        item.setWorkingCopy(true);
        return item;
    }

    private Object readResolve() throws ObjectStreamException {
        // Only name and namespace travel; the type must already be registered on the receiving
        // side, or deserialization fails with InvalidObjectException.
        ItemType type = getItemType(name, namespaceURI);
        if (type == null) {
            throw new InvalidObjectException("Unknown item type " + qualifiedName(name, namespaceURI)); //$NON-NLS-1$
        }
        return type;
    }

    @Override
    public String toString() {
        return getQualifiedName();
    }
}
