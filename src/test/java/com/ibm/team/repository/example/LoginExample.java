/*
 * Shows the smallest complete use of the client: start the platform, get a repository for a URL,
 * register a login handler, log in, read from the repository, log out and shut the platform down.
 * The handler supplies the credentials only when the login calls challenge. The finally block
 * shuts the platform down even when login fails.
 */
package com.ibm.team.repository.example;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.RepositoryUtil;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The README's example: logs in to a repository, prints who logged in and the repository's
 * version, and logs out. Arguments: repository URL, user id, password.
 */
public class LoginExample {

    public static void main(String[] args) throws TeamRepositoryException {
        // Needs three arguments; with fewer, reading args throws ArrayIndexOutOfBoundsException
        // before the platform starts.
        final String userId = args[1];
        final String password = args[2];
        TeamPlatform.startup();
        try {
            ITeamRepository repository = TeamPlatform.getTeamRepositoryService().getTeamRepository(args[0]);
            repository.registerLoginHandler(new ITeamRepository.ILoginHandler() {
                public ILoginInfo challenge(ITeamRepository teamRepository) {
                    return new ILoginInfo() {
                        public String getUserId() {
                            return userId;
                        }
                        public String getPassword() {
                            return password;
                        }
                    };
                }
            });
            repository.login(null);
            System.out.println("Logged in as " + repository.loggedInContributor().getName());
            System.out.println("Repository version " + RepositoryUtil.getRepositoryVersion(repository, null));
            repository.logout();
        } finally {
            TeamPlatform.shutdown();
        }
    }
}
