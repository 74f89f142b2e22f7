package com.ibm.team.repository.common.util;

import com.ibm.team.repository.common.LogFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Reads the extensions of one extension point from the default extension registry and hands each
 * top-level element to the subclass. When there is no registry, nothing is read.
 */
public abstract class ExtensionReader {

    private final String namespace;

    private final String extensionPointId;

    /** True once the extensions present in a registry have been read. */
    private boolean read = false;

    /**
     * The registry the listener was added to, so stop removes it there even if the default
     * registry has changed since.
     */
    private IExtensionRegistry listenedRegistry = null;

    private IRegistryEventListener listener = null;

    /**
     * @param namespace the namespace of the extension point, e.g. "a.b.client"
     * @param extensionPointId the simple id of the extension point
     */
    public ExtensionReader(String namespace, String extensionPointId) {
        this.namespace = namespace;
        this.extensionPointId = extensionPointId;
    }

    /**
     * @return true if the element was taken in
     */
    protected abstract boolean handleExtensionAdded(IConfigurationElement element);

    /**
     * @return true if the element was known and is now dropped
     */
    protected abstract boolean handleExtensionRemoved(IConfigurationElement element);

    /**
     * Reads the extensions present now, without listening for changes.
     */
    protected void earlyStart() {
        // Lets descriptors be read before start; a later start does not read again, but it adds
        // the listener.
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        if (registry != null) {
            readExtensions(registry);
        }
    }

    /**
     * Reads the extensions present now, if not done yet, and listens for extensions added to or
     * removed from the extension point until {@link #stop()}.
     */
    public void start() {
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        if (registry == null) {
            return;
        }
        // The read happens once per reader, whichever of earlyStart and start comes first.
        readExtensions(registry);
        synchronized (this) {
            // Repeated calls add the listener only once.
            if (listener == null) {
                listener = new Listener();
                listenedRegistry = registry;
                // The listener is filtered by the full extension point id, the namespace and the
                // simple id joined by '.'.
                registry.addListener(listener, namespace + '.' + extensionPointId);
            }
        }
    }

    /**
     * Stops listening for changes of the extension point.
     */
    public void stop() {
        synchronized (this) {
            if (listener != null) {
                listenedRegistry.removeListener(listener);
                listener = null;
                listenedRegistry = null;
            }
        }
    }

    private synchronized void readExtensions(IExtensionRegistry registry) {
        if (read) {
            return;
        }
        // Set before reading, so a handler that calls back into start or earlyStart on this thread
        // does not read the extensions twice.
        read = true;
        IExtensionPoint point = registry.getExtensionPoint(namespace, extensionPointId);
        // A missing extension point is not an error: nothing is read, and read stays true, so the
        // point is not looked up again.
        if (point != null) {
            added(point.getExtensions());
        }
    }

    /**
     * Synchronized like readExtensions and removed, so the first read and registry events hand
     * elements to the subclass one at a time.
     */
    private synchronized void added(IExtension[] extensions) {
        for (IExtension extension : extensions) {
            for (IConfigurationElement element : extension.getConfigurationElements()) {
                try {
                    // The return value is not used here; a failing element is logged and the rest
                    // are still handed over.
                    handleExtensionAdded(element);
                } catch (RuntimeException e) {
                    LogFactory.getLog("com.ibm.team.repository").error(e.getMessage(), e); //$NON-NLS-1$
                }
            }
        }
    }

    private synchronized void removed(IExtension[] extensions) {
        for (IExtension extension : extensions) {
            for (IConfigurationElement element : extension.getConfigurationElements()) {
                try {
                    handleExtensionRemoved(element);
                } catch (RuntimeException e) {
                    LogFactory.getLog("com.ibm.team.repository").error(e.getMessage(), e); //$NON-NLS-1$
                }
            }
        }
    }

    private class Listener implements IRegistryEventListener {

        @Override
        public void added(IExtension[] extensions) {
            ExtensionReader.this.added(extensions);
        }

        @Override
        public void removed(IExtension[] extensions) {
            ExtensionReader.this.removed(extensions);
        }

        @Override
        public void added(IExtensionPoint[] extensionPoints) {
            // only extensions matter
        }

        @Override
        public void removed(IExtensionPoint[] extensionPoints) {
            // only extensions matter
        }
    }
}
