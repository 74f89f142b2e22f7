package com.ibm.team.repository.client.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

/**
 * An event occurred on an {@link IEventSource}
 * <p>
 * Clients may extend this class. 
 * </p>
 * 
 */
public class Event extends EventObject implements IEvent {

    private static final long serialVersionUID = 1L;

    private final String eventType;
    /**
     * Null until the first getCategories call, then an unmodifiable list that never changes.
     */
    private List categories = null;

    /**
     * 
     * @param eventSource the event source that fired the event
     * @param eventType the event type of the event
     * @throws IllegalArgumentException if eventSource or eventType was null
     */
    public Event(IEventSource eventSource, String eventType) {
	super(eventSource);
	if (eventSource == null)
	    throw new IllegalArgumentException();
	if (eventType == null)
	    throw new IllegalArgumentException();
	this.eventType = eventType;
    }
    
    /**
     * Get the event source that fired the event
     * @return the event source that fired the event (never <code>null</code>)
     */
    @Override
    public final IEventSource getEventSource() {
	// The cast always succeeds because the constructor accepts only an IEventSource.
	return (IEventSource) getSource();
    }

    /**
     * Get the type of the event.
     * @return the type of the event
     */
    @Override
    public final String getEventType() {
	return eventType;
    }

    /**
     * Get the list of categories in which this event falls.
     * The list holds the categories added by {@link #addCategories(List)}
     * followed by the event type.
     *
     * @return the list of categories in which this event falls
     *         (returns a {@link List List<String>}, never <code>null</code>)
     * @see #addCategories(List)
     */
    @Override
    public final List getCategories() {
	// The categories are computed lazily, on the first call, because
	// computing them invokes the overridable addCategories method.
	if (categories == null) {
	    // The list is computed outside the synchronized block so that
	    // subclass code is not run while holding this monitor.
	    List tempCategories = computeCategories();
	    // If two threads race, both compute a list but only the first is stored. Every caller
	    // afterwards gets that same instance.
	    synchronized (this) {
		if (this.categories == null) {
		    categories = tempCategories;
		}
	    }
	}
	return categories;
    }

    /**
     * Compute a list categories in which this event falls.
     * @return the list of categories in which this event falls
     *         (returns a {@link List List<String>}, must not be <code>null</code>)
     * @throws IllegalStateException if any category is <code>null</code>
     */
    private List computeCategories() {
	// Subclass categories come first and the event type last. For example, a subclass adding "a"
	// and "b" to an event of type "t" gives [a, b, t].
	List result = new ArrayList(1);
	addCategories(result);
	result.add(getEventType());
	// A null from a subclass fails the whole call and leaves categories null, so the next call
	// computes them again.
	for (Iterator it = result.iterator(); it.hasNext();) {
	    Object element = it.next();
	    if (element == null)
		throw new IllegalStateException("event categories must not be null"); //$NON-NLS-1$
	}
	return Collections.unmodifiableList(result);
    }

    /**
     * Add categories to the category list.
     * This default implementation adds nothing.
     * @param categories the category list (a {@link List List<String>})
     * @throws IllegalArgumentException if categories is <code>null</code>
     */
    protected void addCategories(List categories) {
	// Overrides that call super get the same non-null check.
	if (categories == null)
	    throw new IllegalArgumentException();
	// Nothing
    }

}
