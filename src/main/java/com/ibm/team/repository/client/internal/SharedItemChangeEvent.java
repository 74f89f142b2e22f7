/*
 * Event raised by an item manager about one shared item, carrying that item and its before and
 * after states. It adds the item's id and type to the categories inherited from Event.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ISharedItemChangeEvent;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.common.IItem;

import java.util.List;

public final class SharedItemChangeEvent extends Event implements ISharedItemChangeEvent {

    private static final long serialVersionUID = 1L;
    private final IItem sharedItem;
    private final IItem beforeState;
    private final IItem afterState;
    
    SharedItemChangeEvent(IItemManager eventSource, IItem sharedItem, IItem beforeState, IItem afterState) {
        super(eventSource, "com.ibm.team.repository.SharedItemChangeEvent");
        // Only the shared item is required; the before and after states are not checked and may be
        // null.
        if (sharedItem == null)
            throw new IllegalArgumentException();
        this.sharedItem = sharedItem;
        this.beforeState = beforeState;
        this.afterState = afterState;
    }

    protected final void addCategories(List categories)
    {
        super.addCategories(categories);
        // Id and type are appended after the superclass's categories.
        categories.add(sharedItem.getItemId());
        categories.add(sharedItem.getItemType());
    }

    public final IItemManager getItemManager() {
        // The constructor takes an IItemManager as the event source, which is why this cast is
        // expected to hold.
        return (IItemManager)getEventSource();
    }

    public final IItem getSharedItem() {
        return sharedItem;
    }

    public final IItem getBeforeState() {
        return beforeState;
    }

    public final IItem getAfterState() {
        return afterState;
    }
    
}
