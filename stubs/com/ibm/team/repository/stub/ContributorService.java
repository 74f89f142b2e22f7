// Stand-in for the repository server: the contributor service (contributors, their details, contributor records).
package com.ibm.team.repository.stub;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorDetailsHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.service.IContributorService;

/**
 * The stand-in's {@link IContributorService}, on the items of {@link ItemDatabase}. A user id names at
 * most one contributor and an identity is listed by at most one record. The details of a record are
 * the details of each contributor it lists. Deleting a contributor deletes its details and takes it
 * out of its record.
 */
public class ContributorService implements IContributorService {

    private final StandInServer server;

    public ContributorService(StandInServer server) {
        this.server = server;
    }

    @Override
    public synchronized IContributor saveContributor(IContributor contributor) throws TeamRepositoryException {
        IContributorHandle other = contributor.getUserId() == null ? null
                : fetchContributorByUserId(contributor.getUserId());
        if (other != null && !other.getItemId().equals(contributor.getItemId()))
            throw new TeamRepositoryException("The user id " + contributor.getUserId() + " names another contributor");
        return (IContributor) save(contributor);
    }

    @Override
    public synchronized void deleteContributor(IContributorHandle handle) throws TeamRepositoryException {
        IContributor contributor = (IContributor) current(handle);
        IContributorRecord record = (IContributorRecord) current(
                fetchContributorRecordByIdentity(IContributorIdentity.FACTORY.create(handle.getItemId())));
        server.getItems().delete(handle.getItemId());
        if (contributor.getDetails() != null)
            server.getItems().delete(contributor.getDetails().getItemId());
        if (record != null) {
            record.getIdentities().removeIf(identity -> identity.getId().equals(handle.getItemId()));
            save(record);
        }
    }

    @Override
    public synchronized IContributorHandle fetchContributorByUserId(String userId) {
        for (IItem item : server.getItems().getCurrentItems(IContributor.ITEM_TYPE)) {
            if (userId.equals(((IContributor) item).getUserId()))
                return (IContributorHandle) handle(item);
        }
        return null;
    }

    @Override
    public synchronized IContributorDetails setContributorDetails(IContributorHandle contributor,
            IContributorDetails details) throws TeamRepositoryException {
        current(contributor);
        IContributorDetails saved = (IContributorDetails) save(details);
        link(contributor.getItemId(), saved);
        return saved;
    }

    @Override
    public synchronized IContributorDetails setContributorRecordDetails(IContributorRecordHandle record,
            IContributorDetails details) throws TeamRepositoryException {
        IContributorRecord current = (IContributorRecord) current(record);
        IContributorDetails saved = (IContributorDetails) save(details);
        for (IContributorIdentity identity : current.getIdentities())
            link(identity.getId(), saved);
        return saved;
    }

    @Override
    public synchronized IContributorRecordHandle fetchContributorRecordByIdentity(IContributorIdentity identity) {
        for (IItem item : server.getItems().getCurrentItems(IContributorRecord.ITEM_TYPE)) {
            for (IContributorIdentity listed : ((IContributorRecord) item).getIdentities()) {
                if (listed.getId().equals(identity.getId()))
                    return (IContributorRecordHandle) handle(item);
            }
        }
        return null;
    }

    /** The records that list the identities, each once. */
    @Override
    public synchronized IContributorRecordHandle[] fetchContributorRecordsByIdentities(IContributorIdentity[] identities) {
        List<IContributorRecordHandle> result = new ArrayList<>();
        List<UUID> found = new ArrayList<>();
        for (IContributorIdentity identity : identities) {
            IContributorRecordHandle record = fetchContributorRecordByIdentity(identity);
            if (record != null && !found.contains(record.getItemId())) {
                found.add(record.getItemId());
                result.add(record);
            }
        }
        return result.toArray(new IContributorRecordHandle[result.size()]);
    }

    @Override
    public synchronized IContributorRecordHandle fetchContributorRecordByUserId(IContributorUserId userId) {
        IContributorHandle contributor = fetchContributorByUserId(userId.getUserId());
        return contributor == null ? null
                : fetchContributorRecordByIdentity(IContributorIdentity.FACTORY.create(contributor.getItemId()));
    }

    /** Deletes first, then saves; a saved record may not list an identity another record lists. */
    @Override
    public synchronized IContributorRecord[] updateContributorRecords(IContributorRecord[] toSave,
            IContributorRecordHandle[] toDelete) throws TeamRepositoryException {
        if (toDelete != null) {
            for (IContributorRecordHandle record : toDelete) {
                current(record);
                server.getItems().delete(record.getItemId());
            }
        }
        if (toSave == null)
            return new IContributorRecord[0];
        IContributorRecord[] result = new IContributorRecord[toSave.length];
        for (int i = 0; i < toSave.length; i++) {
            for (IContributorIdentity identity : toSave[i].getIdentities()) {
                IContributorRecordHandle other = fetchContributorRecordByIdentity(identity);
                if (other != null && !other.getItemId().equals(toSave[i].getItemId()))
                    throw new TeamRepositoryException("The identity " + identity.getId().getUuidValue()
                            + " is listed by another contributor record");
            }
            result[i] = (IContributorRecord) save(toSave[i]);
        }
        return result;
    }

    /** Makes the details the contributor's details, with a new state of the contributor if they were not. */
    private void link(UUID contributorId, IContributorDetails details) {
        Contributor contributor = (Contributor) server.getItems().getCurrent(contributorId);
        if (contributor != null && (contributor.getDetails() == null
                || !contributor.getDetails().getItemId().equals(details.getItemId()))) {
            contributor.setDetails((IContributorDetailsHandle) details.getItemHandle());
            save(contributor);
        }
    }

    private IItem save(IItem item) {
        StandInUser user = server.getCurrentUser();
        return server.getItems().save(item,
                user == null ? null : (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(user.getContributorId(), null));
    }

    /** The current state of the handle's item; null for a null handle. */
    private IItem current(IItemHandle handle) throws ItemNotFoundException {
        if (handle == null)
            return null;
        IItem item = server.getItems().getCurrent(handle.getItemId());
        if (item == null || item.getItemType() != handle.getItemType())
            throw new ItemNotFoundException(handle);
        return item;
    }

    private static IItemHandle handle(IItem item) {
        return item.getItemType().createItemHandle(item.getItemId(), item.getStateId());
    }
}
