package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.model.RepositoryFactory;

/**
 * A user id that names a contributor record. toString() returns the user id.
 */
public interface IContributorUserId {

    /**
     * Default factory. It wraps the user id as given and does no check of its own.
     */
    public static final IFactory FACTORY = new IFactory() {
        public IContributorUserId create(String userId) {
            ContributorUserId result = RepositoryFactory.eINSTANCE.createContributorUserId();
            result.setUserId(userId);
            return result;
        }
    };

    /**
     * Creates user ids.
     */
    public interface IFactory {
        public IContributorUserId create(String userId);
    }

    public String getUserId();
}
