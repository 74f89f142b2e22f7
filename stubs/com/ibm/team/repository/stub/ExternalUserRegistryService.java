// Stand-in for the repository server: the external user registry, over the users of the users file
// and the groups of the groups file (see stubs/users.txt and stubs/groups.txt).
package com.ibm.team.repository.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ExternalGroup;
import com.ibm.team.repository.common.model.ExternalRegistryConfigurationDTO;
import com.ibm.team.repository.common.model.ExternalUser;
import com.ibm.team.repository.common.model.ExternalUsersDTO;
import com.ibm.team.repository.common.model.FetchUserDTO;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.service.IExternalUserRegistryService;

/**
 * The stand-in's {@link IExternalUserRegistryService}: queryable and writable; the user id is the one
 * attribute that cannot be changed; searches return at most {@link #MAX_USERS} users. A user added or a
 * password changed here is the one the form login checks. Group names must be those of the groups file.
 */
public class ExternalUserRegistryService implements IExternalUserRegistryService {

    /** The most users a search returns. */
    public static final int MAX_USERS = 50;
    private static final String USER_ID = "userId";

    private final StandInServer server;
    /** Group name to description, in the order of the groups file. */
    private final Map<String, String> groups = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * @param groupsFile one group a line, {@code name:description}; blank lines and lines starting with
     *        '#' are skipped. When it does not exist, the registry has no groups.
     */
    public ExternalUserRegistryService(StandInServer server, Path groupsFile) throws IOException {
        this.server = server;
        if (!Files.exists(groupsFile))
            return;
        for (String line : Files.readAllLines(groupsFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int colon = line.indexOf(':');
            if (colon <= 0)
                throw new IOException(groupsFile + ": expected name:description in " + line);
            groups.put(line.substring(0, colon), line.substring(colon + 1));
        }
    }

    @Override
    public ExternalRegistryConfigurationDTO fetchExternalRegistryConfiguration() {
        ExternalRegistryConfigurationDTO configuration = RepositoryFactory.eINSTANCE
                .createExternalRegistryConfigurationDTO();
        configuration.setQueryable(true);
        configuration.setWritable(true);
        configuration.setMaxLimitForUserSearchQuery(MAX_USERS);
        configuration.getReadOnlyUserAttributes().add(USER_ID);
        for (Map.Entry<String, String> entry : groups.entrySet()) {
            ExternalGroup group = RepositoryFactory.eINSTANCE.createExternalGroup();
            group.setName(entry.getKey());
            group.setDescription(entry.getValue());
            configuration.getGroups().add(group);
        }
        return configuration;
    }

    @Override
    public synchronized void addExternalUser(String userId, String fullName, String email, String password,
            String[] groupNames) throws TeamRepositoryException {
        if (userId == null || userId.isEmpty() || userId.contains(":"))
            throw new TeamRepositoryException("Not a valid user id: " + userId);
        if (server.getUser(userId) != null)
            throw new TeamRepositoryException("The user " + userId + " exists already");
        if (password == null || password.isEmpty())
            throw new TeamRepositoryException("The user " + userId + " needs a password");
        StandInUser user = new StandInUser(userId, password, fullName, email, new ArrayList<>());
        addGroups(user, groupNames);
        server.addUser(user);
    }

    @Override
    public synchronized void updateExternalUser(String userId, String fullName, String email, String[] groupNames)
            throws TeamRepositoryException {
        StandInUser user = user(userId);
        checkGroups(groupNames);
        user.name = fullName;
        user.emailAddress = email;
        addGroups(user, groupNames);
    }

    @Override
    public synchronized void addToGroup(String userId, String groupName) throws TeamRepositoryException {
        addGroups(user(userId), new String[] { groupName });
    }

    @Override
    public synchronized void removeFromGroup(String userId, String groupName) throws TeamRepositoryException {
        StandInUser user = user(userId);
        if (!user.groups.remove(groupName))
            throw new TeamRepositoryException("The user " + userId + " is not in the group " + groupName);
    }

    @Override
    public synchronized boolean isMember(String userId, String groupName) throws TeamRepositoryException {
        return user(userId).groups.contains(groupName);
    }

    @Override
    public synchronized FetchUserDTO fetchUser2(String userId) {
        FetchUserDTO result = RepositoryFactory.eINSTANCE.createFetchUserDTO();
        StandInUser user = server.getUser(userId);
        if (user != null)
            result.setExternaluser(externalUser(user));
        result.getReadOnlyProperties().add(USER_ID);
        return result;
    }

    @Override
    public synchronized String[] fetchGroupsForUser(String userId) throws TeamRepositoryException {
        return user(userId).groups.toArray(new String[0]);
    }

    @Override
    public synchronized ExternalUsersDTO findUsersByName2(String pattern) {
        return find(pattern, false);
    }

    @Override
    public synchronized ExternalUsersDTO findUsersByAnyName2(String pattern) {
        return find(pattern, true);
    }

    @Override
    public synchronized void changePassword(String userId, String oldPassword, String newPassword)
            throws TeamRepositoryException {
        StandInUser user = user(userId);
        if (!user.password.equals(oldPassword))
            throw new TeamRepositoryException("The old password of " + userId + " is not right");
        if (newPassword == null || newPassword.isEmpty())
            throw new TeamRepositoryException("The user " + userId + " needs a password");
        user.password = newPassword;
    }

    /** Gives the user a new random password and "mails" it to the addresses (writes it to standard output). */
    @Override
    public synchronized void resetPassword(String userId, String[] emailAddresses) throws TeamRepositoryException {
        StandInUser user = user(userId);
        if (emailAddresses.length == 0)
            throw new TeamRepositoryException("No address to send the new password of " + userId + " to");
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 12; i++)
            password.append((char) ('a' + random.nextInt(26)));
        user.password = password.toString();
        System.out.println("stand-in mail to " + String.join(", ", emailAddresses) + ": the new password of "
                + userId + " is " + password);
    }

