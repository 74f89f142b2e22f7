/*
 * Link event contract: an event that carries a link, plus three event type strings that tell
 * saved, deleted and archived link events apart.
 */
package com.ibm.team.links.client;

import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.client.util.IEvent;

public interface ILinkEvent extends IEvent {

	public final static String LINK_SAVED_EVENT_TYPE = "com.ibm.team.links.LinkSaveEvent";
	public final static String LINK_DELETED_EVENT_TYPE = "com.ibm.team.links.LinkDeletedEvent";
	public final static String LINK_ARCHIVED_EVENT_TYPE = "com.ibm.team.links.LinkArchivedEvent";

	/**
	 * Returns the link this event is about.
	 */
	public ILink getLink();
}
