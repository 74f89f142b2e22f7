package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;

import java.util.ArrayList;
import java.util.Date;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Base of all items. Every persistent feature is a property; a property is present when it is set
 * (possibly to null), so a partial item simply leaves the missing properties unset. The working
 * copy flag is a plain field: copies of a working copy are not working copies.
 */
public abstract class Item extends ItemHandle implements IItem {

    /**
     * A plain field, not a feature, so EcoreUtil.copy does not carry it over; a copy starts false.
     */
    private boolean workingCopy;

    private boolean shared;

    protected Item() {
        super();
    }

    public boolean isWorkingCopy() {
        return workingCopy;
    }

    public void setWorkingCopy(boolean workingCopy) {
        // An immutable item cannot change its working copy flag either.
        checkMutable();
        this.workingCopy = workingCopy;
    }

    public Date getModified() {
        return (Date) get("modified"); //$NON-NLS-1$
    }

    public void setModified(Date modified) {
        set("modified", modified); //$NON-NLS-1$
    }

    public void setModifiedBy(IContributorHandle modifiedBy) {
        setHandle("modifiedBy", modifiedBy); //$NON-NLS-1$
    }

    public IItemHandle getItemHandle() {
        // A null state id makes the handle name the item, not one of its states. Each call builds
        // a new handle.
        return getItemType().createItemHandle(getItemId(), null);
    }

    public IItemHandle getStateHandle() {
        return getItemType().createItemHandle(getItemId(), getStateId());
    }

    @Override
    public IItem getFullState() {
        return this;
    }

    public IItem getWorkingCopy() {
        // The copy is mutable and not shared, because those flags are plain fields too. That lets
        // the setter below succeed even when this item is immutable.
        Item copy = (Item) EcoreUtil.copy(this);
        copy.setWorkingCopy(true);
        return copy;
    }

    public boolean isPropertySet(String propertyName) {
        // An unknown name gives false rather than an exception.
        EStructuralFeature feature = eClass().getEStructuralFeature(propertyName);
        return feature != null && isProperty(feature) && eIsSet(feature);
    }

    public boolean isComplete() {
        for (EStructuralFeature feature : eClass().getEAllStructuralFeatures()) {
            if (isProperty(feature) && !eIsSet(feature)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks this item as the shared instance that an item store hands out. It is immutable, and
     * adding it to a containment list (a fetch result, say) does not make that list its container,
     * so one shared instance can be listed in any number of results.
     */
    public void makeShared() {
        // Nothing in these classes resets either flag, so sharing is permanent.
        makeImmutable();
        shared = true;
    }

    @Override
    public NotificationChain eBasicSetContainer(InternalEObject newContainer, int newContainerFeatureID, NotificationChain msgs) {
        // Returning without setting a container means EMF does not pull the item out of the list
        // that held it before; it stays in every list it was added to, and its eContainer stays
        // null.
        if (shared) {
            return msgs;
        }
        return super.eBasicSetContainer(newContainer, newContainerFeatureID, msgs);
    }

    /**
     * @return whether the feature is a property: persistent, changeable and not derived
     */
    static boolean isProperty(EStructuralFeature feature) {
        // Transient features such as the origin are not properties, so they are neither defaulted
        // here nor checked by isComplete.
        return !feature.isTransient() && feature.isChangeable() && !feature.isDerived();
    }

    /**
     * Sets every property of the item to its default value (many-valued ones to an empty list), so
     * the item is complete.
     */
    static void initializeProperties(EObject item) {
        for (EStructuralFeature feature : item.eClass().getEAllStructuralFeatures()) {
            if (isProperty(feature)) {
                // Goes through eSet, so the item must still be mutable; the id features are reset
                // to their defaults too, so this has to run before the ids are set.
                item.eSet(feature, feature.isMany() ? new ArrayList() : feature.getDefaultValue());
            }
        }
    }
}
