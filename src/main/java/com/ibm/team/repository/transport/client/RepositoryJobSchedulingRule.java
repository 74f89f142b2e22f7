package com.ibm.team.repository.transport.client;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Scheduling rules for jobs that access a repository. Jobs that only read from the repository
 * run side by side.
 */
public class RepositoryJobSchedulingRule implements ISchedulingRule {

    private final String repositoryUri;

    private RepositoryJobSchedulingRule(String repositoryUri) {
        this.repositoryUri = repositoryUri;
    }

    /**
     * @return a rule for a job that reads from the repository
     */
    public static ISchedulingRule getReadAccessRule(String repositoryUri) {
        return new RepositoryJobSchedulingRule(repositoryUri);
    }

    public boolean contains(ISchedulingRule rule) {
        // A rule contains any read rule for the same repository URI, so a job holding one may
        // start nested jobs with another. The URI must not be null, or equals throws.
        return rule == this || (rule instanceof RepositoryJobSchedulingRule
                && repositoryUri.equals(((RepositoryJobSchedulingRule) rule).repositoryUri));
    }

    /**
     * Read access never conflicts with other read access.
     */
    public boolean isConflicting(ISchedulingRule rule) {
        // Only the very same instance conflicts, so read rules run side by side, even for the same
        // URI.
        return rule == this;
    }
}
