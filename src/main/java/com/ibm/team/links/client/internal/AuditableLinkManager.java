/*
 * Client-side link manager that builds, saves, deletes, archives and queries links through a
 * remote link service, and reports each change as a queued link event. Every remote operation is
 * wrapped in a runnable and handed to the client library context, which runs it against a progress
 * monitor. Mutating runnables call the service between acquire and release, then queue one event
 * per affected link only after the service call returns. The apply methods queue the same events
 * without a server call. Query runnables wrap the service's raw result array in a
 * BasicLinkQueryPage.
 */
package com.ibm.team.links.client.internal;

import com.ibm.team.links.client.ILinkManager;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.ILinkTypeHandle;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.internal.AuditableLinkUtils;
import com.ibm.team.links.common.internal.BasicLinkQueryPage;
import com.ibm.team.links.common.internal.IRemoteLinkService;
import com.ibm.team.links.common.registry.ILinkType;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IClientLibraryContext;
import com.ibm.team.repository.client.util.IClientLibraryContext.IServiceRunnable;
import com.ibm.team.repository.common.IDtoReverseConverter;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Holds three final references set once at construction, so an instance never switches to a
 * different context or service. Listener handling, queueEvent, acquire and release come from
 * EventSource.
 */
public class AuditableLinkManager extends EventSource implements ILinkManager {
	
	public static final Log logger = LogFactory.getLog(AuditableLinkManager.class);


	/**
	 * @see com.ibm.team.links.client.ILinkManager#referenceFactory()
	 */
	public IReferenceFactory referenceFactory() {
		// Returns the shared factory instance assigned in the instance initializer, so every
		// manager hands out the same object.
		return refFactory;
	}
	
	/**
	 * Looked up from the context in the constructor and may be null. Every use goes through
	 * linkService(), which turns a null into a TeamRepositoryException.
	 */
	private final IRemoteLinkService linkService;
	/**
	 * Final field assigned in the instance initializer rather than the constructor. Java runs that
	 * initializer before the constructor body, so it is set before any method can run.
	 */
	private final IReferenceFactory refFactory;
	/**
	 * Used only to run service runnables, through callCancelableService. Every remote call in this
	 * class depends on it.
	 */
	private final IClientLibraryContext context;


	{
		refFactory = IReferenceFactory.INSTANCE;
	}


