package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

import org.eclipse.emf.ecore.EObject;

/**
 * Base of all handles and items. The origin (the repository the object came from) is a transient
 * feature: copies keep it, serialized forms never carry it. The immutable and protected flags are
 * plain fields, so a copy starts mutable and unprotected.
 */
public abstract class ItemHandle extends ModelObject implements IItemHandle {

    /**
     * Not copied by EcoreUtil.copy, so a copy of an immutable handle can be changed.
     */
    private boolean immutable;

    /**
     * Not copied either, so a copy may be given another origin.
     */
    private boolean originProtected;

    protected ItemHandle() {
        super();
    }

    public UUID getItemId() {
        return (UUID) get("itemId"); //$NON-NLS-1$
    }

    public void setItemId(UUID itemId) {
        set("itemId", itemId); //$NON-NLS-1$
    }

    public UUID getStateId() {
        return (UUID) get("stateId"); //$NON-NLS-1$
    }

    public void setStateId(UUID stateId) {
        set("stateId", stateId); //$NON-NLS-1$
    }

    public IItemType getItemType() {
        // Null when neither this class nor a type using it has been registered.
        return ItemType.forEClass(eClass());
    }

    public Object getOrigin() {
        return get("origin"); //$NON-NLS-1$
    }

    /**
     * Sets the origin. This is allowed on immutable objects, but once the object is protected its
     * origin can no longer change to another value.
     * 
     * @throws IllegalStateException when the object is protected and has another origin
     */
    public void setOrigin(Object origin) {
        Object oldOrigin = getOrigin();
        // Compared by identity: an equal but distinct origin object counts as a change.
        if (oldOrigin == origin) {
            return;
        }
        // A protected object whose origin is still null may receive one value; after that only the
        // same object is accepted.
        if (originProtected && oldOrigin != null) {
            throw new IllegalStateException("The origin of a protected object cannot change: " + this); //$NON-NLS-1$
        }
        // eDynamicSet bypasses the eSet override, which is why this works on immutable objects.
        eDynamicSet(feature("origin"), origin); //$NON-NLS-1$
    }

    public boolean hasStateId() {
        return getStateId() != null;
    }

    /**
     * A plain handle holds no item, so this returns null; an item returns itself.
     */
    public IItem getFullState() {
        return null;
    }

    /**
     * @return whether the other handle names the same item and the same (non-null) state
     */
    public boolean sameStateId(IItemHandle other) {
        // A null state id on this side never matches, even against another null.
        if (other == null || getStateId() == null) {
            return false;
        }
        // Both ids must match. Two handles with the same state id but a null item id on one side
        // do not match.
        return getStateId().equals(other.getStateId()) && getItemId() != null && getItemId().equals(other.getItemId());
    }

    /**
     * After this call every change through eSet/eUnset (and so every setter) throws
     * IllegalStateException.
     */
    public void makeImmutable() {
        // One way: nothing in these classes sets the flag back to false.
        immutable = true;
    }

    public boolean isImmutable() {
        return immutable;
    }

    /**
     * Locks the origin: it may be set once, then never changed to another repository.
     */
    public void protect() {
        // One way like makeImmutable; it only limits later setOrigin calls.
        originProtected = true;
    }

    @Override
    public void eSet(int featureID, Object newValue) {
        // The check comes first so that a rejected change leaves the value and any notifications
        // untouched.
        checkMutable();
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        checkMutable();
        super.eUnset(featureID);
    }

    /**
     * @throws IllegalStateException when the object is immutable
     */
    protected void checkMutable() {
        if (immutable) {
            throw new IllegalStateException("The object is immutable: " + this); //$NON-NLS-1$
        }
    }

    /**
     * Stores a reference to another item as a handle contained in this object. A full item, or a
     * handle that already belongs to another object, is replaced by a new handle with the same ids,
     * so the other object is left unchanged.
     */
    protected void setHandle(String name, IItemHandle handle) {
        Object value = handle;
        // Storing a full item would contain the item itself, and storing a handle already
        // contained elsewhere would move it out of its owner under EMF containment. A null handle
        // falls through and stores null.
        if (handle instanceof IItem || (handle instanceof EObject && ((EObject) handle).eContainer() != null)) {
            value = handle.getItemType().createItemHandle(handle.getItemId(), handle.getStateId());
        }
        set(name, value);
    }

    @Override
    public String toString() {
        UUID itemId = getItemId();
        UUID stateId = getStateId();
        // An unset id prints as "null", so this is usable on partly built handles.
        return eClass().getName() + "[itemId=" + (itemId == null ? null : itemId.getUuidValue()) //$NON-NLS-1$
                + ", stateId=" + (stateId == null ? null : stateId.getUuidValue()) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
