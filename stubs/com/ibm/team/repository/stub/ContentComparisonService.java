// Stand-in for the repository server: compares the bytes of stored contents.
package com.ibm.team.repository.stub;

import java.util.Arrays;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContentComparisonService;

/**
 * The stand-in's {@link IContentComparisonService}, on the content service's store.
 */
public class ContentComparisonService implements IContentComparisonService {

    private final ContentService contents;

    public ContentComparisonService(ContentService contents) {
        this.contents = contents;
    }

    @Override
    public boolean areContentBytesIdentical(UUID contentId1, UUID contentId2) throws TeamRepositoryException {
        return Arrays.equals(contents.find(contentId1).bytes(), contents.find(contentId2).bytes());
    }
}
