/*
 * Represents one change to a property of an object, and accepts only seven event kinds: set,
 * unset, add, remove, add-many, remove-many or move. The full constructor rejects any other type
 * string and any null object or property. The shorter constructors chain down to it, setting old
 * and new values and data to null and position to -1 when they are not passed. addCategories
 * appends the object, property and data after the superclass's own categories.
 */
package com.ibm.team.repository.client.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PropertyChangeEvent extends Event implements IPropertyChangeEvent {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * These are the only event type strings the constructor accepts; any other string, including
     * null, makes it throw IllegalArgumentException.
     */
    private static final Set EVENT_TYPES = new HashSet(Arrays.asList(new String[] { "com.ibm.team.repository.PropertySet",
            "com.ibm.team.repository.PropertyUnset", "com.ibm.team.repository.PropertyAdd",
            "com.ibm.team.repository.PropertyRemove", "com.ibm.team.repository.PropertyAddMany",
            "com.ibm.team.repository.PropertyRemoveMany", "com.ibm.team.repository.PropertyMove" }));
    
    private final Object object;
    private final Object property;
    private final Object oldValue;
    private final Object newValue;
    /**
     * Holds -1 when a constructor without a position argument built the event.
     */
    private final int position;
    private final Object data;
    
    public PropertyChangeEvent(IEventSource eventSource, String eventType, Object object,
            Object property, Object oldValue, Object newValue, int position, Object data) {
        super(eventSource, eventType);
        // The checks follow super(...) because Java requires that call first, so the base event is
        // built before the type is rejected.
        if (!EVENT_TYPES.contains(eventType))
            throw new IllegalArgumentException();
        if (object == null)
            throw new IllegalArgumentException();
        if (property == null)
            throw new IllegalArgumentException();
        this.object = object;
        this.property = property;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.position = position;
        this.data = data;
    }
    
    public PropertyChangeEvent(IEventSource eventSource, String eventType, Object object,
            Object property, Object oldValue, Object newValue, int position) {
        this(eventSource, eventType, object, property, oldValue, newValue, position, null);
    }
    
    public PropertyChangeEvent(IEventSource eventSource, String eventType, Object object,
            Object property, Object oldValue, Object newValue) {
        // Supplies -1 as the position, which then reaches getPosition.
        this(eventSource, eventType, object, property, oldValue, newValue, -1);
    }
    
    public PropertyChangeEvent(IEventSource eventSource, String eventType, Object object,
            Object property) {
        this(eventSource, eventType, object, property, null, null);
    }
    
    public final Object getObject() {
        return object;
    }
    
    public final Object getProperty() {
        return property;
    }
    
    public final Object getOldValue() {
        return oldValue;
    }
    
    public final Object getNewValue() {
        return newValue;
    }
    
    public final int getPosition() {
        return position;
    }
    
    public final Object getData() {
        return data;
    }
    
    @Override
    protected void addCategories(List categories) {
        super.addCategories(categories);
        // The constructor already rejects a null object or property, so only data can be skipped
        // here.
        if (object != null) {
            categories.add(object);
        }
        if (property != null) {
            categories.add(property);
        }
        if (data != null) {
            categories.add(data);
        }
    }
    
}
