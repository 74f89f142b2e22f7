/*
 * Maps both a contributor record's item id and every identity id it lists to one soft reference to
 * that record, so a lookup by either kind of id reaches the same record. All reads and writes lock
 * the map. Each public method ends by draining the reference queue, which removes the keys of
 * records the garbage collector has cleared.
 */
package com.ibm.team.repository.client.internal;

import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorRecord;
import com.ibm.team.repository.common.UUID;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Cache IContributorRecords with SoftReferences so that they will either be valid or be cleared,
 * never out of date.
 */
public class ContributorIdentityCache {
	
	/**
	 * The item id and identity ids are copied at creation so the keys can still be removed after
	 * the record itself is cleared.
	 */
	private static final class ContributorRecordReference extends SoftReference<IContributorRecord> {

		public final UUID itemId;
		public final HashSet<UUID> identities;
		
		public ContributorRecordReference(IContributorRecord contributorRecord, ReferenceQueue<IContributorRecord> queue) {
			super(contributorRecord, queue);
			itemId = contributorRecord.getItemId();
			identities = new HashSet<UUID>();
			for (Object o : contributorRecord.getIdentities()) {
				IContributorIdentity id = (IContributorIdentity) o;
				identities.add(id.getId());
			}
		}
	}

	private final HashMap<UUID, ContributorRecordReference> cache = new HashMap<UUID, ContributorRecordReference>();
	private final ReferenceQueue<IContributorRecord> queue = new ReferenceQueue<IContributorRecord>();
	
	public void update(IContributorRecord contributorRecord) {
		synchronized(cache) {
			ContributorRecordReference crr = cache.get(contributorRecord.getItemId());
			// A reference to a different object, or one already cleared (get() returns null), is
			// discarded with all its keys and rebuilt from the new record.
			if (crr != null && crr.get() != contributorRecord) {
				cache.remove(crr.itemId);
				for (UUID id : crr.identities) {
					cache.remove(id);
				}
				crr = null;
			}
			if (crr == null) {
				crr = new ContributorRecordReference(contributorRecord, queue);
				cache.put(contributorRecord.getItemId(), crr);
				for (UUID id : crr.identities) {
					cache.put(id, crr);
				}
			} else {
				// the item id is already correctly mapped to crr 
				// iterate the identities and add any new ones
				HashSet<UUID> oldUUIDs = new HashSet<UUID>(crr.identities);
				// Example: the cached record had identities A and B and now lists B and C; A is
				// left in oldUUIDs, so the map ends with the item id, B and C.
				for (Object o : contributorRecord.getIdentities()) {
					IContributorIdentity ident = (IContributorIdentity) o;
					UUID id = ident.getId();
					oldUUIDs.remove(id);
					crr.identities.add(id);
					cache.put(id, crr);
				}
				// all UUIDs still in oldUUIDs should no longer be there
				for (UUID id : oldUUIDs) {
					cache.remove(id);
				}
			}
			scrub();
		}
	}
	
	public void removeContributorRecord(UUID contributorRecordId) {
		synchronized(cache) {
			ContributorRecordReference crr = cache.remove(contributorRecordId);
			if (crr == null) {
				return;
			}
			for (UUID id : crr.identities) {
				cache.remove(id);
			}
			scrub();
		}
	}

	/**
	 * Accepts an item id as well as an identity id, since both are keys, and returns null when the
	 * id is unknown or the record was cleared.
	 */
	public IContributorRecord get(UUID identity) {
		synchronized(cache) {
			ContributorRecordReference r = cache.get(identity);
			IContributorRecord result;
			if (r == null) {
				result = null;
			} else {
				result = r.get();
			}
			scrub();
			return result;
		}
	}
	
	private void scrub() {
		ContributorRecordReference r;
		while ((r = (ContributorRecordReference) queue.poll()) != null) {
			// The two-argument remove deletes a key only while it still maps to this cleared
			// reference, so keys already pointed at a newer reference survive.
			cache.remove(r.itemId, r);
			for (UUID id : r.identities) {
				cache.remove(id, r);
			}
		}
	}
}
