package com.ibm.team.repository.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.client.ILicenseClient;
import com.ibm.team.repository.client.ILoginHandler2;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.login.UsernameAndPasswordLoginInfo;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The client bundle in an Equinox framework: its activator starts and stops the platform's
 * services, and a program in the framework works with the framework's extension registry.
 */
class TeamPlatformActivatorTest extends StandInTestCase {

    /**
     * Framework storage and the program jar live under a per-test temp directory, so each run
     * starts empty.
     */
    @TempDir
    Path temp;

    /** The program in the framework, loaded from a bundle of its own that requires the client bundle. */
    public static class Program implements Function<String, Object[]> {
        /**
         * Runs inside the framework, loaded from the program bundle. Its TeamPlatform and Job
         * classes come from the bundles it requires. The array order is the order in which the
         * test reads the results.
         */
        public Object[] apply(String url) {
            ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getTeamRepository(url);
            // getTeamRepository gives the shared instance, which addTeamRepository accepts. An
            // unmanaged instance would be refused.
            TeamPlatform.getTeamRepositoryService().addTeamRepository(repository);
            // The cast makes the lambda implement ILoginHandler2.
            repository.registerLoginHandler((ILoginHandler2) r -> new UsernameAndPasswordLoginInfo("alice", "alice-pw"));
            try {
                repository.login(null);
            } catch (TeamRepositoryException e) {
                // Function.apply cannot throw a checked exception, so the login failure is
                // wrapped.
                throw new IllegalStateException(e);
            }
            AtomicBoolean jobDone = new AtomicBoolean();
            // The job is still sleeping when the bundle is stopped. On interrupt it returns
            // without setting the flag, so jobDone is true only if the job ran its full 1.5 s.
            Job.create("a running job", monitor -> {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    return Status.CANCEL_STATUS;
                }
                jobDone.set(true);
                return Status.OK_STATUS;
            }).schedule();
            return new Object[] {RegistryFactory.getRegistry(), repository, repository.getClientLibrary(ILicenseClient.class), jobDone};
        }
    }

    @Test
    void startAndStopTheBundle() throws Exception {
        // Takes the first FrameworkFactory found on the class path. The storage path keeps its
        // state out of the working directory.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
                .newFramework(Map.of(Constants.FRAMEWORK_STORAGE, temp.resolve("storage").toString()));
        framework.start();
        BundleContext context = framework.getBundleContext();
        // the dependency bundles from the jars of the class path, the lazy ones started by their policy
        List<Bundle> dependencies = new ArrayList<>();
        // Every class-path jar with a Bundle-SymbolicName is installed, except the framework's own
        // jar, which is already the system bundle.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.endsWith(".jar"))
                continue;
            try (JarFile jar = new JarFile(entry)) {
                Manifest manifest = jar.getManifest();
                String name = manifest == null ? null : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
                // Splitting on ";" drops directives that follow the symbolic name.
                if (name != null && !name.split(";")[0].equals(framework.getSymbolicName()))
                    dependencies.add(context.installBundle(new File(entry).toURI().toString()));
            }
        }
        for (Bundle bundle : dependencies) {
            // Only bundles that declare an activation policy are started, and they activate lazily
            // on first class load.
            if (bundle.getHeaders().get(Constants.BUNDLE_ACTIVATIONPOLICY) != null)
                bundle.start(Bundle.START_ACTIVATION_POLICY);
        }
        // the client bundle: the classes directory, with its META-INF/MANIFEST.MF and plugin.xml
        Path classes = Path.of(TeamPlatform.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // "reference:" installs the bundle in place from the classes directory, so that
        // directory's manifest and plugin.xml are read.
        Bundle client = context.installBundle("reference:" + classes.toUri());
        Bundle program = context.installBundle(programBundle().toUri().toString());

        // with no program, the bundle starts and stops cleanly
        client.start();
        // Loaded through the client bundle, so the static state read is the bundle's copy, not the
        // copy on the test's class path.
        Class<?> constants = client.loadClass(TeamPlatformConstants.class.getName());
        ThreadPoolExecutor withoutProgram = (ThreadPoolExecutor) constants.getMethod("getEventSourceTPE").invoke(null);
        client.stop();
        // The executor from the first start must be shut down by the first stop.
        assertTrue(withoutProgram.isShutdown());

        // start: the activator starts the platform and the event executor; the program, which does
        // not call TeamPlatform.startup(), logs in through the framework's registry
        client.start();
        // A restart creates the executor again.
        assertNotNull(constants.getMethod("getEventSourceTPE").invoke(null));
        @SuppressWarnings("unchecked")
        Function<String, Object[]> run = (Function<String, Object[]>) program.loadClass(Program.class.getName()).getConstructor().newInstance();
        Object[] result = run.apply(server.getRepositoryURL());
        // the registry service of the framework, as the client bundle sees it
        BundleContext clientContext = client.getBundleContext();
        // The program must see the very registry instance that the framework offers as a service.
        assertSame(clientContext.getService(clientContext.getServiceReference("org.eclipse.core.runtime.IExtensionRegistry")), result[0]);
        Object repository = result[1];
        // Reflection is needed because the repository's class comes from the bundle's class
        // loader, not from the test's.
        assertEquals(true, repository.getClass().getMethod("loggedIn").invoke(repository));
        assertSame(client.loadClass(LicenseClient.class.getName()), result[2].getClass());
        // Taken before stop so its shutdown can be checked afterwards.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) constants.getMethod("getEventSourceTPE").invoke(null);

        // stop: the activator logs out, waits for the running job and shuts the event executor and the platform down
        client.stop();
        assertEquals(false, repository.getClass().getMethod("loggedIn").invoke(repository));
        // True only if stop waited for the running job to finish.
        assertTrue(((AtomicBoolean) result[3]).get());
        assertTrue(executor.isShutdown());
        assertEquals(false, client.loadClass(TeamPlatform.class.getName()).getMethod("isStarted").invoke(null));
        framework.stop();
        // STOPPED, rather than a timeout event, within ten seconds.
        assertEquals(FrameworkEvent.STOPPED, framework.waitForStop(10000).getType());
    }

    /** A bundle of the Program class, requiring the client bundle. */
    private Path programBundle() throws Exception {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        attributes.putValue(Constants.BUNDLE_SYMBOLICNAME, "program");
        // Requiring these two bundles gives Program the client classes plus Job, Status and
        // RegistryFactory.
        attributes.putValue(Constants.REQUIRE_BUNDLE, "com.ibm.team.repository.client,org.eclipse.core.runtime");
        Path jar = temp.resolve("program.jar");
        // The nested class's name includes "$Program", and that one class file is the jar's only
        // entry.
        String entry = Program.class.getName().replace('.', '/') + ".class";
        // The manifest passed to the constructor is written as the jar's first entry.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
                InputStream in = Program.class.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        return jar;
    }
}
