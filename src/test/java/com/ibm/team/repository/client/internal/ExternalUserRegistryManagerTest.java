/*
 * Tests the external user registry manager as an administrator sees it: the capabilities it
 * reports, the application groups and their descriptions, lookup of users by wildcard name, group
 * membership, adding and updating users, and changing or resetting passwords, each checked by
 * logging in. One login in a BeforeAll hook serves every test through a static field. Each test
 * that adds a user picks a user id no other test uses, so the added users don't collide whatever
 * order the tests run in.
 */
package com.ibm.team.repository.client.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.client.IExternalUserRegistryManager;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.common.IExternalGroup;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.transport.client.InvalidUserCredentialsException;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExternalUserRegistryManagerTest extends StandInTestCase {

    /**
     * Set once by loginAsAdmin before any test runs and shared by all of them; this session is not
     * logged out here.
     */
    private static IExternalUserRegistryManager registry;

    @BeforeAll
    static void loginAsAdmin() throws TeamRepositoryException {
        registry = login("ADMIN", "ADMIN").externalUserRegistryManager();
    }

    /**
     * Collects user ids into a TreeSet so a result compares equal whatever order the registry
     * returns users in.
     */
    private static Set<String> userIds(IExternalUser[] users) {
        Set<String> result = new TreeSet<String>();
        for (IExternalUser user : users)
            result.add(user.getUserId());
        return result;
    }

    /**
     * Builds the expected side of those comparisons as a TreeSet; called with no names it gives
     * the empty set.
     */
    private static Set<String> sorted(String... names) {
        return new TreeSet<String>(Arrays.asList(names));
    }

    /**
     * The login helper signals refused credentials with InvalidUserCredentialsException.
     */
    private static void assertLoginFails(String userId, String password) {
        assertThrows(InvalidUserCredentialsException.class, () -> login(userId, password));
    }

    @Test
    void capabilities() throws Exception {
        assertTrue(registry.isExternalRegistryQueryable(null));
        assertTrue(registry.isExternalRegistryWriteable(null));
        assertEquals(50, registry.getMaxLimitForUserSearchQuery(null));
        // userId is the only attribute the registry reports as read-only.
        assertArrayEquals(new String[] { "userId" }, registry.listAllReadOnlyAttributes(null));
    }

    @Test
    void groups() throws Exception {
        Set<String> names = new TreeSet<String>();
        for (IExternalGroup group : registry.listApplicationGroups(null))
            names.add(group.getName());
        assertEquals(sorted("Admins", "Guests", "Users"), names);
        assertEquals("Administrators of the repository", registry.getGroupDescription("Admins", null));
        // An unknown group yields a null description rather than an exception.
        assertNull(registry.getGroupDescription("Nobody", null));
    }

    @Test
    void findUsers() throws Exception {
        IExternalUser alice = registry.fetchUser("alice", null);
        assertEquals("Alice Ambler", alice.getFullName());
        assertEquals("alice@example.org", alice.getEmailAddress());
        // An unknown user id likewise yields null.
        assertNull(registry.fetchUser("nobody", null));
        // The pattern is in capitals yet finds alice, whose full name is Alice Ambler, so this
        // match ignores case.
        assertEquals(sorted("alice"), userIds(registry.findUsersByName("*AMB*", null)));
        assertEquals(sorted("bob"), userIds(registry.findUsersByName("b*", null)));
        // a group's name finds its members only by any name
        assertEquals(sorted(), userIds(registry.findUsersByName("Gue*s", null)));
        assertEquals(sorted("guest"), userIds(registry.findUsersByAnyName("Gue*s", null)));
        // assertArrayEquals also checks order, so the groups of a user come back in a fixed
        // sequence.
        assertArrayEquals(new String[] { "Admins", "Users" }, registry.fetchGroupsForUser("ADMIN", null));
        assertTrue(registry.isMember("alice", "Users", null));
        assertFalse(registry.isMember("alice", "Admins", null));
    }

    @Test
    void addExternalUser() throws Exception {
        registry.addExternalUser("carol", "Carol Cole", "carol@example.org", "carol-pw", new String[] { "Users" }, null);
        // Logging in and straight out again shows the new account authenticates with the password
        // it was added with.
        login("carol", "carol-pw").logout();
        IExternalUser carol = registry.fetchUser("carol", null);
        assertEquals("Carol Cole", carol.getFullName());
        assertEquals("carol@example.org", carol.getEmailAddress());
        assertTrue(registry.isMember("carol", "Users", null));
    }

    @Test
    void updateExternalUser() throws Exception {
        registry.addExternalUser("dave", "Dave", "dave@example.org", "dave-pw", new String[] { "Users" }, null);
        registry.updateExternalUser("dave", "Dave Dunn", "dunn@example.org", new String[] { "Admins", "Users" }, null);
        IExternalUser dave = registry.fetchUser("dave", null);
        assertEquals("Dave Dunn", dave.getFullName());
        assertEquals("dunn@example.org", dave.getEmailAddress());
        // After the update dave's groups come back as Users then Admins, not in the order they
        // were passed.
        assertArrayEquals(new String[] { "Users", "Admins" }, registry.fetchGroupsForUser("dave", null));
    }

    @Test
    void addToAndRemoveFromGroup() throws Exception {
        // An empty group array adds the user to no group, so Admins membership comes only from
        // addToGroup and goes with removeFromGroup.
        registry.addExternalUser("erin", "Erin Ellis", "erin@example.org", "erin-pw", new String[0], null);
        registry.addToGroup("erin", "Admins", null);
        assertTrue(registry.isMember("erin", "Admins", null));
        registry.removeFromGroup("erin", "Admins", null);
        assertFalse(registry.isMember("erin", "Admins", null));
    }

    @Test
    void changePassword() throws Exception {
        // Groups may also be given as null instead of an empty array.
        registry.addExternalUser("frank", "Frank Fox", "frank@example.org", "frank-pw", null, null);
        // The change takes the current password; afterwards the old one is refused and the new one
        // logs in.
        registry.changePassword("frank", "frank-pw", "frank-new", null);
        assertLoginFails("frank", "frank-pw");
        login("frank", "frank-new").logout();
    }

    @Test
    void resetPassword() throws Exception {
        registry.addExternalUser("gina", "Gina Gray", "gina@example.org", "gina-pw", null, null);
        // Reset takes the addresses to send the new password to; the test reads that password from
        // the server's user record to log in with it.
        registry.resetPassword("gina", new String[] { "gina@example.org" }, null);
        assertLoginFails("gina", "gina-pw");
        login("gina", server.getUser("gina").password).logout();
    }

    @Test
    void resetPasswordNeedsAddresses() {
        // A null address array is refused before any reset with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> registry.resetPassword("alice", null, null));
    }
}
