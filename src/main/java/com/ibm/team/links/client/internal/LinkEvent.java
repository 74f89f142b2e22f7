/*
 * Concrete link event: it passes the event source and type string to the base event and keeps the
 * optional link that getLink returns.
 */
package com.ibm.team.links.client.internal;

import com.ibm.team.links.client.ILinkEvent;
import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.IEventSource;

public class LinkEvent extends Event implements ILinkEvent {

	private static final long serialVersionUID = 7026496621027889263L;
	private ILink link;
	
	/**
	 * Leaves the link unset, so getLink returns null for events built this way.
	 */
	public LinkEvent(IEventSource eventSource, String eventType) {
		super(eventSource, eventType);
	}

	public LinkEvent(IEventSource eventSource, String eventType, ILink link) {
		super(eventSource, eventType);
		this.link = link;
	}

	@Override
	public ILink getLink() {
		return this.link;
	}
}
