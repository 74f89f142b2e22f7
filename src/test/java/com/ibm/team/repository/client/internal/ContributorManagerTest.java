/*
 * Tests the contributor manager of a repository logged in through the base class's login helper,
 * against the base class's server. One test takes a new contributor through save, rename,
 * attaching details and delete, and checks that the manager keeps returning the same shared
 * instance. Another seeds contributors straight into the server's store and counts a full listing.
 * The third looks up contributor records by identity and by user id, merges two records into one,
 * and checks that details set on the merged record reach both user ids. Each test logs in on its
 * own and logs out at its end.
 */
package com.ibm.team.repository.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.team.repository.client.IContributorManager;
import com.ibm.team.repository.client.IItemManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.RepositoryFactory;

/**
 * The contributor manager of a logged-in repository against the stand-in.
 */
class ContributorManagerTest extends StandInTestCase {

    /**
     * Wraps the contributor id of the server's user record in an identity; the record tests
     * compare identities through getId rather than by instance.
     */
    private static IContributorIdentity identity(String userId) {
        return IContributorIdentity.FACTORY.create(server.getUser(userId).getContributorId());
    }

    @Test
    void saveFetchAndDeleteContributors() throws Exception {
        ITeamRepository repo = login("ADMIN", "ADMIN");
        IContributorManager contributors = repo.contributorManager();
        // A fresh working copy that the save turns into a shared item; the next assertion shows
        // the save writes the new state id back into this working copy.
        IContributor workingCopy = (IContributor) IContributor.ITEM_TYPE.createItem();
        workingCopy.setUserId("carol");
        workingCopy.setName("Carol Cole");
        IContributor carol = contributors.saveContributor(workingCopy, null);
        assertEquals(carol.getStateId(), workingCopy.getStateId());
        // The lookup by user id returns the very instance the save returned, so the save placed it
        // in the shared items.
        assertSame(carol, contributors.fetchContributorByUserId("carol", null));

        // Edits go through a working copy of the shared item; saving it updates the shared
        // instance in place, so carol itself now has the new name.
        IContributor renamed = (IContributor) carol.getWorkingCopy();
        renamed.setName("Carol Cole-Smith");
        assertSame(carol, contributors.saveContributor(renamed, null));
        assertEquals("Carol Cole-Smith", carol.getName());
        // The create and the rename give two states in the item's history.
        assertEquals(2, repo.itemManager().fetchAllStateHandles(carol, null).size());

        // After the details are linked, a REFRESH fetch reloads carol so the link to the details
        // is read back.
        IContributorDetails details = contributors.setContributorDetails(carol, (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem(), null);
        IContributor linked = (IContributor) repo.itemManager().fetchCompleteItem(carol, IItemManager.REFRESH, null);
        assertEquals(details.getItemId(), linked.getDetails().getItemId());

        // Deleting the contributor also drops its details from the shared items, and a later
        // lookup by user id throws instead of returning null.
        contributors.deleteContributor(carol, null);
        assertNull(repo.itemManager().getSharedItemIfKnown(carol));
        assertNull(repo.itemManager().getSharedItemIfKnown(details));
        assertThrows(ItemNotFoundException.class, () -> contributors.fetchContributorByUserId("carol", null));
        repo.logout();
    }

    @Test
    void fetchAllContributorsPageByPage() throws Exception {
        // Seeds 100 contributors directly into the server's item store, bypassing the client, with
        // fresh item ids and user ids user0 to user99.
        for (int i = 0; i < 100; i++) {
            Contributor contributor = RepositoryFactory.eINSTANCE.createContributor();
            contributor.setItemId(UUID.generate());
            contributor.setUserId("user" + i);
            server.getItems().save(contributor, null);
        }
        ITeamRepository repo = login("alice", "alice-pw");
        List<?> all = repo.contributorManager().fetchAllContributors(null);
        List<String> userIds = new ArrayList<>();
        for (Object contributor : all)
            userIds.add(((IContributor) contributor).getUserId());
        // The 100 seeded contributors plus the four predefined users checked on the next line make
        // 104.
        assertEquals(104, userIds.size());
        assertTrue(userIds.containsAll(Arrays.asList("ADMIN", "alice", "bob", "guest", "user0", "user99")));
        repo.logout();
    }

    @Test
    void contributorRecords() throws Exception {
        ITeamRepository repo = login("ADMIN", "ADMIN");
        IContributorManager contributors = repo.contributorManager();
        IContributorRecord alice = contributors.fetchContributorRecordByIdentity(identity("alice"), IItemManager.DEFAULT, null);
        // The record found for an identity lists that identity first.
        assertEquals(identity("alice").getId(), alice.getIdentities().get(0).getId());
        // Lookup by user id returns the same record instance as lookup by identity.
        assertSame(alice, contributors.fetchContributorRecordByUserId(IContributorUserId.FACTORY.create("alice"), null));
        IContributorRecord bob = contributors.fetchContributorRecordByIdentity(identity("bob"), IItemManager.DEFAULT, null);
        // The batch lookup keeps input order and repeats the same instance for a duplicate
        // identity, even with REFRESH.
        assertEquals(Arrays.asList(alice, bob, alice), contributors.fetchContributorRecordsByIdentities(
                Arrays.asList(identity("alice"), identity("bob"), identity("alice")), IItemManager.REFRESH, null));

        // The merge adds bob's identity to a working copy of alice's record and passes bob's
        // record as the one to remove in the same update.
        IContributorRecord merged = (IContributorRecord) alice.getWorkingCopy();
        merged.getIdentities().add(identity("bob"));
        List<IContributorRecord> saved = contributors.updateContributorRecords(Collections.singletonList(merged), Collections.singletonList((IContributorRecordHandle) bob.getStateHandle()), null);
        assertEquals(merged.getStateId(), saved.get(0).getStateId());
        // bob's record leaves the shared items; bob's identity now resolves to alice's shared
        // record, which was updated in place and holds two identities.
        assertNull(repo.itemManager().getSharedItemIfKnown(bob));
        assertSame(alice, contributors.fetchContributorRecordByIdentity(identity("bob"), IItemManager.DEFAULT, null));
        assertEquals(2, alice.getIdentities().size());

        // Details set on the merged record are seen by the contributor of each user id the record
        // covers.
        IContributorDetails details = contributors.setContributorRecordDetails(alice, (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem(), null);
        for (String userId : Arrays.asList("alice", "bob"))
            assertEquals(details.getItemId(), contributors.fetchContributorByUserId(userId, null).getDetails().getItemId());
        repo.logout();
    }
}
