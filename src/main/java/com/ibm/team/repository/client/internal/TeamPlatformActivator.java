/*
 * An OSGi bundle activator. On start it brings up the team platform, its extension readers and the
 * event source. On stop it takes them down after logging out every repository and waiting for
 * running jobs.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.common.internal.util.InternalTeamPlatform;

import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class TeamPlatformActivator implements BundleActivator {

    public void start(BundleContext context) throws Exception {
        // The framework supplies the extension registry.
        InternalTeamPlatform.getDefault().start(true);
        startExtensionRegistries();
        TeamPlatformConstants.initializeEventSourceTPE();
    }

    private void startExtensionRegistries() {
        ClientLibraryFactoryRegistry.INSTANCE.start();
        LoginHandlerExtensionReader.INSTANCE.start();
        CertificateHandlerExtensionReader.INSTANCE.start();
        LoginInfoExtensionReader.INSTANCE.start();
    }

    public void stop(BundleContext context) throws Exception {
        stopExtensionReaders();
        // Logging out can schedule jobs, such as the lease release job, which is why the wait
        // below follows.
        for (ITeamRepository repo : TeamPlatform.getTeamRepositoryService().getTeamRepositories()) {
            repo.logout();
        }
        int count = 0;
        // Polls once a second for up to ten seconds. From the fifth poll on, each poll cancels all
        // jobs, and after the tenth, shutdown goes ahead even if jobs remain.
        while(Job.getJobManager().find(null).length > 0 && count < 10){
            count++;
            Thread.sleep(1000);
            if(count >= 5){
                Job.getJobManager().cancel(null);
            }
        }
        // The event source and the platform are shut down last, after the jobs have been drained
        // or given up on.
        TeamPlatformConstants.shutDownEventSourceTPE();
        InternalTeamPlatform.getDefault().shutdown();
    }

    private void stopExtensionReaders() {
        CertificateHandlerExtensionReader.INSTANCE.stop();
        LoginHandlerExtensionReader.INSTANCE.stop();
        ClientLibraryFactoryRegistry.INSTANCE.stop();
        LoginInfoExtensionReader.INSTANCE.stop();
    }

}
