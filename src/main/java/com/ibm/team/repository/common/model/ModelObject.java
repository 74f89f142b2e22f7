package com.ibm.team.repository.common.model;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;

/**
 * Base of the model classes: a dynamic EObject whose typed accessors read and write the EMF
 * features of its class by name. The EMF factory of the package creates these classes, so copies
 * and loaded objects have the same Java types.
 */
public abstract class ModelObject extends DynamicEObjectImpl {

    protected ModelObject() {
        super();
    }

    /**
     * @return the feature of this object's class with the given name
     */
    protected EStructuralFeature feature(String name) {
        // The lookup includes inherited features and runs on every call; a misspelled name throws
        // here at once instead of handing null to eGet.
        EStructuralFeature feature = eClass().getEStructuralFeature(name);
        if (feature == null) {
            throw new IllegalArgumentException(eClass().getName() + " has no feature " + name); //$NON-NLS-1$
        }
        return feature;
    }

    protected Object get(String name) {
        return eGet(feature(name));
    }

    protected void set(String name, Object value) {
        eSet(feature(name), value);
    }

    protected boolean getBoolean(String name) {
        Object value = get(name);
        // An unset or null value reads as false, the primitive default. A non-Boolean value throws
        // ClassCastException.
        return value != null && ((Boolean) value).booleanValue();
    }

    protected int getInt(String name) {
        Object value = get(name);
        // Null reads as 0, as getLong reads it as 0L.
        return value == null ? 0 : ((Integer) value).intValue();
    }

    protected long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Long) value).longValue();
    }

    protected EList getList(String name) {
        // Only for many-valued features, where eGet returns the live list; on a single-valued
        // feature the cast fails.
        return (EList) get(name);
    }
}
