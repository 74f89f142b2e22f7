package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.model.ItemType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EReference;

/**
 * Helpers about items and the model.
 */
public class ItemUtil {

    /**
     * Shared by every caller, so it is wrapped unmodifiable; a caller changing it would change it
     * for all item types.
     */
    private static final List<String> MINIMAL_PROPERTY_NAMES = Collections.unmodifiableList(Arrays.asList("itemId", IItem.STATE_ID_PROPERTY)); //$NON-NLS-1$

    /**
     * @return the names of the properties that every fetch of an item of this type returns: the
     *         item id and the state id
     */
    public static List<String> getMinimalPropertyNames(ItemType itemType) {
        // The item type is not consulted: every type gets the same two names.
        return MINIMAL_PROPERTY_NAMES;
    }

    /**
     * @return the class of the objects the reference holds. The model declares no facade classes,
     *         so this is the reference's own type.
     */
    public static EClass getTargetClassIfFacade(EReference reference) {
        // Nothing is resolved or loaded here; the declared reference type is returned as is.
        return reference.getEReferenceType();
    }
}
