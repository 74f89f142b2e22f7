package com.ibm.team.repository.client;

import java.util.List;

/**
 * <p>Listens for change events that are fired by item managers.</p>
 */
public interface ISharedItemChangeListener {
	
	/**
	 * <p> Receive a batch of changes to items.</p> 
	 * 
	 * @param events a list of {@link ISharedItemChangeEvent} objects
	 * @see ISharedItemChangeEvent#getSharedItem()
	 * @see ISharedItemChangeEvent#getBeforeState()
	 * @see ISharedItemChangeEvent#getAfterState()
	 */
	public void itemsChanged(List events);

}