    /** The users whose id or full name matches; with {@code anyName} also the members of matching groups. */
    private ExternalUsersDTO find(String pattern, boolean anyName) {
        Pattern regex = wildcards(pattern);
        ExternalUsersDTO result = RepositoryFactory.eINSTANCE.createExternalUsersDTO();
        result.setMaxLimitOfReturnedUsers(MAX_USERS);
        for (StandInUser user : server.getUsers()) {
            if (result.getExternalUsers().size() == MAX_USERS)
                break;
            boolean matches = regex.matcher(user.userId).matches()
                    || user.name != null && regex.matcher(user.name).matches();
            for (String group : user.groups)
                matches |= anyName && regex.matcher(group).matches();
            if (matches)
                result.getExternalUsers().add(externalUser(user));
        }
        return result;
    }

    /** '*' stands for any text; the match ignores case. */
    private static Pattern wildcards(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            if (regex.length() > 0)
                regex.append(".*");
            regex.append(Pattern.quote(part));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private static ExternalUser externalUser(StandInUser user) {
        ExternalUser result = RepositoryFactory.eINSTANCE.createExternalUser();
        result.setUserId(user.userId);
        result.setFullName(user.name);
        result.setEmailAddress(user.emailAddress);
        return result;
    }

    private StandInUser user(String userId) throws TeamRepositoryException {
        StandInUser user = server.getUser(userId);
        if (user == null)
            throw new TeamRepositoryException("The registry has no user " + userId);
        return user;
    }

    private void checkGroups(String[] groupNames) throws TeamRepositoryException {
        if (groupNames == null)
            return;
        for (String group : groupNames) {
            if (!groups.containsKey(group))
                throw new TeamRepositoryException("The registry has no group " + group);
        }
    }

    /** Adds the user to the groups it is not in yet; all or none. */
    private void addGroups(StandInUser user, String[] groupNames) throws TeamRepositoryException {
        checkGroups(groupNames);
        if (groupNames == null)
            return;
        for (String group : groupNames) {
            if (!user.groups.contains(group))
                user.groups.add(group);
        }
    }
}
