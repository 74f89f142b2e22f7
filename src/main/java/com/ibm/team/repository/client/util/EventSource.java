package com.ibm.team.repository.client.util;

import com.ibm.team.repository.client.internal.TeamPlatformConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;

/**
 * <p>
 * EventSource provides a reusable generic implementation of an event queue. To
 * use it, you add event instances using the {@link #queueEvent} method and define
 * what to do with the events when they are dispatched by implementing
 * {@link #getCategoriesForEvent} and {@link #dispatchEvents}. Listen for
 * events using {@link #addGenericListener} (which is functionally the same as the
 * {@link IEventSource} extension) or {@link #addTypedListener}. These latter two
 * mechanisms use different implementations in {@link #queueEvent} and can be
 * used independently of one another. The dispatch mechanisms are thread safe,
 * but the thread-safety in queuing depends on the implementations of
 * {@link #getCategoriesForEvent} and {@link #dispatchEvents}.
 * </p>
 */
public class EventSource implements IEventSource
{
    private final EventSource parent;
    private final ReentrantLock publicLock; // used for external callers to explicitly obtain both locks in a particular order
    private final Object privateLock; // used internally to synchronize 

    private final Map genericListeners;   // map of event categories to map of listeners.
    private final Map typedListeners;     // map of event categories to map of typed listeners.
    /**
     * Guarded by privateLock. It is filled by queueEvent and drained in sendEvents on the
     * outermost release.
     */
    private final LinkedList pendingEvents;
    
    private final BackgroundEventDispatcher backgroundEventDispatcher;

    /**
     * Constructs a new event source with no parent.  The event source will not be able to
     * delegate event processing to a parent.
     */
    public EventSource() {
        this(null);
    }
    
    /**
     * Constructs a new event source with specified parent.  Generic listener dispatch will be
     * performed for every listener that was registered on the event source or its ancestors.
     * 
     * @param parent the parent event source, or null if none
     */
    public EventSource(EventSource parent) {
        this.parent = parent;
        publicLock = new ReentrantLock();
        privateLock = new Object();
        genericListeners = new HashMap();
        typedListeners = new HashMap();
        pendingEvents = new LinkedList();
        backgroundEventDispatcher = new BackgroundEventDispatcher();
    }

    @Override
    public final void addGenericListener(Object category, IListener listener) {
        if (category == null) {
            throw new IllegalArgumentException("null event categories not allowed"); //$NON-NLS-1$
        }
        if (listener == null) {
            throw new IllegalArgumentException("null listeners not allowed"); //$NON-NLS-1$
        }
        synchronized (privateLock) {
            Map listeners = (Map) genericListeners.get(category);
            if (listeners == null) {
                // using an IdentityHashMap here so we can avoid the equals/hashCode overhead.
                listeners = new IdentityHashMap();
                genericListeners.put(category, listeners);
            }
            // Registration is by identity, not equals(). Adding the same instance twice for a
            // category is a no-op, while category keys are compared with equals() through the
            // HashMap.
            if (!listeners.containsKey(listener)) {
                listeners.put(listener, listener);
            }
        }
    }

    @Override
    public final void removeGenericListener(Object category, IListener listener) {
        if (category == null) {
            throw new IllegalArgumentException("null event categories not allowed"); //$NON-NLS-1$
        }
        if (listener == null) {
            throw new IllegalArgumentException("null listeners not allowed"); //$NON-NLS-1$
        }
        synchronized (privateLock) {
            Map listeners = (Map) genericListeners.get(category);
            if (listeners != null && listeners.containsKey(listener)) {
                listeners.remove(listener);
                // Empty per-category maps are dropped so hasGenericListeners() only reports
                // categories that really have listeners.
                if (listeners.isEmpty()) {
                    genericListeners.remove(category);
                }
            }
        }
    }

