// Stand-in for the repository server: a user of the stand-in, read from the users file (see stubs/users.txt).
package com.ibm.team.repository.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.UUID;

/**
 * One user: user id, password, full name, e-mail address, groups, and the item id of the contributor
 * item that stands for the user in the repository.
 */
public final class StandInUser {

    public final String userId;
    /** The password the form login checks; the external user registry service changes it. */
    public volatile String password;
    public volatile String name;
    public volatile String emailAddress;
    /** The group names; the external user registry service changes them. */
    public final List<String> groups;
    /** The item id of the user's contributor item; set when the server creates it. */
    UUID contributorId;

    StandInUser(String userId, String password, String name, String emailAddress, List<String> groups) {
        this.userId = userId;
        this.password = password;
        this.name = name;
        this.emailAddress = emailAddress;
        this.groups = groups;
    }

    public UUID getContributorId() {
        return contributorId;
    }

    /**
     * Reads a users file: one user a line, {@code userId:password:full name:e-mail:group,group};
     * blank lines and lines starting with '#' are skipped.
     */
    static List<StandInUser> read(Path file) throws IOException {
        List<StandInUser> result = new ArrayList<>();
        int lineNumber = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNumber++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] fields = line.split(":", -1);
            if (fields.length != 5 || fields[0].isEmpty())
                throw new IOException(file + ":" + lineNumber + ": expected userId:password:name:e-mail:groups");
            List<String> groups = new ArrayList<>();
            for (String group : fields[4].split(",")) {
                if (!group.trim().isEmpty())
                    groups.add(group.trim());
            }
            result.add(new StandInUser(fields[0], fields[1], fields[2], fields[3], groups));
        }
        return result;
    }
}
