/*
 * Tests content manager sessions, which run uploads and downloads with callbacks and collect their
 * failures, once with no threads and once with a thread pool. Upload counts its provider's
 * failures down and tells the session whether to retry. Download records the text read for each
 * content. A download of content that was never stored supplies the failing case. Each test checks
 * the order of callbacks and the error statuses left after join.
 */
package com.ibm.team.repository.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.repository.client.IContentManager;
import com.ibm.team.repository.client.IContentManagerInputStreamProvider;
import com.ibm.team.repository.client.IContentManagerSession;
import com.ibm.team.repository.client.StandInTestCase;
import com.ibm.team.repository.client.util.DownloadAdapter;
import com.ibm.team.repository.client.util.UploadAdapter;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Content;
import com.ibm.team.repository.common.model.RepositoryFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ContentManagerSessionTest extends StandInTestCase {

    /**
     * Logged in once for the class; the two tests share it.
     */
    private static IContentManager contents;

    @BeforeAll
    static void logIn() throws Exception {
        contents = login("alice", "alice-pw").contentManager();
    }

    /** Uploads a text; its provider fails the first {@code failures} times, and a failure asks for a retry while {@code retry}. */
    static class Upload extends UploadAdapter {
        final String text;
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Not final: getInputStream decrements it, so Upload("x", 1, true) fails its first stream
         * request and then succeeds.
         */
        int failures;
        final boolean retry;
        /**
         * Set by uploadCompleted; the download steps read it back, so it stays null if the upload
         * never completed.
         */
        IContent content;

        Upload(String text, int failures, boolean retry) {
            this.text = text;
            this.failures = failures;
            this.retry = retry;
        }

        public IContentManagerInputStreamProvider getStreamProvider() {
            return new IContentManagerInputStreamProvider() {
                public InputStream getInputStream(int flags) throws IOException {
                    // Each failure consumes one count, so a retry asks for a fresh stream and gets
                    // the text once the count reaches zero.
                    if (failures > 0) {
                        failures--;
                        throw new IOException("disk gone");
                    }
                    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
                }
                public InputStream wrapInputStream(InputStream in) {
                    return in;
                }
            };
        }
        public String getContentType() {
            return "text/plain";
        }
        public String getCharacterEncoding() {
            return "UTF-8";
        }
        public LineDelimiter getLineDelimiter() {
            return LineDelimiter.LINE_DELIMITER_LF;
        }
        public UUID getPredecessorContentId() {
            return null;
        }
        public void uploadStart() {
            calls.add("start");
        }
        public void uploadCompleted(IContent newContent) {
            calls.add("completed");
            content = newContent;
        }
        /**
         * Its return value decides whether the session tries the upload again: true gives start,
         * failed, start, completed; false ends at failed.
         */
        public boolean uploadFailed(TeamRepositoryException ex, IProgressMonitor monitor) {
            calls.add("failed");
            return retry;
        }
    }

    /** Records the calls and the text read for each content. */
    static class Download extends DownloadAdapter {
        /**
         * Concurrent collections, because the threaded test may run callbacks off the test thread.
         */
        final Map<IContent, String> texts = new ConcurrentHashMap<>();
        final List<String> calls = new CopyOnWriteArrayList<>();

        public void downloadStart(IContent content) {
            calls.add("start");
        }
        /**
         * The IOException is wrapped so the failure goes through the TeamRepositoryException path
         * of the callback.
         */
        public void downloadStreamAcquired(IContent content, InputStream in) throws TeamRepositoryException {
            try {
                texts.put(content, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
        }
        public void downloadCompleted(IContent content) {
            calls.add("completed");
        }
        public void downloadFailed(IContent content, TeamRepositoryException ex) {
            calls.add("failed");
        }
    }

    /**
     * A content model with a new random id and nothing stored under it, so retrieving it fails.
     */
    static IContent missingContent() {
        Content content = RepositoryFactory.eINSTANCE.createContent();
        content.setContentId(UUID.generate());
        return content;
    }

    /** threads 0: every call is done when it returns; failures are kept as statuses, not thrown. */
    @Test
    void synchronousSession() throws Exception {
        // Zero threads gives the synchronous session that the comment above describes.
        IContentManagerSession session = contents.createSession(0, "sync", 4, null);
        Upload upload = new Upload("one\r\ntwo", 0, false);
        session.storeContent(upload);
        // The calls are already recorded right after storeContent returns, with no join needed.
        assertEquals(List.of("start", "completed"), upload.calls);
        Upload retried = new Upload("three", 1, true);
        session.storeContent(retried);
        // The provider fails once and uploadFailed returns true, so the upload starts a second
        // time and completes; the retried failure is not kept as an error.
        assertEquals(List.of("start", "failed", "start", "completed"), retried.calls);

        Download download = new Download();
        session.retrieveContent(upload.content, download);
        session.retrieveContent(missingContent(), download);
        session.join();
        // Stored with the LF delimiter, so "one\r\ntwo" is read back as "one\ntwo".
        assertEquals("one\ntwo", download.texts.get(upload.content));
        assertEquals(List.of("start", "completed", "start", "failed"), download.calls);
        IStatus[] errors = session.getErrorStatus();
        // Only the missing content's download failure is kept: the retried upload ended in
        // success.
        assertEquals(1, errors.length);
        assertInstanceOf(TeamRepositoryException.class, errors[0].getException());
    }

    /** threads > 0: the calls are queued on a thread pool and join waits for them. */
    @Test
    void sessionWithThreads() throws Exception {
        IContentManagerSession session = contents.createSession(3, true, "async", 8, null);
        Upload[] uploads = new Upload[4];
        for (int i = 0; i < uploads.length; i++)
            session.storeContent(uploads[i] = new Upload("text " + i + "\r", i == 0 ? 1 : 0, i == 0));
        Upload failing = new Upload("never", 1, false);
        session.storeContent(failing);
        // The uploads run on the pool, so their calls and content are read only after join.
        session.join();
        assertEquals(List.of("start", "failed", "start", "completed"), uploads[0].calls);
        // The failing upload declines the retry, so it stops after one failure.
        assertEquals(List.of("start", "failed"), failing.calls);

        Download download = new Download();
        for (Upload upload : uploads)
            session.retrieveContent(upload.content, download);
        session.retrieveContent(missingContent(), download);
        session.join();
        for (int i = 0; i < uploads.length; i++)
            assertEquals("text " + i + "\n", download.texts.get(uploads[i].content));
        // Five downloads start, four complete, and the missing content fails.
        assertEquals(5, download.calls.stream().filter("start"::equals).count());
        assertEquals(4, download.calls.stream().filter("completed"::equals).count());
        assertTrue(download.calls.contains("failed"));
        // Two errors are kept: the upload that declined its retry and the missing download; upload
        // 0's retried failure is not counted.
        assertEquals(2, session.getErrorStatus().length);
    }
}
