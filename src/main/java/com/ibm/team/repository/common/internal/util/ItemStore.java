package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * A store of items keyed by item id or by state id.
 * <p>
 * For each key the store keeps the current immutable state, the set of properties it holds (null
 * when complete) and a <i>shared</i> instance: one long-lived immutable object per key whose
 * content is replaced in place when a newer state arrives. getItem, getItems and putItem return the
 * shared instances; {@link #getImmutableItem(IItem)} maps a shared instance to its current state.
 * Adds, updates and removes are reported to {@link #notifyItemChanged(IItem, IItem, IItem)} (with a
 * null before state for an add and a null after state for a remove), and the sizes to the
 * statistics hooks when {@link #statisticsEnabled()}.
 */
public abstract class ItemStore {

    /**
     * The current immutable state of each shared instance handed out by any store.
     */
    private static final Map<IItem, IItem> IMMUTABLE_STATES = Collections.synchronizedMap(new WeakHashMap<IItem, IItem>());

    /**
     * shared is fixed for the entry's life; state, properties and size change on each accepted
     * put. size stays 0 unless statistics were on when it was last set.
     */
    private static final class Entry {
        final Item shared;
        IItem state;
        Set properties;
        long size;

        Entry(Item shared) {
            this.shared = shared;
        }
    }

    private final boolean useItemId;

    private final boolean notifyChanges;

    /**
     * Guarded by this; every method that touches it is synchronized.
     */
    private final Map<UUID, Entry> entries = new HashMap<UUID, Entry>();

    /**
     * Calls no hook.
     * 
     * @param useItemId key the store by item id (true) or by state id (false)
     * @param notifyChanges report adds, updates and removes to notifyItemChanged
     */
    public ItemStore(boolean useItemId, boolean notifyChanges) {
        this.useItemId = useItemId;
        this.notifyChanges = notifyChanges;
    }

    /**
     * Called when an item is added (beforeState null), updated, or removed (afterState null).
     */
    protected abstract void notifyItemChanged(IItem sharedItem, IItem beforeState, IItem afterState);

    /**
     * Called when items are added or grow; size is an estimate in bytes.
     */
    protected abstract void notifyIncrease(IItemType itemType, long size, long count);

    /**
     * Called when items are removed or shrink; size is an estimate in bytes.
     */
    protected abstract void notifyDecrease(IItemType itemType, long size, long count);

    /**
     * @return whether the statistics hooks are called
     */
    protected abstract boolean statisticsEnabled();

    protected boolean usesItemId() {
        return useItemId;
    }

    /**
     * @return the shared instance stored for the handle's key, or null
     */
    public synchronized IItem getItem(IItemHandle itemHandle) {
        Entry entry = getEntry(itemHandle);
        return entry == null ? null : entry.shared;
    }

    /**
     * @return a new list of the shared instances of the given type
     */
    public synchronized List getItems(IItemType itemType) {
        List result = new ArrayList();
        for (Entry entry : entries.values()) {
            // Item types are compared with ==, so one IItemType object per type is assumed.
            if (entry.shared.getItemType() == itemType) {
                result.add(entry.shared);
            }
        }
        return result;
    }

    /**
     * @return a copy of the properties stored for the handle's key; null when the stored item is
     *         complete or nothing is stored
     */
    protected synchronized Set getProperties(IItemHandle itemHandle) {
        Entry entry = getEntry(itemHandle);
        if (entry == null || entry.properties == null) {
            return null;
        }
        // A copy, so callers cannot change the stored set.
        return new HashSet(entry.properties);
    }

    /**
     * @return the names of the properties the item holds, or null when it is complete
     */
    public static Set getProperties(IItem item) {
        // Null stands for all properties, the same convention contains and addAll use.
        if (item == null || item.isComplete()) {
            return null;
        }
        Set result = new HashSet();
        EObject object = (EObject) item;
        for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {
            if (isProperty(feature) && object.eIsSet(feature)) {
                result.add(feature.getName());
            }
        }
        return result;
    }

    /**
     * @return the current state of a shared instance, the item itself when it is immutable, or null
     *         (for a working copy, say)
     */
    public static IItem getImmutableItem(IItem item) {
        if (item == null) {
            return null;
        }
        // Shared instances are checked first. They are immutable too, but must resolve to their
        // current state, not to themselves.
        IItem state = IMMUTABLE_STATES.get(item);
        if (state != null) {
            return state;
        }
        if (item instanceof ItemHandle && ((ItemHandle) item).isImmutable()) {
            return item;
        }
        return null;
    }

    /**
     * @return whether the stored properties cover the requested ones (null means all properties)
     */
    protected static boolean contains(Set storedProperties, Set requestedProperties) {
        if (storedProperties == null) {
            return true;
        }
        // A null request means all properties, which only a complete store (null) covers. Stored
        // {a, b} covers {a} but not null.
        return requestedProperties != null && storedProperties.containsAll(requestedProperties);
    }

    /**
     * @return the union of both property sets, or null (all properties) when either is null
     */
    protected static Set addAll(Set properties, Set moreProperties) {
        // Joining with the complete set gives the complete set.
        if (properties == null || moreProperties == null) {
            return null;
        }
        Set result = new HashSet(properties);
        result.addAll(moreProperties);
        return result;
    }

    /**
     * Puts each item; see {@link #putItem(IItem, boolean)}.
     * 
     * @return the shared instances, parallel to the items, with null where an update was rejected
     */
    public synchronized List putItems(List items, boolean ignoreStateOrderLogic) {
        // Done in order under one lock, so the result lines up with the input list.
        List result = new ArrayList(items.size());
        for (Iterator i = items.iterator(); i.hasNext();) {
            result.add(putItem((IItem) i.next(), ignoreStateOrderLogic));
        }
        return result;
    }

    /**
     * Stores a state of an item. A new key gets a new shared instance. A state with the same state
     * id as the stored one adds the properties it holds that the stored one lacks. Another state
     * replaces the stored one, unless the state order is checked and it was modified before the
     * stored one: then it is rejected.
     * 
     * @return the shared instance, or null when the state was rejected or has no key
     */
    protected synchronized Object putItem(IItem item, boolean ignoreStateOrderLogic) {
        // An item with no key is ignored and yields null.
        UUID key = useItemId ? item.getItemId() : item.getStateId();
        if (key == null) {
            return null;
        }
        // A shared instance passed back in resolves to its current state. A mutable item is
        // copied, so later changes to it do not reach the store.
        IItem state = immutableState(item);
        Entry entry = entries.get(key);
        if (entry == null) {
            // The shared instance is a copy because its content is overwritten in place later,
            // while the stored state must stay as it is.
            Item shared = (Item) EcoreUtil.copy((EObject) state);
            makeImmutable(shared);
            shared.protect();
            shared.makeShared();
            entry = new Entry(shared);
            entry.state = state;
            entry.properties = getProperties(state);
            entries.put(key, entry);
            // Mapped before notifying, so a hook calling getImmutableItem on the shared instance
            // gets this state.
            IMMUTABLE_STATES.put(shared, state);
            if (statisticsEnabled()) {
                // An entry added while statistics are off keeps size 0, so a later decrease for it
                // reports 0 bytes.
                entry.size = estimateSize((EObject) state);
                notifyIncrease(shared.getItemType(), entry.size, 1);
            }
            if (notifyChanges) {
                notifyItemChanged(shared, null, state);
            }
            return shared;
        }
        IItem beforeState = entry.state;
        IItem afterState;
        // Same state id means the same version of the item, differing only in which properties
        // were fetched.
        if (state.getStateId() != null && state.getStateId().equals(beforeState.getStateId())) {
            // A complete state gives null, which a partial entry does not cover, so a complete
            // state always merges in.
            if (contains(entry.properties, getProperties(state))) {
                // nothing new
                return entry.shared;
            }
            // Stored values win; only unset properties are filled from the new state.
            afterState = merge(beforeState, state);
        } else {
            // Rejected only when both dates are known and the new one is earlier. A missing date,
            // an equal date, or ignoreStateOrderLogic lets the state replace the stored one.
            if (!ignoreStateOrderLogic && isOlder(state, beforeState)) {
                return null;
            }
            afterState = state;
        }
        // Done in place, so every holder of the shared instance sees the new content.
        replaceContent(entry.shared, afterState);
        entry.state = afterState;
        entry.properties = getProperties(afterState);
        // Must follow the content, or getImmutableItem would return the previous state.
        IMMUTABLE_STATES.put(entry.shared, afterState);
        if (statisticsEnabled()) {
            long size = estimateSize((EObject) afterState);
            // Count 0 because the number of items is unchanged; only the byte estimate moves from
            // the old size to the new.
            notifyDecrease(entry.shared.getItemType(), entry.size, 0);
            notifyIncrease(entry.shared.getItemType(), size, 0);
            entry.size = size;
        }
        if (notifyChanges) {
            notifyItemChanged(entry.shared, beforeState, afterState);
        }
        return entry.shared;
    }

    /**
     * Removes the entry stored for the handle's key, if any.
     */
    public synchronized void removeItem(IItemHandle itemHandle) {
        UUID key = key(itemHandle);
        if (key == null) {
            return;
        }
        // The shared instance stays in IMMUTABLE_STATES until it is collected, so holders can
        // still resolve it to its last state.
        Entry entry = entries.remove(key);
        if (entry == null) {
            return;
        }
        if (statisticsEnabled()) {
            notifyDecrease(entry.shared.getItemType(), entry.size, 1);
        }
        if (notifyChanges) {
            notifyItemChanged(entry.shared, entry.state, null);
        }
    }

    public synchronized void removeItems(List itemHandles) {
        for (Iterator i = itemHandles.iterator(); i.hasNext();) {
            removeItem((IItemHandle) i.next());
        }
    }

    private UUID key(IItemHandle itemHandle) {
        // A handle whose key is null matches nothing.
        return useItemId ? itemHandle.getItemId() : itemHandle.getStateId();
    }

    private Entry getEntry(IItemHandle itemHandle) {
        UUID key = key(itemHandle);
        return key == null ? null : entries.get(key);
    }

    private static boolean isProperty(EStructuralFeature feature) {
        // Only these features take part in property sets, merging, content replacement and size
        // estimates.
        return !feature.isTransient() && feature.isChangeable() && !feature.isDerived();
    }

    /**
     * @return the item if it is immutable and not a shared instance, otherwise an immutable copy
     */
    private static IItem immutableState(IItem item) {
        // A shared instance resolves to its current state, so it never becomes an entry's state
        // itself.
        IItem state = IMMUTABLE_STATES.get(item);
        if (state != null) {
            return state;
        }
        // Every item here must be an ItemHandle; any other type throws ClassCastException.
        if (((ItemHandle) item).isImmutable()) {
            return item;
        }
        // Copied before freezing, so the caller's item stays mutable.
        Item copy = (Item) EcoreUtil.copy((EObject) item);
        makeImmutable(copy);
        return copy;
    }

    /**
     * @return a new immutable state with the properties of the stored state, plus those of the other
     *         state (of the same item and state id) that the stored one lacks
     */
    private static IItem merge(IItem storedState, IItem otherState) {
        // Both are copied. Setting a contained value moves it from its container, which would
        // alter the immutable states.
        EObject merged = EcoreUtil.copy((EObject) storedState);
        EObject other = EcoreUtil.copy((EObject) otherState);
        for (EStructuralFeature feature : merged.eClass().getEAllStructuralFeatures()) {
            if (isProperty(feature) && !merged.eIsSet(feature) && other.eIsSet(feature)) {
                merged.eSet(feature, other.eGet(feature));
            }
        }
        makeImmutable((Item) merged);
        return (IItem) merged;
    }

    /**
     * @return whether the state was modified before the stored state (both modification dates known)
     */
    private static boolean isOlder(IItem state, IItem storedState) {
        Date modified = modified(state);
        Date storedModified = modified(storedState);
        // An equal date is not older.
        return modified != null && storedModified != null && modified.before(storedModified);
    }

    private static Date modified(IItem item) {
        // An unset date means unknown, which turns the order check off.
        return item.isPropertySet(IItem.MODIFIED_PROPERTY) ? ((Item) item).getModified() : null;
    }

    /**
     * Replaces the persistent content of the shared instance with that of the state. The shared
     * instance is immutable, so this goes through EMF's dynamic setters.
     */
    private static void replaceContent(Item shared, IItem state) {
        // Copied so contained objects move out of the copy, not out of the stored state.
        EObject source = EcoreUtil.copy((EObject) state);
        for (EStructuralFeature feature : shared.eClass().getEAllStructuralFeatures()) {
            if (!isProperty(feature)) {
                continue;
            }
            if (source.eIsSet(feature)) {
                shared.eDynamicSet(feature, source.eGet(feature));
            } else {
                // Cleared so a property the new state lacks does not linger from the old content.
                shared.eDynamicUnset(feature);
            }
        }
        // Handles that were just moved in are frozen too.
        makeContentsImmutable(shared);
    }

    /**
     * Makes the item and every handle it contains immutable.
     */
    private static void makeImmutable(Item item) {
        item.makeImmutable();
        makeContentsImmutable(item);
    }

    private static void makeContentsImmutable(EObject object) {
        // eAllContents walks the whole containment tree, not only direct children.
        for (Iterator i = object.eAllContents(); i.hasNext();) {
            Object content = i.next();
            if (content instanceof ItemHandle) {
                ((ItemHandle) content).makeImmutable();
            }
        }
    }

    /**
     * @return a rough size in bytes: 16 per object, 2 per character of text, 8 per other value
     */
    private static long estimateSize(EObject object) {
        // Non-containment references are not counted. For example, one 10-character string, one
        // int and no contents give 16 + 20 + 8 = 44.
        long size = 16;
        for (EStructuralFeature feature : object.eClass().getEAllAttributes()) {
            if (!isProperty(feature) || !object.eIsSet(feature)) {
                continue;
            }
            Object value = object.eGet(feature);
            if (feature.isMany()) {
                for (Object element : (List) value) {
                    size += valueSize(element);
                }
            } else {
                size += valueSize(value);
            }
        }
        for (EObject content : object.eContents()) {
            size += estimateSize(content);
        }
        return size;
    }

    private static long valueSize(Object value) {
        // Any non-string, null included, counts 8.
        return value instanceof String ? 2L * ((String) value).length() : 8L;
    }
}
