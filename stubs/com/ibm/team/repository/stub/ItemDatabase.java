// Stand-in for the repository server: the items it keeps, in memory.
package com.ibm.team.repository.stub;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;

/**
 * The items of the stand-in by item id, each with its states by state id in the order they were saved
 * (the last one is the current state). Items are copied on the way in and on the way out, so a caller
 * may change what it gets without changing the stored states.
 */
public class ItemDatabase {

    private final Map<UUID, LinkedHashMap<UUID, IItem>> items = new HashMap<>();

    /** Stores a new state of an item; the item must carry its item id and state id. */
    public synchronized void put(IItem item) {
        if (item.getItemId() == null || item.getStateId() == null)
            throw new IllegalArgumentException("an item needs an item id and a state id to be stored");
        items.computeIfAbsent(item.getItemId(), k -> new LinkedHashMap<>()).put(item.getStateId(), copy(item));
    }

    /** The current state of the item, or null when there is no such item. */
    public synchronized IItem getCurrent(UUID itemId) {
        LinkedHashMap<UUID, IItem> states = items.get(itemId);
        IItem current = null;
        if (states != null) {
            for (IItem state : states.values())
                current = state;
        }
        return copy(current);
    }

    /** The given state of the item, or null when there is no such state. */
    public synchronized IItem getState(UUID itemId, UUID stateId) {
        LinkedHashMap<UUID, IItem> states = items.get(itemId);
        return states == null ? null : copy(states.get(stateId));
    }

    private static IItem copy(IItem item) {
        return item == null ? null : (IItem) EcoreUtil.copy((EObject) item);
    }
}
