/*
 * Keeps one client library factory descriptor per interface class name, filled from the "factory"
 * elements of the com.ibm.team.repository.client clientLibraryFactory extension point. Extension
 * callbacks add or remove map entries under the map's lock. getClientLibrary looks an interface up
 * by its class name, has the descriptor create its factory on first use, and asks that factory to
 * build a library for the given repository. Factory creation runs through SafeRunner, so a failing
 * contribution is logged instead of being propagated.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.util.ClientLibraryFactory;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.util.ExtensionReader;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;

public class ClientLibraryFactoryRegistry extends ExtensionReader {

	
	/**
	 * Extension Point ID
	 */
	private static final String EXTENSIONPOINT_ID = "clientLibraryFactory"; //$NON-NLS-1$
	
	public static ClientLibraryFactoryRegistry INSTANCE = new ClientLibraryFactoryRegistry();
	
	static Log log = LogFactory.getLog("com.ibm.team.repository"); //$NON-NLS-1$

	private final Map descriptors;
	
	public ClientLibraryFactoryRegistry() {
		super("com.ibm.team.repository.client", EXTENSIONPOINT_ID); //$NON-NLS-1$
		descriptors = new HashMap();
		earlyStart();
	}

	protected boolean handleExtensionAdded(IConfigurationElement element) {
		if (element.getName().equals(Descriptor.FACTORY)) {
			Descriptor descriptor = new Descriptor(element);
			String interfaceClassName = descriptor.getInterfaceClassName();
			// An element without an interfaceClass attribute is still reported as handled but
			// never stored, and a second element with the same interface name replaces the first.
			if (interfaceClassName != null) {
				synchronized (descriptors) {
					descriptors.put(interfaceClassName, descriptor);
				}
			}
			return true;
		}
		return false;
	}

	protected boolean handleExtensionRemoved(IConfigurationElement element) {
		// Removal is by interface name, so it drops whichever descriptor currently holds that
		// name, which may be a later one that replaced the removed element.
		Object key = Descriptor.getInterfaceClassName(element);
		Object value = null;
		synchronized (descriptors) {
			value = descriptors.remove(key);
		}
		if (value != null) {
			return true;
		}
		return false;
	}
	
	public Object getClientLibrary(TeamRepository repository, Class interfaceClass) {
		String interfaceClassName = interfaceClass.getName();
		Descriptor descriptor = null; 
		synchronized (descriptors) {
			descriptor = (Descriptor)descriptors.get(interfaceClassName);
		}
		// Returns null when no descriptor is registered for the interface or when its factory
		// could not be created.
		if (descriptor != null) {
			ClientLibraryFactory factory = descriptor.getFactory();
			if (factory != null) {
				return factory.createClientLibrary(repository);
			}
		}
		return null;
	}
	
	public ClientLibraryFactoryRegistry.Descriptor[] getDescriptors() {
		ClientLibraryFactoryRegistry.Descriptor[] descriptors;
		synchronized (this.descriptors) {
			// The array is filled while the lock is held, so it is a snapshot that later
			// registrations and removals do not alter.
			descriptors = (ClientLibraryFactoryRegistry.Descriptor[])this.descriptors.values().toArray(new ClientLibraryFactoryRegistry.Descriptor[this.descriptors.size()]);
		}
		return descriptors;
	}
	
	public static class Descriptor {

		public static final String FACTORY = "factory";
		public static final String NAME = "name";
		public static final String INTERFACE_CLASS = "interfaceClass";
		public static final String FACTORY_CLASS = "factoryClass";
		
		final IConfigurationElement element;
		ClientLibraryFactory factory;
		
		public Descriptor(IConfigurationElement element) {
			this.element = element;
			this.factory = null;
		}

		public synchronized IConfigurationElement getElement() {
			return element;
		}

		public synchronized String getName() {
			return element.getAttribute(NAME);
		}

		public synchronized ClientLibraryFactory getFactory() {
			// The method is synchronized, so only one creation attempt runs at a time. If creation
			// throws, handleException logs it, factory stays null and the next call retries.
			if (factory == null) {
				SafeRunner.run(new ISafeRunnable() {
					public void handleException(Throwable exception) {
						log.error(exception.getMessage(), exception);
					}
					public void run() throws Exception {
						factory = (ClientLibraryFactory)element.createExecutableExtension(FACTORY_CLASS);
					}
				});
			}
			return this.factory;
		}

		public synchronized String getInterfaceClassName() {
			return getInterfaceClassName(element);
		}

		private static String getInterfaceClassName(IConfigurationElement element) {
			return element.getAttribute(INTERFACE_CLASS);
		}
	}
}
