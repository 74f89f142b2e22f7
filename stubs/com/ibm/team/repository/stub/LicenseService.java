// Stand-in for the repository server: the licence services. The stand-in holds no licences, so it
// grants none: every check is refused, and there are no default licences and no leases.
package com.ibm.team.repository.stub;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IDefaultLicenseProviderService;
import com.ibm.team.repository.common.ILicenseAdminService2;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The stand-in's {@link ILicenseService}, {@link IDefaultLicenseProviderService} and
 * {@link ILicenseAdminService2}. It counts the calls it answers, by method name.
 */
public class LicenseService implements ILicenseService, IDefaultLicenseProviderService, ILicenseAdminService2 {

    private final StandInServer server;
    private final Map<String, Integer> calls = new ConcurrentHashMap<>();

    public LicenseService(StandInServer server) {
        this.server = server;
    }

    /** How many calls of the method this service has answered. */
    public int getCalls(String methodName) {
        return calls.getOrDefault(methodName, 0);
    }

    @Override
    public void assertLicense(String licenseId) throws TeamRepositoryException {
        calls.merge("assertLicense", 1, Integer::sum);
        throw new LicenseNotGrantedException(refusal(licenseId, server.getCurrentUser().userId));
    }

    /** A refusal message for every id, at its index. */
    @Override
    public String[] checkLicenses(String[] licenseIds) throws TeamRepositoryException {
        calls.merge("checkLicenses", 1, Integer::sum);
        String[] result = new String[licenseIds.length];
        for (int i = 0; i < licenseIds.length; i++)
            result[i] = refusal(licenseIds[i], server.getCurrentUser().userId);
        return result;
    }

    @Override
    public void assertLicenseForContributor(String licenseId, IContributorHandle contributor)
            throws TeamRepositoryException {
        calls.merge("assertLicenseForContributor", 1, Integer::sum);
        IContributor current = (IContributor) server.getItems().getCurrent(contributor.getItemId());
        if (current == null)
            throw new TeamRepositoryException("No contributor " + contributor.getItemId().getUuidValue());
        throw new LicenseNotGrantedException(refusal(licenseId, current.getUserId()));
    }

    @Override
    public String[] getDefaultLicenseIds() throws TeamRepositoryException {
        calls.merge("getDefaultLicenseIds", 1, Integer::sum);
        return new String[0];
    }

    /** There is no lease to end. */
    @Override
    public void terminateLeases(String[] licenseIds) throws TeamRepositoryException {
        calls.merge("terminateLeases", 1, Integer::sum);
    }

    private static String refusal(String licenseId, String userId) {
        return "The licence " + licenseId + " is not granted to " + userId + ": this server holds no licences.";
    }
}
