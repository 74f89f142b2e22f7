/*
 * Static helpers for client-side model objects and progress reporting. Every makeImmutable
 * overload funnels into one private recursive walk. That walk sets the origin repository on each
 * item handle it reaches, then freezes and protects it. The overloads share an identity-based
 * visited map, so each object is handled once even across several roots or reference cycles.
 * fixWorkingCopy resets an item's working-copy bookkeeping, detachItems strips contained item
 * handles, and the monitor helpers and bytesAsHumanReadable support progress display.
 */
package com.ibm.team.repository.client.internal.util;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.util.NLS;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

public class ClientUtil {
    
    /**
     * Grab a progress monitor or a null monitor
     * @param monitor
     * @return monitor or an empty monitor
     */
    public static IProgressMonitor getMonitor (IProgressMonitor monitor) {
        // Null becomes a NullProgressMonitor, so callers can report work without null checks.
        return monitor == null ? new NullProgressMonitor() : monitor;
    }
    
    /**
     * Grab a progress monitor and begin it with work
     * @param monitor
     * @param name
     * @param ticks
     * @return
     */
    public static IProgressMonitor beginMonitor (IProgressMonitor monitor, String name, int ticks) {
        monitor = getMonitor(monitor);
        monitor.beginTask(name, ticks);
        return monitor;
    }
        
    /**
     * Grab a progress monitor and begin it with work
     * @param monitor
     * @param ticks
     * @return
     */
    public static IProgressMonitor beginMonitor (IProgressMonitor monitor, int ticks) {
        monitor = getMonitor(monitor);
        monitor.beginTask("", ticks);
        return monitor;
    }
    
	/**
	 * Sets the origin of the item handle and everything it contains or references,
	 * and makes them immutable and protected.
	 * @param repository
	 * @param itemHandle
	 */
	public static void makeImmutable(ITeamRepository repository, IItemHandle itemHandle) {
		makeImmutable(repository, (EObject)itemHandle, new IdentityHashMap());
	}

	public static void makeImmutable(ITeamRepository repository, EObject o) {
		makeImmutable(repository, o, new IdentityHashMap());
	}
	
	public static void makeImmutable(ITeamRepository repository, Collection os) {
		// One visited map serves the whole collection, so an object reachable from several
		// elements is processed once. Elements that aren't EObjects are skipped.
		Map visited = new IdentityHashMap();
		for (Iterator i = os.iterator(); i.hasNext(); ) {
			Object o = i.next();
			if (o instanceof EObject) {
				makeImmutable(repository, (EObject)o, visited);
			}
		}
	}
	
	public static void makeImmutable(ITeamRepository repository, Object[] os) {
		// Same shared-map walk as the collection overload, applied to an array.
		Map visited = new IdentityHashMap();
		for (int i = 0; i < os.length; i++) {
			Object o = os[i];
			if (o instanceof EObject) {
				makeImmutable(repository, (EObject)o, visited);
			}
		}
	}
	
	/**
	 * Turns a working copy back into a plain state. The flag and the working-copy predecessors are
	 * always cleared. Modifier, modified time and predecessor links are nulled only where set. The
	 * state id is replaced only if one was already set, so unset properties stay unset.
	 */
	public static void fixWorkingCopy(Auditable workingCopy, UUID stateId) {
		workingCopy.setWorkingCopy(false);
		workingCopy.setWorkingCopyPredecessor(null);
		workingCopy.setWorkingCopyMergePredecessor(null);
		if (workingCopy.isPropertySet(IItem.MODIFIED_BY_PROPERTY))
			workingCopy.setModifiedBy(null);		
		if (workingCopy.isPropertySet(IItem.MODIFIED_PROPERTY))
			workingCopy.setModified(null);		
		if (workingCopy.isPropertySet(IAuditable.PREDECESSOR_STATE_PROPERTY))
			workingCopy.setPredecessor(null);
		if (workingCopy.isPropertySet(IAuditable.MERGE_PREDECESSOR_STATE_PROPERTY))
			workingCopy.setMergePredecessor(null);
		if (workingCopy.isPropertySet(IItem.STATE_ID_PROPERTY))
			workingCopy.setStateId(stateId);		
	}

