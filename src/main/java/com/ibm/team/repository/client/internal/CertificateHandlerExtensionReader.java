/*
 * Collects the "handler" elements of the com.ibm.team.repository.client certificateHandler
 * extension point into a shared list and chooses one certificate handler from them. The single
 * INSTANCE registers itself in its constructor. Each added element is wrapped in a Descriptor, and
 * a removed element is matched back by its class attribute. Each Descriptor creates its handler
 * and reads its priority lazily, and getHighestPriorityHandler uses both to pick the handler with
 * the lowest positive priority number.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ICertificateHandler;
import com.ibm.team.repository.common.util.ExtensionReader;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class CertificateHandlerExtensionReader extends ExtensionReader {
	/**
	 * Extension Point ID
	 */
	private static final String EXTENSIONPOINT_ID = "certificateHandler"; //$NON-NLS-1$
	
	public static CertificateHandlerExtensionReader INSTANCE = new CertificateHandlerExtensionReader();
	
	protected static Log log = LogFactory.getLog(CertificateHandlerExtensionReader.class);
	
	private final List<Descriptor> handlers;

	private CertificateHandlerExtensionReader() {
		super("com.ibm.team.repository.client", EXTENSIONPOINT_ID); //$NON-NLS-1$
		// The list is assigned before earlyStart() so any callback triggered from there finds it
		// in place.
		handlers = new ArrayList<Descriptor>();	
		earlyStart();
	}

	/**
	 * Elements with any other name are ignored and reported as not handled by returning false.
	 */
	protected boolean handleExtensionAdded(IConfigurationElement element) {
		if (element.getName().equals("handler")) { //$NON-NLS-1$
			Descriptor handler = new Descriptor(element);
			handlers.add(handler);
			return true;
		}
		return false;
	}

	protected boolean handleExtensionRemoved(IConfigurationElement element) {
		// Removal matches on the class attribute, so only the first descriptor naming the same
		// handler class is dropped; false means nothing matched.
		String key = Descriptor.getHandlerClassName(element);
		Object value = null;
		boolean result;
		synchronized (handlers) {
			int size = handlers.size();
			int index = 0; boolean found = false;
			while ((index < size) && ( ! found)) {
				Descriptor handler = handlers.get(index);
				Object handlerClassName = handler.getHandlerClassName();
				found = handlerClassName.equals(key);
				if ( ! found) {
					index++;
				}
			}
			if (found) {
				value = handlers.remove(index);
			}
			result = (value != null);
		}
		return result;
	}

	public Descriptor[] getHandlers() {
		return handlers.toArray(new Descriptor[handlers.size()]);
	}
	
	public ICertificateHandler getHighestPriorityHandler() {
		ICertificateHandler highestHandler = null;
		// Zero means nothing has been chosen yet and also marks unranked descriptors, which are
		// skipped. A smaller positive number wins: priorities 5, 0 and 2 select the handler with
		// 2. Descriptors whose handler cannot be created are skipped, and null is returned if none
		// qualify.
		int highestPriority = 0;
		for (Descriptor descriptor : getHandlers()) {
			ICertificateHandler handler = descriptor.getHandler();
			if (handler != null) {
				int priority = descriptor.getPriority();			
				if (priority != 0 && (highestPriority == 0 || highestPriority > priority)) {
					highestHandler = handler;
					highestPriority = priority;
				}
			}
		}
		return highestHandler;
	}

	public static class Descriptor {
		private IConfigurationElement element = null;
		private ICertificateHandler handler;
		private int priority=0;

		public static final String HANDLER = "handler"; //$NON-NLS-1$

		public static final String CLASS = "class"; //$NON-NLS-1$

		public static final String PRIORITY = "priority"; //$NON-NLS-1$

		private static String getHandlerClassName(IConfigurationElement element) {
			String value = element.getAttribute(CLASS);
			return value;
		}

		public Descriptor(IConfigurationElement element) {
			this.element = element;
		}

		public IConfigurationElement getElement() {
			return element;
		}

		public ICertificateHandler getHandler() {
			// A failed creation is logged and leaves the field null, so the next call tries again.
			if (handler == null) {
				try {
					handler = (ICertificateHandler)element.createExecutableExtension(CLASS);
				} catch (CoreException e) {
					handler = null;
					log.error(e.getMessage(), e);
				}
			}
			return handler;
		}

		private String getHandlerClassName() {
			IConfigurationElement el = getElement();
			String value = el.getAttribute(CLASS);
			return value;
		}

		public int getPriority() {
			// A missing, non-numeric or negative priority attribute becomes 0, and because 0 is
			// also the not-yet-read state, such descriptors re-read the attribute on every call.
			if (priority == 0) {
				String number = element.getAttribute(PRIORITY);
				try {
					priority = Integer.parseInt(number);
					if (priority < 0) {
						priority = 0;
					}
				}
				catch (NumberFormatException e) {
					priority = 0;
				}
			}
			return priority;
		}

	}
}
