package com.ibm.team.repository.common.transport;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Describes one element of an extension. Subclasses read the attributes they need in
 * {@link #initialize()}, which the constructor calls.
 */
public abstract class AbstractElementDescriptor {

    private final IConfigurationElement element;

    /**
     * @param element the element
     * @param extensionPointId the id of the extension point the element belongs to; the
     *        subclasses name it, the element itself knows it too
     */
    protected AbstractElementDescriptor(IConfigurationElement element, String extensionPointId) {
        // Must be set before initialize runs, because getAttribute and createInstance read it.
        this.element = element;
        // Runs before the subclass constructor body and its field initializers: a subclass field
        // with an initializer overwrites what initialize stored in it.
        initialize();
    }

    /**
     * Read the attributes of the element. Called once by the constructor.
     */
    protected void initialize() {
    }

    /**
     * @return the value of the attribute, or <code>null</code> if the element does not have it
     */
    protected String getAttribute(String name) {
        return element.getAttribute(name);
    }

    /**
     * @return a new instance of the class named by the attribute
     */
    protected Object createInstance(String attributeName) throws CoreException {
        return element.createExecutableExtension(attributeName);
    }
}
