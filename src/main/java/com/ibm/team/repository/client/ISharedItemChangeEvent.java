package com.ibm.team.repository.client;

import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.common.IItem;

/**
 * The event that is sent when items change in an {@link IItemManager}.
 * Each event represents a changed shared item.
 */
public interface ISharedItemChangeEvent extends IEvent {
	
	/**
	 * Event type for {@link ISharedItemChangeEvent}.
	 */
	public static final String SHARED_ITEM_CHANGE_EVENT_TYPE = "com.ibm.team.repository.SharedItemChangeEvent"; //$NON-NLS-1$

	/**
	 * Find the item manager that manages the shared item associated with this event.
	 * @return an item manager instance
	 */
	public IItemManager getItemManager();

	/**
	 * Get the shared item associated with this event.
	 * 
	 * @return the item
	 * @see ISharedItemChangeEvent#getBeforeState()
	 * @see ISharedItemChangeEvent#getAfterState()
	 */
	public IItem getSharedItem();
	
	/**
	 * The before state of the shared item that changed. 
	 * 
	 * @return the item
	 * @see ISharedItemChangeEvent#getSharedItem()
	 * @see ISharedItemChangeEvent#getAfterState()
	 */
	public IItem getBeforeState();
	
	/**
	 * <p>The after state of the shared item that changed.</p>
	 * 
	 * @return the item
	 * @see ISharedItemChangeEvent#getSharedItem()
	 * @see ISharedItemChangeEvent#getBeforeState()
	 */
	public IItem getAfterState();

}
