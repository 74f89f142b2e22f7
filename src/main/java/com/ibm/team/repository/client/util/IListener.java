package com.ibm.team.repository.client.util;

import java.util.List;

/**
 * Receives the events of the categories it is registered for.
 */
public interface IListener {

    /**
     * @param events the events, in the order they were fired (a List of IEvents)
     */
    public void handleEvents(List events);
}
