package com.ibm.team.repository.client.util;

import java.util.List;

/**
 * An event fired by an {@link IEventSource}.
 */
public interface IEvent {

    /**
     * @return the event source that fired the event
     */
    public IEventSource getEventSource();

    /**
     * @return the type of the event
     */
    public String getEventType();

    /**
     * @return the categories in which this event falls (a List of Objects, the event type last)
     */
    public List getCategories();
}