    @Override
    public final void purgeGenericListener(IListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("null listeners not allowed"); //$NON-NLS-1$
        }
        synchronized (privateLock) {
            // Removal goes through the iterator so entries can be deleted while iterating without
            // a ConcurrentModificationException.
            for (Iterator i=genericListeners.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                Map listeners = (Map) entry.getValue();
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Adds a listener for a typed event dispatch.  When typed listeners are added, the
     * {@link #dispatchEvents} command needs to be implemented.  By default, this method
     * simply throws an exception.
     * 
     * @param category the event category.  Must not be null.
     * @param listener the typed listener instance.  This instance should be the same for every 
     *        registration for the given category.  Must not be null.
     */
    public final void addTypedListener(Object category, Object listener) {
        if (category == null) {
            throw new IllegalArgumentException("null event categories not allowed"); //$NON-NLS-1$
        }
        if (listener == null) {
            throw new IllegalArgumentException("null listeners not allowed"); //$NON-NLS-1$
        }
        synchronized (privateLock) {
            Map listeners = (Map) typedListeners.get(category);
            if (listeners == null) {
                // using an IdentityHashMap here so we can avoid the equals/hashCode overhead.
                listeners = new IdentityHashMap();
                typedListeners.put(category, listeners);
            }
            // Duplicate registrations of the same instance are ignored, so the listener gets each
            // event once per source.
            if (!listeners.containsKey(listener)) {
                listeners.put(listener, listener);
            }
        }
    }
    
    /**
     * Removes a previously registered typed event listener.  This is an exact reversal of the
     * {@link #addTypedListener} registration call.
     * 
     * @param category the category on which the listener was registered.  Must not be null.
     * @param listener the typed listener instance.  The same instance must be passed, and MUST
     *        match the one used to register the listener.  Must not be null.
     */
    public final void removeTypedListener(Object category, Object listener) {
        if (category == null) {
            throw new IllegalArgumentException("null event categories not allowed"); //$NON-NLS-1$
        }
        if (listener == null) {
            throw new IllegalArgumentException("null listeners not allowed"); //$NON-NLS-1$
        }
        synchronized (privateLock) {
            Map listeners = (Map) typedListeners.get(category);
            if (listeners != null && listeners.containsKey(listener)) {
                listeners.remove(listener);
                // Empty per-category maps are dropped so hasTypedListeners() only reports
                // categories that really have listeners.
                if (listeners.isEmpty()) {
                    typedListeners.remove(category);
                }
            }
        }
    }
    
    /**
     * Removes a listener regardless of what category it was registered with.
     * 
     * @param listener the listener to remove.  The same instance must be passed, and MUST
     *        match the one used to register the listener.
     */
    public final void purgeTypedListener(Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("null listeners not allowed"); //$NON-NLS-1$
        }
        synchronized (privateLock) {
            // Removal goes through the iterator so entries can be deleted while iterating.
            for (Iterator i=typedListeners.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                Map listeners = (Map) entry.getValue();
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    i.remove();
                }
            }
        }
    }

    /**
     * Queues an event for later notification.  Events are sent in the order they
     * are queued.  The event is added while the event source's public lock is held,
     * and pending events are handed to the background dispatcher when the outermost
     * {@link #release} of the public lock occurs.
     * 
     * @param event the event to queue (non-null).
     * @throws IllegalArgumentException if queueEvent is called with null parameters.
     */
    public final void queueEvent(Object event) {
        if (event == null) {
            throw new IllegalArgumentException("null events not allowed"); //$NON-NLS-1$
        }
        try {
            // Events are queued under the public lock so that the release() in the finally block
            // flushes them. If this thread already holds the lock, delivery waits for its
            // outermost release.
            acquire();
            // privateLock guards pendingEvents, because sendEvents reads it under that lock.
            synchronized (privateLock) {
                pendingEvents.addLast(event);
            }
        } finally {
            release();
        }
    }
    
    /**
     * Acquires this event source's public lock for thread-safe client calls.
     * Prevents concurrent dispatch of events.  This method is re-entrant (and also
     * used internally as the first step in {@link #queueEvent}).  Users of this method
     * MUST be certain to always call {@link #release} after every call to obtain and/or
     * increment this lock.
     */
    public final void acquire() {
        publicLock.lock();
    }
    
    /**
     * Releases the once previously acquired result from {@link #acquire}. Checks to see if
     * this thread can send any events.  The events are not sent unless this is the outermost
     * release by this thread, so a single operation is fully processed prior to
     * dispatching events.
     */
    public final void release() {
        try {
            // A hold count of 1 means this is the outermost release by this thread. Nested
            // acquire/release pairs only add to pendingEvents, and the whole batch is flushed
            // once, before the lock is actually given up. Because sendEvents runs while publicLock
            // is still held, two threads cannot hand their batches to the dispatcher out of order.
            if (publicLock.getHoldCount() == 1) {
                sendEvents();
            }
        } finally {
            // The lock is released even if sendEvents throws, so every acquire is matched by
            // exactly one unlock.
            publicLock.unlock();
        }
    }
    
    /**
     * This method must be implemented by subclasses to return the categories for the given
     * event instance when the event is not an {@link IEvent}.  It can return any non-null
     * collection of categories, but usually returns a collection of one instance.
     * <p>
     * It is always called with this class's private lock held and should therefore be fast.
     * </p><p>
     * This method is only called once for every event queued by {@link #queueEvent}.
     * </p>
     * 
     * @param event non-null
     * @return never null
     */
    protected List getCategoriesForEvent(Object event) {
        if (event == null) {
            throw new IllegalArgumentException();
        }
        // This default throws, and sendEvents catches the exception through SafeRunner. A
        // non-IEvent event is then dropped unless a subclass overrides this method.
        throw new UnsupportedOperationException("Event sources with events not of type IEvent must implement getCategoriesForEvent"); //$NON-NLS-1$
    }
    
    /**
     * This method must be implemented by subclasses to dispatch events to typed listeners 
     * that have been added via {@link #addTypedListener}.  The implementation of this method
     * is given a typed listener (of the same instance passed to the {@link #addTypedListener}
     * method) and a list of events to dispatch.
     * <p>
     * It is called on the background dispatch thread, so clients should be mindful of
     * synchronization.
     * </p>
     * 
     * @param typedListener non-null
     * @param events non-null
     */
    protected void dispatchEvents(Object typedListener, List events) {
        if (typedListener == null) {
            throw new IllegalArgumentException();
        }
        if (events == null) {
            throw new IllegalArgumentException();
        }
        // This default throws, and the background dispatcher catches the exception through
        // SafeRunner, so a typed listener gets nothing unless a subclass overrides this method.
        throw new UnsupportedOperationException("Event sources with typed listeners must implement dispatchEvents"); //$NON-NLS-1$
    }
    
    /**
     * Indicates that the event source dispatch is busy, i.e. that background dispatched
     * events are still waiting to be processed.  This method is thread safe.
     * 
     * @return true if the event source is busy.
     */
    public final boolean internalIsBusy() {
        return backgroundEventDispatcher.isBusy();
    }
    
    /**
     * Returns this event source's parent.  May return null.  This result is immutable during the
     * lifetime of this event source.
     * 
     * @return the event source parent, or null if none
     */
    protected final EventSource getParent() {
        return parent;
    }

    /**
     * Determines if there are any registered generic listeners for any category in this event
     * source. This is provided as a hint to clients so that they can avoid the processing
     * overhead associated with generating an {@link IEvent} instance in an event source that has no
     * registered listeners.
     * <p>
     * Callers of this method should invoke {@link EventSource#acquire()} prior to calling this
     * method and then invoke {@link EventSource#release()} when they are done sending events to
     * this event source.
     * </p>
     * 
     * @return true if there any listeners registered, false otherwise
     */
    protected final boolean hasGenericListeners() {
        synchronized (privateLock) {
            return !genericListeners.isEmpty();
        }
    }
    
    /**
     * Determines if there are any registered generic listeners for the specified category. This is
     * provided as a hint to clients so that they can avoid the processing overhead associated with
     * generating an {@link IEvent} instance in an event source that has no registered listeners.
     * <p>
     * Callers of this method should invoke {@link EventSource#acquire()} prior to calling this
     * method and then invoke {@link EventSource#release()} when they are done sending events to
     * this event source.
     * </p>
     * 
     * @param category the event category (non-null)
     * @return true if there any listeners registered, false otherwise
     */
    protected final boolean hasGenericListeners(Object category) {
        synchronized (privateLock) {
            Map listeners = (Map) genericListeners.get(category);
            return listeners != null && !listeners.isEmpty();
        }
    }
    
    /**
     * Returns an unmodifiable snapshot of the generic listeners registered for the category.
     * 
     * @param category the event category (non-null)
     * @return never null; may be empty
     */
    protected final Collection getGenericListeners(Object category) {
        synchronized (privateLock) {
            Map listeners = (Map) genericListeners.get(category);
            if (listeners == null) {
                return Collections.EMPTY_LIST;
            } else {
                // The keys are copied under the lock, so the caller can iterate without holding it
                // and later registrations do not affect the result.
                return Collections.unmodifiableCollection(new ArrayList(listeners.keySet()));
            }
        }
    }

    /**
     * Determines if there are any registered typed listeners for any category in this event
     * source. This is provided as a hint to clients so that they can avoid the processing
     * overhead associated with generating an event instance in an event source that has no
     * registered listeners.
     * <p>
     * Callers of this method should invoke {@link EventSource#acquire()} prior to calling this
     * method and then invoke {@link EventSource#release()} when they are done sending events to
     * this event source.
     * </p>
     * 
     * @return true if there any listeners registered, false otherwise
     */
    protected final boolean hasTypedListeners() {
        synchronized (privateLock) {
            return !typedListeners.isEmpty();
        }
    }
    
    /**
     * Determines if there are any registered typed listeners for the specified category. This is
     * provided as a hint to clients so that they can avoid the processing overhead associated with
     * generating an event instance in an event source that has no registered listeners.
     * <p>
     * Callers of this method should invoke {@link EventSource#acquire()} prior to calling this
     * method and then invoke {@link EventSource#release()} when they are done sending events to
     * this event source.
     * </p>
     * 
     * @param category the event category (non-null)
     * @return true if there any listeners registered, false otherwise
     */
    protected final boolean hasTypedListeners(Object category) {
        synchronized (privateLock) {
            Map listeners = (Map) typedListeners.get(category);
            return listeners != null && !listeners.isEmpty();
        }
    }

    /**
     * Returns an unmodifiable snapshot of the typed listeners registered for the category.
     * 
     * @param category the event category (non-null)
     * @return never null; may be empty
     */
    protected final Collection getTypedListeners(Object category) {
        synchronized (privateLock) {
            Map listeners = (Map) typedListeners.get(category);
            if (listeners == null) {
                return Collections.EMPTY_LIST;
            } else {
                // The keys are copied under the lock, so the caller can iterate without holding it
                // and later registrations do not affect the result.
                return Collections.unmodifiableCollection(new ArrayList(listeners.keySet()));
            }
        }
    }

    /**
     * this is the main implementation point that takes events queued via {@link #queueEvent}
     * and hands them, grouped per listener, to the background dispatcher.
     */
    private void sendEvents() {
        // Each listener's list in this batch keeps events in the order they left pendingEvents.
        DispatcherEvents dispatcherEvents = null;
        synchronized (privateLock) {
            for (;!pendingEvents.isEmpty();) {
                final Object event = pendingEvents.removeFirst();
                // This is a one-element array so the anonymous runnable can store its result in a
                // local that it cannot reassign.
                final Collection categories[] = new Collection[1];
                if (event instanceof IEvent) {
                    SafeRunner.run(new ISafeRunnable() {
                        public void handleException(Throwable exception) {
                            // handled by safe runner
                        }
                        public void run() throws Exception {
                            categories[0] = ((IEvent) event).getCategories();
                            if (categories[0] == null) {
                                // A null result is turned into an exception so SafeRunner reports
                                // it. categories[0] is still null afterwards, and the check below
                                // drops the event.
                                throw new IllegalStateException();
                            }
                        }
                    });
                    // An event whose categories cannot be computed is skipped entirely. No generic
                    // or typed listener receives it, and the remaining pending events are still
                    // processed.
                    if (categories[0] == null) {
                        continue;
                    }
                    // There is one visited set per event, shared across this source and all
                    // ancestors. A listener registered for several of the event's categories, or
                    // on both a child and its parent, gets the event once.
                    Map visited = new IdentityHashMap();
                    // Generic listeners are collected from this source first, then from each
                    // parent in turn up to the root.
                    for (EventSource eventSource = this; eventSource != null; eventSource = eventSource.getParent()) {
	                    for (Iterator i = categories[0].iterator(); i.hasNext(); ) {
	                        Object category = i.next();
	                        // This takes the ancestor's privateLock while this source's lock is
	                        // already held, so locks here nest from child to parent.
	                        Collection listeners = eventSource.getGenericListeners(category);
	                        for (Iterator j = listeners.iterator(); j.hasNext(); ) {
                                IListener listener = (IListener) j.next();
	                            if (visited.containsKey(listener)) {
	                                continue;
	                            }
	                            visited.put(listener, listener);
	                            if (dispatcherEvents == null) {
                                    // The batch is created lazily, so an event with no matching
                                    // listener queues nothing to the background thread.
                                    dispatcherEvents = new DispatcherEvents(this);
                                }
	                            dispatcherEvents.queueEventForGenericListener(listener, (IEvent) event);
	                        }
	                    }
                    }
                } else {
                    SafeRunner.run(new ISafeRunnable() {
                        public void handleException(Throwable exception) {
                            // handled by safe runner
                        }
                        public void run() throws Exception {
                            categories[0] = getCategoriesForEvent(event);
                            if (categories[0] == null) {
                                throw new IllegalStateException();
                            }
                        }
                    });
                    if (categories[0] == null) {
                        continue;
                    }               
                }
                // This step runs for IEvent and non-IEvent events alike. Typed listeners are
                // looked up only on this source, not on its parents.
                Map visited = new IdentityHashMap();
                for (Iterator i = categories[0].iterator(); i.hasNext(); ) {
                    Object category = i.next();
                    Collection listeners = getTypedListeners(category);
                    for (Iterator j = listeners.iterator(); j.hasNext(); ) {
                        Object listener = j.next();
                        if (visited.containsKey(listener)) {
                            continue;
                        }
                        visited.put(listener, listener);
                        if (dispatcherEvents == null) {
                            dispatcherEvents = new DispatcherEvents(this);
                        }
                        dispatcherEvents.queueEventForTypedListener(listener, event);
                    }
                }
            }
        }
        // This is reached from release() with publicLock still held but privateLock already
        // released.
        if (dispatcherEvents != null) {
            backgroundEventDispatcher.queue(dispatcherEvents);
        }
    }
    
    // filled while the privateLock is held
    private static class DispatcherEvents {
        private final EventSource eventSource;
        private Map genericListenerEvents = null;
        private Map typedListenerEvents = null;
        public DispatcherEvents(EventSource eventSource) {
            this.eventSource = eventSource;
        }
        public EventSource getEventSource() {
            return eventSource;
        }
        public void queueEventForGenericListener(IListener listener, IEvent event) {
            if (genericListenerEvents == null) {
                genericListenerEvents = new IdentityHashMap();
            }
            List events = (List) genericListenerEvents.get(listener);
            if (events == null) {
                events = new LinkedList();
                genericListenerEvents.put(listener, events);
            }
            events.add(event);
        }
        public void queueEventForTypedListener(Object listener, Object event) {
            if (typedListenerEvents == null) {
                typedListenerEvents = new IdentityHashMap();
            }
            List events = (List) typedListenerEvents.get(listener);
            if (events == null) {
                events = new LinkedList();
                typedListenerEvents.put(listener, events);
            }
            events.add(event);
        }
        public Map getGenericListenerEvents() {
            return genericListenerEvents;
        }
        public Map getTypedListenerEvents() {
            return typedListenerEvents;
        }
    }
    
    // class used to manage event dispatch on background thread
    private static class BackgroundEventDispatcher {
        /**
         * the first element is currently being processed in the TPE
         */
        LinkedList<Object> /* DispatcherEvents */ awaitingProcessing;
        
        public BackgroundEventDispatcher() {
        }
        
        public void process(Object element) {
            final DispatcherEvents dispatcherEvents = (DispatcherEvents) element;
            
            // the listener snapshots were taken in sendEvents with the event source private lock held,
            // so they cannot change during this loop.
            
            Map genericListenerEvents = dispatcherEvents.getGenericListenerEvents();
            // The map is null when no generic listener matched any event in the batch.
            if (genericListenerEvents != null) {
                for (Iterator i = genericListenerEvents.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    final IListener listener = (IListener) entry.getKey();
                    final List events = (List) entry.getValue();
                    // Each listener runs in its own SafeRunner, so an exception from one listener
                    // does not stop delivery to the others. All generic listeners are called
                    // before any typed listener. Their relative order follows IdentityHashMap
                    // iteration and is unspecified.
                    SafeRunner.run(new ISafeRunnable() {
                        public void handleException(Throwable exception) {
                            // logged by the default error handler
                        }
                        public void run() throws Exception {
                            listener.handleEvents(events);
                        }
                    });
                }
            }
            
            Map typedListenerEvents = dispatcherEvents.getTypedListenerEvents();
            // The map is null when no typed listener matched any event in the batch.
            if (typedListenerEvents != null) {
                for (Iterator i = typedListenerEvents.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    final Object listener = entry.getKey();
                    final List events = (List) entry.getValue();
                    SafeRunner.run(new ISafeRunnable() {
                        public void handleException(Throwable exception) {
                            // logged by the default error handler
                        }
                        public void run() throws Exception {
                            // dispatchEvents is called on the source that built the batch, on this
                            // background thread.
                            dispatcherEvents.getEventSource().dispatchEvents(listener, events);
                        }
                    });
                }
            }
        }
        
        public synchronized boolean isBusy() {
            // A null or empty list means no batch is queued or being delivered. The element being
            // processed stays in the list until it finishes.
            if (awaitingProcessing == null || awaitingProcessing.isEmpty()) {
                return false;
            }
            return true;
        }

        protected void process() {
            // The whole drain loop, including every listener callback, runs inside this call.
            ThreadCheck.runProhibitingLongOps(new Runnable() {
                public void run() {
                    for (;;) {
                        Object element;
                        synchronized (BackgroundEventDispatcher.this) {
                            if (awaitingProcessing.isEmpty()) {
                                // Setting the list back to null inside the same lock as the
                                // emptiness check lets the next queue() call post a fresh task.
                                // Without it, an element added after this check would never be
                                // processed.
                                awaitingProcessing = null;
                                return;
                            }
                            // The element is read under the lock but left in the list, and
                            // processed without the lock held. This keeps queue() callers from
                            // blocking on listener work, and isBusy() keeps returning true until
                            // the batch is done.
                            element = awaitingProcessing.getFirst();
                        }
                        process(element);
                        synchronized (BackgroundEventDispatcher.this) {
                            // Removal happens only after processing, so the list is non-empty for
                            // the whole time a batch is being delivered.
                            awaitingProcessing.removeFirst();
                        }
                    }
                }
            });
        }
        
        public synchronized void queue(Object element) {
            // A null list means no background task is running. Only then is a new task posted, so
            // at most one task drains the queue and batches are processed in the order they were
            // queued.
            if (awaitingProcessing == null) {
                awaitingProcessing = new LinkedList();
                // post request to background thread to process events queue
                TeamPlatformConstants.getEventSourceTPE().execute(new Runnable() {
                    public void run() {
                        process();
                    }
                });
            }
            awaitingProcessing.add(element);
        }
    }
}