	/**
	 * The context is not checked for null. A null context fails at the service lookup on the next
	 * line with a NullPointerException.
	 */
	public AuditableLinkManager(IClientLibraryContext context) {
		this.context = context;
		// The lookup result is stored without a check. A missing service is not reported here; it
		// appears as an exception from linkService() on the first remote call.
		linkService = (IRemoteLinkService)context.getServiceInterface(IRemoteLinkService.class);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#createLink(com.ibm.team.links.common.registry.ILinkType, com.ibm.team.links.common.IReference, com.ibm.team.links.common.IReference)
	 */
	public ILink createLink(ILinkType linkType, IReference source, IReference target) throws TeamRepositoryException {
		// Builds the link locally through AuditableLinkUtils. Nothing is sent to the server until
		// saveLink or saveLinks is called, and no event is queued.
		return AuditableLinkUtils.INSTANCE.createLink(linkType, source, target);
	}

    /**
     * Same local construction as the ILinkType overload, but the type is given only by handle.
     */
    public ILink createLink(ILinkTypeHandle linkTypeHandle, IReference source, IReference target) throws TeamRepositoryException {
        return AuditableLinkUtils.INSTANCE.createLink(linkTypeHandle,source,target);
    }
	/**
	 * @see com.ibm.team.links.client.ILinkManager#createLink(java.lang.String, com.ibm.team.links.common.IReference, com.ibm.team.links.common.IReference)
	 */
	public ILink createLink(String linkTypeId, IReference source, IReference target) throws IllegalArgumentException, TeamRepositoryException {
		// Resolving the id costs a remote round trip through the private getLinkType(String),
		// which runs with a null monitor.
		ILinkType linkType = getLinkType(linkTypeId);
		// A resolved type takes the ILinkType path. An id the server does not know still produces
		// a link, built from the raw id string.
		if (linkType != null)
			return createLink(linkType, source, target);
		else
			return AuditableLinkUtils.INSTANCE.createLink(linkTypeId, source, target);
	}
	
	/**
	 * @see com.ibm.team.links.client.ILinkManager#createLink(java.lang.String, com.ibm.team.links.common.IReference, java.lang.String, com.ibm.team.links.common.IReference)
	 */
	public ILink createLink(String linkTypeId, IReference endPoint1, String endPoint2Id, IReference endPoint2) throws TeamRepositoryException {
		// Resolves the type id remotely, as the three-argument String overload does.
		ILinkType linkType = getLinkType(linkTypeId);
		// Only the resolved-type branch passes endPoint2Id on. The id-only branch passes just the
		// two references.
		if (linkType != null)
			return AuditableLinkUtils.INSTANCE.createLink(linkType, endPoint1, endPoint2Id, endPoint2);
		else
			return AuditableLinkUtils.INSTANCE.createLink(linkTypeId, endPoint1, endPoint2);
	}
	

	/**
	 * @see com.ibm.team.links.client.ILinkManager#saveLink(com.ibm.team.links.common.ILink, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void saveLink(final ILink link, IProgressMonitor monitor) throws TeamRepositoryException {
		
		// The runnable runs through the context with the caller's monitor. Its checked
		// TeamRepositoryException reaches the caller through this method's own throws clause.
		callCancelableService(new IServiceRunnable() {
			public Object run(IProgressMonitor mon) throws TeamRepositoryException {
				// The monitor passed to run is replaced by the one LinkUtils returns, labelled
				// with a localized task name and 100 work units. The finally block calls done on
				// this replacement.
				mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SavingLink"), 100); //$NON-NLS-1$
				try {
					// Paired with release in the finally block, so every acquire is matched even
					// when the service call throws.
					acquire();
					linkService().saveAuditableLink(link);
					// Placed after the save so that a failed save throws past it and queues no
					// event.
					queueLinkEvent("com.ibm.team.links.LinkSaveEvent", link); //$NON-NLS-1$
				} finally {
					// Release comes before done, so the acquire/release pair closes first even if
					// done throws.
					release();
					mon.done();
				}
				return null;
			}
		}, monitor);
		
	}

	/**
	 * Queues save events for the given links without contacting the server and without a monitor.
	 * Nothing here checks that the links were ever saved.
	 */
	public void applySavedLinks(Collection<ILink> links) {
		// An empty collection returns at once, without acquire or release. A null collection
		// throws NullPointerException on this check.
		if(links.isEmpty()) return;
		try {
			acquire(); 
			// Queues one event per link in iteration order; a link that appears twice gets two
			// events.
			queueLinkEvents("com.ibm.team.links.LinkSaveEvent", links); //$NON-NLS-1$
		} finally {
			release();
		}
	}
	
	/**
	 * @see com.ibm.team.links.client.ILinkManager#saveLinks(Collection, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void saveLinks(final Collection<ILink> links, IProgressMonitor monitor) throws TeamRepositoryException  {
		// Batch counterpart of saveLink. All links go to AuditableLinkUtils in one call, and
		// events follow only if that call returns.
		callCancelableService(new IServiceRunnable() {
			public Object run(IProgressMonitor mon) throws TeamRepositoryException {
				// Returns before the monitor is derived, so an empty collection makes no server
				// call, queues no events and never calls done on a derived monitor.
				if(links.isEmpty()) return null;
				mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SavingLinks"), 100); //$NON-NLS-1$
				try {
					acquire();
					// Persists the whole collection through the helper, which is given the checked
					// service. An exception here skips the event loop entirely, so no link gets an
					// event, even if some were stored before the failure.
					AuditableLinkUtils.INSTANCE.saveLinks(links, linkService());
					queueLinkEvents("com.ibm.team.links.LinkSaveEvent", links); //$NON-NLS-1$
        		} finally {					
                    release();
                    mon.done();
        		}
				return null;
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#deleteLink(com.ibm.team.links.common.ILink, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void deleteLink(final ILink link, IProgressMonitor monitor) throws TeamRepositoryException {
		// Same acquire, service call, event and release sequence as saveLink. The event type is
		// LinkDeletedEvent.
		callCancelableService(new IServiceRunnable() {
			public Object run(IProgressMonitor mon) throws TeamRepositoryException {
				mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.DeletingLink"), 100); //$NON-NLS-1$
				try {
					acquire();
					linkService().deleteAuditableLink(link);
					// The delete event is queued only once deleteAuditableLink has returned
					// normally.
					queueLinkEvent("com.ibm.team.links.LinkDeletedEvent", link); //$NON-NLS-1$
				} finally {
                    release();
                    mon.done();
        		}
				return null;
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#deleteLinks(java.util.Collection , org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void deleteLinks(final Collection<ILink> links, IProgressMonitor monitor) throws TeamRepositoryException {
		// Batch delete. The empty-collection check, helper call and per-link events mirror
		// saveLinks.
		callCancelableService(new IServiceRunnable() {
			public Object run(IProgressMonitor mon) throws TeamRepositoryException {
				// An empty collection short-circuits before any monitor work, acquire or server
				// call.
				if(links.isEmpty()) return null;
				mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.DeletingLinks"), 100); //$NON-NLS-1$
				try {
					acquire();
					AuditableLinkUtils.INSTANCE.deleteLinks(links, linkService());
					queueLinkEvents("com.ibm.team.links.LinkDeletedEvent", links); //$NON-NLS-1$
				} finally {					
                    release();
                    mon.done();
        		}
				return null;
			}
		}, monitor);
	}

	/**
	 * Local-only counterpart of deleteLinks. It queues delete events without any server call and
	 * skips empty input.
	 */
	public void applyDeletedLinks(Collection<ILink> links) {
		if(links.isEmpty()) return;
		try {
			acquire(); 
			queueLinkEvents("com.ibm.team.links.LinkDeletedEvent", links); //$NON-NLS-1$
		} finally {
			release();
		}
	}
	
	/**
	 * @see com.ibm.team.links.client.ILinkManager#archiveLink(com.ibm.team.links.common.ILink, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void archiveLink(final ILink link, IProgressMonitor monitor) throws TeamRepositoryException {
		// Single-link archive. The task label key here lacks the _NoId prefix that the other
		// labels use; the code passes it unchanged to Messages.getServerString.
		callCancelableService(new IServiceRunnable() {
			public Object run(IProgressMonitor mon) throws TeamRepositoryException {
				mon = LinkUtils.getMonitor(mon, Messages.getServerString("AuditableLinkManager.ArchivingLink"), 100); //$NON-NLS-1$
				try {
					acquire();
					linkService().archiveAuditableLink(link);
					queueLinkEvent("com.ibm.team.links.LinkArchivedEvent", link); //$NON-NLS-1$
				} finally {
					release();
                    mon.done();
				}
				return null;
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#archiveLinks(Collection, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void archiveLinks(final Collection<ILink> links, IProgressMonitor monitor) throws TeamRepositoryException  {
		// Batch archive. An empty collection returns before the monitor is derived; otherwise
		// AuditableLinkUtils archives the collection and one LinkArchivedEvent is queued per link.
		callCancelableService(new IServiceRunnable() {
			public Object run(IProgressMonitor mon) throws TeamRepositoryException {
				if(links.isEmpty()) return null;
				mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.ArchivingLinks"), 100); //$NON-NLS-1$
				try {
					acquire();
					AuditableLinkUtils.INSTANCE.archiveLinks(links, linkService());
					queueLinkEvents("com.ibm.team.links.LinkArchivedEvent", links); //$NON-NLS-1$
				} finally {
					release();
                    mon.done();
				}
				return null;
			}
		}, monitor);
	}

	/**
	 * Queues archive events with no server call. Empty input returns before acquire.
	 */
	public void applyArchivedLinks(Collection<ILink> links) {
		if(links.isEmpty()) return;
		try {
			acquire(); 
			queueLinkEvents("com.ibm.team.links.LinkArchivedEvent", links); //$NON-NLS-1$
		} finally {
			release();
		}
	}
	
	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinks(com.ibm.team.links.common.IReference, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinks(final IReference endpoint, IProgressMonitor monitor) throws TeamRepositoryException {
		// Queries do not call acquire or release and queue no events. Each one only derives a
		// monitor, calls one service finder and wraps the result.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
				mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
				try {
					// The service returns an untyped Object array. Its element type is left to
					// BasicLinkQueryPage.
					Object[] result = linkService().findRegisteredAuditableLinksByEndpoint(endpoint);
					// The page is returned from inside try, so mon.done in the finally block still
					// runs before the caller sees the result.
					return new BasicLinkQueryPage(result);
				} finally {
                    mon.done();
				}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinks(java.lang.String, com.ibm.team.links.common.IReference, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinks(final String linkTypeId, final IReference endpoint, IProgressMonitor monitor) throws TeamRepositoryException {
		// Filters by a single type id plus one endpoint, using the service's by-name, by-endpoint
		// finder.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	Object[] result = linkService().findRegisteredAuditableLinksByNameByEndpoint(linkTypeId, endpoint);
				return new BasicLinkQueryPage(result);	
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}
	
	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinks(java.lang.String[], com.ibm.team.links.common.IReference, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinks(final String[] linkTypeIds, final IReference endpoint, IProgressMonitor monitor) throws TeamRepositoryException {
		// Array form of the type filter. The ids are passed through to the service as given, with
		// no check for null or empty arrays.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	Object[] result = linkService().findRegisteredAuditableLinksByNamesByEndpoint(linkTypeIds, endpoint);
				return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}
	
	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinksByItemType(java.lang.String[], IItemType, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinksByItemType(final String[] linkTypeIds, final IItemType itemType, IProgressMonitor monitor) throws TeamRepositoryException {
		// Searches by item type rather than by a concrete reference, combined with the type id
		// list.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
				mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
				try {
					Object[] result = linkService().findRegisteredAuditableLinksByNamesByItemType(linkTypeIds, itemType);
					return new BasicLinkQueryPage(result);
				} finally {
                    mon.done();
				}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinks(java.lang.String[], com.ibm.team.links.common.IReference[], org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinks(final String[] linkTypeIds, final IReference[] endpoints, IProgressMonitor monitor) throws TeamRepositoryException {
		// Both filters are arrays here. How ids and endpoints combine is decided by the service
		// call.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	Object[] result = linkService().findRegisteredAuditableLinksByNamesByEndpoints(linkTypeIds, endpoints);
				return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinksBySource(com.ibm.team.links.common.IReference, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinksBySource(final IReference source, IProgressMonitor monitor) throws TeamRepositoryException {
		// Restricts the search to links whose source is the given reference, with no type filter.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	Object[] result = linkService().findRegisteredAuditableLinksBySource(source);
				return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinksBySource(com.ibm.team.links.common.IReference, boolean, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinksBySource(final IReference source, final boolean ignoreUriQueryParams, IProgressMonitor monitor) throws TeamRepositoryException {
		// The flag is passed to a dedicated finder, so query parameters on the source URI can be
		// excluded from the match.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            		Object[] result=	linkService().findRegisteredAuditableLinksBySourceByUriQryPrm(source, ignoreUriQueryParams);
            	return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}

	
	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinksBySource(java.lang.String, com.ibm.team.links.common.IReference, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinksBySource(final String linkTypeId, final IReference source, IProgressMonitor monitor) throws TeamRepositoryException {
		// Reuses the multi-id finder by wrapping the single id in a one-element array, so one
		// service method serves both overloads.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	// For example, id "x" becomes {"x"}, and the call is the same one the String[]
            	// overload would make.
            	Object[] result = linkService().findRegisteredAuditableLinksByNamesBySource(new String[]{linkTypeId}, source);
				return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinksBySource(java.lang.String[], com.ibm.team.links.common.IReference, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinksBySource(final String[] linkTypeIds, final IReference source, IProgressMonitor monitor) throws TeamRepositoryException {
		// Passes the caller's array to the same finder the single-id overload uses.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	Object[] result = linkService().findRegisteredAuditableLinksByNamesBySource(linkTypeIds, source);
				return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinksBySource(java.lang.String[], com.ibm.team.links.common.IReference[], org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinksBySource(final String[] linkTypeIds, final IReference[] sources, IProgressMonitor monitor) throws TeamRepositoryException {
		// Source-side twin of the multi-target findLinksByTarget. It matches against several
		// sources at once.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	Object[] result = linkService().findRegisteredAuditableLinksByNamesBySources(linkTypeIds, sources);
				return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinksByTargetItemType(String[], IItemType, IProgressMonitor)
	 */
	public ILinkQueryPage findLinksByTargetItemType(final String[] linkTypeIds, final IItemType targetItemType, IProgressMonitor monitor) throws TeamRepositoryException {
		// Finds links of the given types whose target has the given item type, with no concrete
		// target reference.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
				mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
				try {
					Object[] result = linkService().findRegisteredAuditableLinksByNamesByTargetItemType(linkTypeIds, targetItemType);
					return new BasicLinkQueryPage(result);
				} finally {
                    mon.done();
				}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinksByTarget(com.ibm.team.links.common.IReference, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinksByTarget(final IReference target, IProgressMonitor monitor) throws TeamRepositoryException {
		// Target-side counterpart of the single-argument findLinksBySource.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	Object[] result = linkService().findRegisteredAuditableLinksByTarget(target);
				return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinksByTarget(com.ibm.team.links.common.IReference, boolean, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinksByTarget(final IReference target, final boolean ignoreUriQueryParams, IProgressMonitor monitor) throws TeamRepositoryException {
		// Unlike the source-side flag overload, this one has no dedicated finder and builds a call
		// to the general search instead.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            		// The general finder takes reference arrays, so the single target is wrapped
            		// in a one-element array.
            		IReference[] targets = {target};
            		// Traced through the argument order of the nine-argument findLinks below: no
            		// type ids, requireSourceAndTarget false, no source references, no source item
            		// type, source flag false, the one-element target array, no target item type,
            		// and the caller's flag for the target URI.
            		Object[] result = linkService().findRegisteredAuditableLinks(null, false, null,null, false, targets, null,ignoreUriQueryParams);
            		return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}
	
	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinksByTarget(java.lang.String, com.ibm.team.links.common.IReference, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinksByTarget(final String linkTypeId, final IReference target, IProgressMonitor monitor) throws TeamRepositoryException {
		// Wraps the id in a one-element array for the multi-id by-target finder, as
		// findLinksBySource does.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	// For example, id "x" becomes {"x"}, matching what the String[] overload would
            	// send.
            	Object[] result = linkService().findRegisteredAuditableLinksByNamesByTarget(new String[]{linkTypeId}, target);
				return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinksByTarget(java.lang.String[], com.ibm.team.links.common.IReference, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinksByTarget(final String[] linkTypeIds, final IReference target, IProgressMonitor monitor) throws TeamRepositoryException {
		// Passes the type id array and one target straight to the by-names, by-target finder.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	Object[] result = linkService().findRegisteredAuditableLinksByNamesByTarget(linkTypeIds, target);
				return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinksBySourceItemType(String[], IItemType, IProgressMonitor)
	 */
	public ILinkQueryPage findLinksBySourceItemType(final String[] linkTypeIds, final IItemType sourceItemType, IProgressMonitor monitor) throws TeamRepositoryException {
		// Source-side twin of findLinksByTargetItemType. It matches on the source's item type
		// instead of a concrete reference.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
				mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
				try {
					Object[] result = linkService().findRegisteredAuditableLinksByNamesBySourceItemType(linkTypeIds, sourceItemType);
					return new BasicLinkQueryPage(result);
				} finally {
                    mon.done();
				}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinksByTarget(java.lang.String[], com.ibm.team.links.common.IReference[], org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinksByTarget(final String[] linkTypeIds, final IReference[] targets, IProgressMonitor monitor) throws TeamRepositoryException {
		// Accepts several targets at once. The arrays go through to the service unchanged.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	Object[] result = linkService().findRegisteredAuditableLinksByNamesByTargets(linkTypeIds, targets);
				return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}

	/**
	 * Filters only by link type ids, with no endpoint restriction, so the result covers every
	 * registered link of those types the service returns.
	 */
	@Override
	public ILinkQueryPage findLinks(final String[] linkTypeIds, IProgressMonitor monitor) throws TeamRepositoryException {
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
				mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
				try {
					Object[] result = linkService().findRegisteredAuditableLinksByNames(linkTypeIds);
					return new BasicLinkQueryPage(result);
				} finally {
					mon.done();
				}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinks(com.ibm.team.links.common.IItemReference[], org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinks(final IItemReference[] endpoints, IProgressMonitor monitor) throws TeamRepositoryException {
		// Takes item references rather than general references and uses the service's
		// by-references finder.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	Object[] result = linkService().findRegisteredAuditableLinksByReferences(endpoints);
				return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}

	/**
	 * @see com.ibm.team.links.client.ILinkManager#findLinks(java.lang.String[], boolean, com.ibm.team.links.common.IReference[], com.ibm.team.repository.common.IItemType, boolean, com.ibm.team.links.common.IReference[], com.ibm.team.repository.common.IItemType, boolean, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public ILinkQueryPage findLinks(final String[] linkTypeIds, final boolean requireSourceAndTarget, final IReference[] sourceReferences, 
			final IItemType sourceItemType, final boolean ignoreSourceUriQueryParams,
			final IReference[] targetReferences, final IItemType targetItemType, final boolean ignoreTargetUriQueryParams,
			IProgressMonitor monitor) throws TeamRepositoryException {
		// Most general query. Every filter is passed through to findRegisteredAuditableLinks in
		// the same order it is declared here.
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            		// The flag overload of findLinksByTarget calls this same service method with
            		// nulls for the filters it does not use, so null is a value this finder is
            		// called with for arrays and item types.
            		Object result[] = linkService().findRegisteredAuditableLinks(linkTypeIds, requireSourceAndTarget, sourceReferences,
            				sourceItemType, ignoreSourceUriQueryParams, targetReferences, targetItemType, ignoreTargetUriQueryParams);
            	return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}
	
	/**
	 * Single gate for every remote call. A missing service becomes a checked
	 * TeamRepositoryException with a localized message instead of a NullPointerException.
	 */
	private IRemoteLinkService linkService() throws TeamRepositoryException {
		// The field is final, so once it is null every call through this method throws the same
		// way for the life of the instance.
		if (linkService == null)
			throw new TeamRepositoryException(Messages.getServerString("_NoId.AuditableLinkManager.ServiceNotFound")); //$NON-NLS-1$
		return linkService;
	}
	
	/**
	 * Wraps the link in a LinkEvent whose source is this manager and passes it to the inherited
	 * queue.
	 */
	private void queueLinkEvent(String eventType, ILink link) {
		queueEvent(new LinkEvent(this, eventType, link));
	}
	/**
	 * Builds a separate LinkEvent for each element in iteration order; an empty collection queues
	 * nothing.
	 */
	private void queueLinkEvents(String eventType,Collection<ILink> links){
		for(ILink link : links){
			queueEvent(new LinkEvent(this, eventType, link));
		}
	}
	
	/**
	 * Walks links outward from the given item handles, with the up and down flags passed straight
	 * to the service.
	 */
	public ILinkQueryPage followLinks(final boolean up, final boolean down, final String[] linkTypeIds, final IItemHandle[] initialHandles, IProgressMonitor monitor) throws TeamRepositoryException {
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            		// This finder returns a typed ILink array rather than the Object array the
            		// other finders return. Both are wrapped the same way.
            		ILink[] result = linkService().followRegisteredLinks(up, down, linkTypeIds, initialHandles);
            		return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}
	/**
	 * Every runnable in the class passes through here to the context, so the context decides how
	 * monitors, cancellation and threading are handled.
	 */
	private <T> T callCancelableService(IServiceRunnable<T> runnable, IProgressMonitor monitor) throws TeamRepositoryException {
		return context.callCancelableService(runnable, monitor);
	}

	/**
	 * Fetches all link states for the given source through fetchRegisteredAllLinkStates, with the
	 * same monitor handling as the finders.
	 */
	@Override
	public ILinkQueryPage findAllLinkStates(final IReference source, IProgressMonitor monitor) throws TeamRepositoryException {
		return callCancelableService(new IServiceRunnable<ILinkQueryPage>() {
			public ILinkQueryPage run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	Object[] result = linkService().fetchRegisteredAllLinkStates(source);
				return new BasicLinkQueryPage(result);
            	} finally {
                    mon.done();
            	}
			}
		}, monitor);
	}
	
	/**
	 * Calls the service directly, outside any runnable. No monitor is used, acquire is not called
	 * and no event is queued.
	 */
	@Override
	public void setAutoLinkArchivingEnabled(boolean enabled) throws TeamRepositoryException {
		linkService().setAutoLinkArchivingEnabled(enabled);
	}
	
	/**
	 * Direct service call like the setter. A missing service throws from linkService() before
	 * anything is read.
	 */
	@Override
	public boolean isAutoLinkArchivingEnabled() throws TeamRepositoryException {
		return linkService().isAutoLinkArchivingEnabled();
	}

	/**
	 * Asks the server for the type of an existing link. A null converter from the service becomes
	 * a null result rather than an exception.
	 */
	public ILinkType getLinkType(final ILink link, IProgressMonitor monitor) throws TeamRepositoryException {
		return callCancelableService(new IServiceRunnable<ILinkType>() {
			public ILinkType run(IProgressMonitor mon) throws TeamRepositoryException {
				mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
				try {
					IDtoReverseConverter<ILinkType> linkTypeDTO = linkService().getLinkType(link);
					// The service returns a DTO converter, and toJavaObject turns it into the
					// client-side ILinkType.
					return linkTypeDTO == null ? null : linkTypeDTO.toJavaObject();
				} finally {
					mon.done();
				}
			}
		}, monitor);
	}

	/**
	 * Used only by the String createLink overloads to decide which creation path to take. A null
	 * return means the server has no type with that id.
	 */
	private ILinkType getLinkType(final String linkTypeId) throws TeamRepositoryException {
		// The context receives a null monitor here, since the createLink overloads that call this
		// method take no monitor of their own.
		return callCancelableService(new IServiceRunnable<ILinkType>() {
			public ILinkType run(IProgressMonitor mon) throws TeamRepositoryException {
            	mon = LinkUtils.getMonitor(mon, Messages.getServerString("_NoId.AuditableLinkManager.SearchingForLinks"), 100); //$NON-NLS-1$
            	try {
            	// Looks up the type by its string id. A null converter maps to null, which sends
            	// createLink down the id-only path.
            	IDtoReverseConverter<ILinkType> linkTypeDTO = linkService().getLinkTypeById(linkTypeId);
				return linkTypeDTO == null ? null : linkTypeDTO.toJavaObject();
            	} finally {
                    mon.done();
            	}
			}
		}, null);
	}
}
