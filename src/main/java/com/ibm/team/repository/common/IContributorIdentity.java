package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.RepositoryFactory;

/**
 * An identity of a contributor record: the item id of a contributor.
 */
public interface IContributorIdentity {

    /**
     * Default factory. It returns a model object that holds only the given item id.
     */
    public static final IFactory FACTORY = new IFactory() {
        public IContributorIdentity create(UUID id) {
            ContributorIdentity identity = RepositoryFactory.eINSTANCE.createContributorIdentity();
            identity.setId(id);
            return identity;
        }
    };

    /**
     * Creates identities.
     */
    public interface IFactory {
        /**
         * The id is the item id of a contributor.
         */
        public IContributorIdentity create(UUID id);
    }

    public UUID getId();
}
