package com.ibm.team.repository.client.util;

/**
 * Something that fires events to listeners registered for event categories.
 */
public interface IEventSource {

    /**
     * Registers a listener for the events of a category. Adding a listener twice has no effect.
     *
     * @param category the category, e.g. an event type
     * @param listener the listener
     */
    public void addGenericListener(Object category, IListener listener);

    /**
     * Removes a listener from a category.
     */
    public void removeGenericListener(Object category, IListener listener);

    /**
     * Removes a listener from every category.
     */
    public void purgeGenericListener(IListener listener);
}
