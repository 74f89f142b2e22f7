package com.ibm.team.repository.common.internal.util;

import com.ibm.team.repository.common.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.spi.IRegistryProvider;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;

/**
 * The platform under the repository client. Under OSGi the framework supplies the extension
 * registry; outside OSGi, starting the platform builds one from the <code>plugin.xml</code>
 * files on the class path and makes it the default registry, so that the extension readers find
 * the extensions.
 */
public class InternalTeamPlatform {

    private static final InternalTeamPlatform DEFAULT = new InternalTeamPlatform();

    private static final String PLUGIN_XML = "plugin.xml"; //$NON-NLS-1$
    private static final String MANIFEST = "META-INF/MANIFEST.MF"; //$NON-NLS-1$
    private static final String BUNDLE_SYMBOLIC_NAME = "Bundle-SymbolicName"; //$NON-NLS-1$
    private static final String PLUGIN_ID = "com.ibm.team.repository.common"; //$NON-NLS-1$

    private static final Log log = LogFactory.getLog("com.ibm.team.repository"); //$NON-NLS-1$

    /**
     * Guarded by this; every accessor is synchronized.
     */
    private boolean started = false;

    private InternalTeamPlatform() {
    }

    public static InternalTeamPlatform getDefault() {
        return DEFAULT;
    }

    /**
     * Starts the platform. When there is no extension registry yet (outside OSGi), one is made
     * from the plugin.xml files of the class path; it stays the default registry of the JVM, also
     * across a shutdown and a new start.
     * 
     * @param server true when a server starts the platform; its host supplies the registry
     */
    public synchronized void start(boolean server) {
        if (started)
            return;
        // Only a client with no default registry builds one. In a server or under OSGi the
        // registry is left as found.
        if (!server && RegistryFactory.getRegistry() == null)
            createRegistry();
        started = true;
    }

    public synchronized void shutdown() {
        // The built registry stays the default, so a later start finds it and builds no second
        // one.
        started = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    private void createRegistry() {
        // The same token must go to addContribution; it is what allows contributions to this
        // registry.
        Object token = new Object();
        final IExtensionRegistry registry = RegistryFactory.createRegistry(new ClassLoadingStrategy(), token, null);
        ClassLoader loader = getClassLoader();
        try {
            // Every plugin.xml the loader can see, one per jar or directory. One that cannot be
            // read is logged and skipped.
            Enumeration<URL> pluginXmls = loader.getResources(PLUGIN_XML);
            while (pluginXmls.hasMoreElements()) {
                URL pluginXml = pluginXmls.nextElement();
                try (InputStream in = pluginXml.openStream()) {
                    // Not persisted, and without a translation bundle.
                    registry.addContribution(in, ContributorFactorySimple.createContributor(getContributorId(pluginXml)),
                            false, pluginXml.toString(), null, token);
                } catch (IOException e) {
                    log.warn("Cannot read " + pluginXml, e); //$NON-NLS-1$
                }
            }
        } catch (IOException e) {
            log.warn("Cannot find the plugin.xml files of the class path", e); //$NON-NLS-1$
        }
        try {
            // If this fails, the failure is only logged and the built registry does not become the
            // default.
            RegistryFactory.setDefaultRegistryProvider(new IRegistryProvider() {
                public IExtensionRegistry getRegistry() {
                    return registry;
                }
            });
        } catch (CoreException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * The contributor (namespace) of a plugin.xml is the symbolic name of its bundle: taken from
     * the META-INF/MANIFEST.MF beside it, or else from the name of the jar or directory holding
     * it, without the version (e.g. "a.b_1.0.0.jar" or "a.b-1.0.0-SNAPSHOT.jar" give "a.b").
     */
    private static String getContributorId(URL pluginXml) {
        try (InputStream in = new URL(pluginXml, MANIFEST).openStream()) {
            String name = new Manifest(in).getMainAttributes().getValue(BUNDLE_SYMBOLIC_NAME);
            if (name != null) {
                int semicolon = name.indexOf(';');
                // Drops directives after ';', e.g. "a.b; singleton:=true" gives "a.b".
                return (semicolon == -1 ? name : name.substring(0, semicolon)).trim();
            }
        } catch (IOException e) {
            // no manifest: use the location
        }
        String location = pluginXml.getPath();
        // Strips "/plugin.xml", e.g. "file:/x/a.b_1.0.0.jar!/plugin.xml" becomes
        // "file:/x/a.b_1.0.0.jar!".
        location = location.substring(0, location.length() - PLUGIN_XML.length() - 1);
        // In a jar URL path a '!' ends the jar part.
        if (location.endsWith("!")) //$NON-NLS-1$
            location = location.substring(0, location.length() - 1);
        String name = location.substring(location.lastIndexOf('/') + 1);
        if (name.endsWith(".jar")) //$NON-NLS-1$
            name = name.substring(0, name.length() - 4);
        // the version follows '_' (Eclipse) or '-' (Maven)
        for (int i = 0; i < name.length() - 1; i++) {
            char c = name.charAt(i);
            if (c == '_' || (c == '-' && Character.isDigit(name.charAt(i + 1))))
                return name.substring(0, i);
        }
        return name;
    }

    private static ClassLoader getClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's loader when the thread has no context loader.
        return loader != null ? loader : InternalTeamPlatform.class.getClassLoader();
    }

    /**
     * Creates the executable extensions by loading their classes by name.
     */
    private static final class ClassLoadingStrategy extends RegistryStrategy {

        ClassLoadingStrategy() {
            // No storage directories, so the registry is kept in memory only.
            super(null, null);
        }

        @Override
        public Object createExecutableExtension(RegistryContributor contributor, String className,
                String overriddenContributorName) throws CoreException {
            try {
                // The class needs an accessible no-argument constructor. Reflective and linkage
                // failures surface as a CoreException.
                return Class.forName(className, true, getClassLoader()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError e) {
                throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
                        "Cannot create an instance of " + className, e)); //$NON-NLS-1$
            }
        }
    }
}
