// Stand-in for the repository server: the items it keeps, in memory.
package com.ibm.team.repository.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryFactory;

/**
 * The items of the stand-in by item id (in the order they were created), each with its states by state
 * id in the order they were saved (the last one is the current state). Items are copied on the way in
 * and on the way out, so a caller may change what it gets without changing the stored states. A new
 * contributor gets a contributor record of its own that lists it.
 */
public class ItemDatabase {

    private final Map<UUID, LinkedHashMap<UUID, IItem>> items = new LinkedHashMap<>();

    /** Stores a new state of an item; the item must carry its item id and state id. */
    public synchronized void put(IItem item) {
        if (item.getItemId() == null || item.getStateId() == null)
            throw new IllegalArgumentException("an item needs an item id and a state id to be stored");
        boolean created = !items.containsKey(item.getItemId());
        items.computeIfAbsent(item.getItemId(), k -> new LinkedHashMap<>()).put(item.getStateId(), copy(item));
        if (created && item instanceof IContributor) {
            ContributorRecord record = RepositoryFactory.eINSTANCE.createContributorRecord();
            record.setItemId(UUID.generate());
            record.getIdentities().add(IContributorIdentity.FACTORY.create(item.getItemId()));
            save(record, null);
        }
    }

    /**
     * Stores the item as a new state of its item (a new item when there is none): a new state id, the
     * time and the contributor of the change, and the current state as its predecessor.
     *
     * @return the stored state
     */
    public synchronized IItem save(IItem item, IContributorHandle modifiedBy) {
        IItem current = getCurrent(item.getItemId());
        Item state = (Item) copy(item);
        state.setStateId(UUID.generate());
        state.setModified(new Date());
        state.setModifiedBy(modifiedBy);
        if (state instanceof Auditable auditable) {
            auditable.setPredecessor(current == null ? null : (IAuditableHandle) ((Item) current).getStateHandle());
            auditable.setMergePredecessor(null);
            auditable.setWorkingCopyPredecessor(null);
            auditable.setWorkingCopyMergePredecessor(null);
        }
        put(state);
        return copy(state);
    }

    /** Removes the item with all its states; false when there is no such item. */
    public synchronized boolean delete(UUID itemId) {
        return items.remove(itemId) != null;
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

    /**
     * The state the handle names (the current one when it names none), or null when there is no
     * such state of an item of the handle's type.
     */
    public synchronized IItem get(IItemHandle handle) {
        IItem item = handle.getStateId() == null ? getCurrent(handle.getItemId())
                : getState(handle.getItemId(), handle.getStateId());
        return item != null && item.getItemType() == handle.getItemType() ? item : null;
    }

    /** The states of the item, oldest first; empty when there is no such item. */
    public synchronized List<IItem> getStates(UUID itemId) {
        List<IItem> result = new ArrayList<>();
        LinkedHashMap<UUID, IItem> states = items.get(itemId);
        if (states != null) {
            for (IItem state : states.values())
                result.add(copy(state));
        }
        return result;
    }

    /** The current states of the items of the type, in the order the items were created. */
    public synchronized List<IItem> getCurrentItems(IItemType type) {
        List<IItem> result = new ArrayList<>();
        for (UUID itemId : items.keySet()) {
            IItem current = getCurrent(itemId);
            if (current.getItemType() == type)
                result.add(current);
        }
        return result;
    }

    private static IItem copy(IItem item) {
        return item == null ? null : (IItem) EcoreUtil.copy((EObject) item);
    }
}
