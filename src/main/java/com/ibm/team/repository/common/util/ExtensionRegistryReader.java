package com.ibm.team.repository.common.util;

import com.ibm.team.repository.common.LogFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IRegistryEventListener;
import org.eclipse.core.runtime.RegistryFactory;

/**
 * Reads the extensions of one extension point from the default extension registry into
 * descriptors made by the subclass, one per top-level element. When there is no registry, there
 * are no descriptors.
 */
public abstract class ExtensionRegistryReader<T> {

    private final String namespace;

    private final String extensionPointId;

    /** The descriptors by element, in the order they were read. */
    private final Map<IConfigurationElement, T> descriptors = new LinkedHashMap<IConfigurationElement, T>();

    private boolean read = false;

    private IExtensionRegistry listenedRegistry = null;

    private IRegistryEventListener listener = null;

    /**
     * @param namespace the namespace of the extension point, e.g. "a.b.client"
     * @param extensionPointId the simple id of the extension point
     */
    public ExtensionRegistryReader(String namespace, String extensionPointId) {
        this.namespace = namespace;
        this.extensionPointId = extensionPointId;
    }

    /**
     * @return the descriptor of the element, or <code>null</code> to skip it
     */
    protected abstract T handleExtensionAdded(IConfigurationElement element) throws Exception;

    /**
     * @param descriptor the descriptor made for the element when it was added
     */
    protected abstract void handleExtensionRemoved(IConfigurationElement element, T descriptor) throws Exception;

    /**
     * @return a copy of the current descriptors; the extensions are read first if not yet done
     */
    public List<T> getDescriptors() {
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        if (registry != null) {
            readExtensions(registry);
        }
        synchronized (this) {
            return new ArrayList<T>(descriptors.values());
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
        readExtensions(registry);
        synchronized (this) {
            if (listener == null) {
                listener = new Listener();
                listenedRegistry = registry;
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
        read = true;
        IExtensionPoint point = registry.getExtensionPoint(namespace, extensionPointId);
        if (point != null) {
            added(point.getExtensions());
        }
    }

    private synchronized void added(IExtension[] extensions) {
        for (IExtension extension : extensions) {
            for (IConfigurationElement element : extension.getConfigurationElements()) {
                try {
                    T descriptor = handleExtensionAdded(element);
                    if (descriptor != null) {
                        descriptors.put(element, descriptor);
                    }
                } catch (Exception e) {
                    LogFactory.getLog("com.ibm.team.repository").error(e.getMessage(), e); //$NON-NLS-1$
                }
            }
        }
    }

    private synchronized void removed(IExtension[] extensions) {
        for (IExtension extension : extensions) {
            for (IConfigurationElement element : extension.getConfigurationElements()) {
                T descriptor = descriptors.remove(element);
                if (descriptor != null) {
                    try {
                        handleExtensionRemoved(element, descriptor);
                    } catch (Exception e) {
                        LogFactory.getLog("com.ibm.team.repository").error(e.getMessage(), e); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    private class Listener implements IRegistryEventListener {

        @Override
        public void added(IExtension[] extensions) {
            ExtensionRegistryReader.this.added(extensions);
        }

        @Override
        public void removed(IExtension[] extensions) {
            ExtensionRegistryReader.this.removed(extensions);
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
