package com.ibm.team.repository.common.util;

import com.ibm.team.repository.common.LogFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Reads the extensions of one extension point from the default extension registry into
 * descriptors made by the subclass, one per top-level element. When there is no registry, there
 * are no descriptors.
 */
public abstract class ExtensionRegistryReader<T> {

    /** The descriptors by element, in the order they were read. */
    private final Map<IConfigurationElement, T> descriptors = new LinkedHashMap<IConfigurationElement, T>();

    private final ExtensionReader reader;

    /**
     * @param namespace the namespace of the extension point, e.g. "a.b.client"
     * @param extensionPointId the simple id of the extension point
     */
    public ExtensionRegistryReader(String namespace, String extensionPointId) {
        reader = new ExtensionReader(namespace, extensionPointId) {
            @Override
            protected boolean handleExtensionAdded(IConfigurationElement element) {
                // Exceptions of the subclass, checked ones included, are logged here, so one bad
                // element does not stop the others.
                try {
                    T descriptor = ExtensionRegistryReader.this.handleExtensionAdded(element);
                    if (descriptor == null) {
                        return false;
                    }
                    // Guarded by the map itself, because getDescriptors copies it outside the
                    // reader's lock.
                    synchronized (descriptors) {
                        // An element added twice keeps only its newer descriptor.
                        descriptors.put(element, descriptor);
                    }
                    return true;
                } catch (Exception e) {
                    LogFactory.getLog("com.ibm.team.repository").error(e.getMessage(), e); //$NON-NLS-1$
                    return false;
                }
            }

            @Override
            protected boolean handleExtensionRemoved(IConfigurationElement element) {
                T descriptor;
                synchronized (descriptors) {
                    // The map lock is released before the subclass is called.
                    descriptor = descriptors.remove(element);
                }
                // Elements that were skipped or failed when added are never passed to
                // handleExtensionRemoved.
                if (descriptor == null) {
                    return false;
                }
                try {
                    ExtensionRegistryReader.this.handleExtensionRemoved(element, descriptor);
                } catch (Exception e) {
                    LogFactory.getLog("com.ibm.team.repository").error(e.getMessage(), e); //$NON-NLS-1$
                }
                return true;
            }
        };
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
        // Reads without listening; only start keeps the descriptors in step with registry changes.
        reader.earlyStart();
        synchronized (descriptors) {
            // A copy, in read order, so callers can iterate it without holding the lock.
            return new ArrayList<T>(descriptors.values());
        }
    }

    /**
     * Reads the extensions present now, if not done yet, and listens for extensions added to or
     * removed from the extension point until {@link #stop()}.
     */
    public void start() {
        reader.start();
    }

    /**
     * Stops listening for changes of the extension point.
     */
    public void stop() {
        reader.stop();
    }
}