	/**
	 * Simple-item variant: it has no predecessors or state id, so only the flag and the
	 * modification fields are reset.
	 */
	public static void fixWorkingCopy(SimpleItem workingCopy) {
		workingCopy.setWorkingCopy(false);
		if (workingCopy.isPropertySet(IItem.MODIFIED_BY_PROPERTY))
			workingCopy.setModifiedBy(null);		
		if (workingCopy.isPropertySet(IItem.MODIFIED_PROPERTY))
			workingCopy.setModified(null);		
	}

    /**
     * Unsets containment references whose target type is an item handle,
     * and recurses into all other contained objects.
     */
    public static void detachItems(EObject item) {
        EClass targetClass = null;
        // Each set containment reference is handled one of two ways. If its target class, resolved
        // through ItemUtil, is ItemHandle or a subtype, the reference is dropped. Otherwise it is
        // followed, so handles nested deeper are removed too; null elements are skipped.
        for (EReference reference : item.eClass().getEAllContainments()) {
            if (item.eIsSet(reference)) {
                targetClass = ItemUtil.getTargetClassIfFacade(reference);
                if (RepositoryPackage.eINSTANCE.getItemHandle().isSuperTypeOf(targetClass)) {
                    item.eUnset(reference);
                } else {
                     if (reference.isMany()) {
                        // Normal EList containing EObjects
                        EList<?> contents = (EList<?>) item.eGet(reference);
                        if (contents != null) {
                            for (Iterator<?> iterator = contents.iterator(); iterator.hasNext();) {
                                EObject element = (EObject) iterator.next();
                                if (element != null) {
                                    detachItems(element);
                                }
                            }
                        }
                    } else {
                         // Normal ETypedElement containing an EObject
                        EObject containedElement = (EObject) item.eGet(reference);
                        if (containedElement != null) {
                            detachItems(containedElement);
                        }
                    }
                }
            }
        }
    }
        
    /**
     * Divisor i pairs with suffix i, so both arrays must keep the same length and the same
     * smallest-to-largest order.
     */
    static final double[] statisticalDivisors = new double[] { 
        1024.0,             1024.0*1024.0,        1024.0*1024.0*1024.0, 
       (1024.0*1024.0*1024.0*1024.0), (1024.0*1024.0*1024.0*1024.0*1024.0) };
    
    static final String[] statisticalSuffixes = new String[] { "KB", "MB", "GB", "TB", "PB" };

    public static String bytesAsHumanReadable(long amt) {
        int suffixIndex = statisticalSuffixes.length -1;
        while (suffixIndex >= 0) {
            // Scans from PB down and takes the first divisor strictly below amt. For example, 1536
            // gives 1536/1024 = "1.5 KB", and 2,500,000 gives 2,500,000/1,048,576 = "2.4 MB".
            // Anything up to exactly 1024 falls through to the plain byte form.
            if (amt > statisticalDivisors[suffixIndex]) {
                return String.format("%,.1f %s",  amt / statisticalDivisors[suffixIndex], statisticalSuffixes[suffixIndex]);
            }
            suffixIndex--;
        }
        return NLS.bind("{0} B" , amt);
    }
    
    private static void makeImmutable(ITeamRepository repository, EObject o, Map visited) {
		if (visited.containsKey(o)) {
			return;
		}
		// Marking the object before recursing stops cycles through cross-references.
		// IdentityHashMap compares by reference, so equal but distinct objects are each processed.
		visited.put(o, null);
		if (o instanceof ItemHandle) {
			final ItemHandle handle = (ItemHandle)o;
			handle.setOrigin(repository);
			if (handle instanceof Item) {
				final Item item = (Item)handle;
				// Working copies stay editable but still get the origin and protection. Handles
				// that aren't items are always frozen and protected.
				if (!item.isWorkingCopy()) {
				    item.makeImmutable();
				}
				item.protect();
			} else {
				handle.makeImmutable();
				handle.protect();
			}
		}
		// Both contained and cross-referenced objects are walked, so the whole reachable graph is
		// covered, not just the containment tree.
		for (Iterator c = o.eContents().iterator(); c.hasNext(); ) {
			makeImmutable(repository, (EObject)c.next(), visited);
		}
		for (Iterator c = o.eCrossReferences().iterator(); c.hasNext(); ) {
			makeImmutable(repository, (EObject)c.next(), visited);
		}
	}
    
}
