/*
 * Exercises DirectorySyncClient against an in-process TestHost that serves one temporary folder as
 * directory 7, with a second temporary folder as the local mirror. Listener and progress callbacks
 * become strings on two blocking queues, so each test reads them in order with next, which fails
 * after five quiet seconds. The setup seeds the served folder and the mirror differently, so
 * synchronization has a file to add, one to overwrite and one the tests expect gone. Each test
 * maps a directory by constructing the client, which reports its initial state through the shared
 * listener before anything else happens.
 */
package com.norsarel.orderman.communicationservices;

import static com.norsarel.orderman.communicationservices.TestHost.next;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norsarel.orderman.communicationservices.DirectorySyncClient.SynchronizationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class DirectorySyncClientTest {
    /**
     * Fresh per test, so served and mirror folders never carry files over from one test to the
     * next.
     */
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    /**
     * Filled from listener callbacks, which may arrive on another thread; the blocking queue lets
     * the test wait for them in arrival order.
     */
    private final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> progress = new LinkedBlockingQueue<>();
    /**
     * Shared by every client a test creates, so state lines from several clients land on the same
     * queue.
     */
    private final DirectorySyncClient.Listener listener = new DirectorySyncClient.Listener() {
        @Override
        public void onSynchronized() {
            states.add("Synchronized");
        }

        @Override
        public void onNotSynchronized() {
            states.add("NotSynchronized");
        }

        @Override
        public void onDirectoryUnavailable(Exception e) {
            states.add("DirectoryUnavailable " + e.getMessage());
        }
    };
    private File served;
    private File mirror;
    private TestHost host;
    private CommSession session;

    @Before
    public void serve() throws Exception {
        served = folders.newFolder("served");
        mirror = folders.newFolder("mirror");
        // The mirror starts out of step: a.txt missing, b.txt outdated and stale.txt extra; the
        // first test checks all three are put right.
        write(served, "a.txt", "alpha");
        write(served, "b.txt", "beta");
        write(mirror, "b.txt", "old beta");
        write(mirror, "stale.txt", "gone soon");
        // Only id 7 is served, so mapping any other id, as 8 below, reaches a directory the host
        // lacks.
        host = new TestHost(Map.of(7, served));
        session = host.session();
    }

    @After
    public void stopHost() throws IOException {
        host.close();
    }

    @Test
    public void mapsAndSynchronizesWithProgress() throws Exception {
        DirectorySyncClient directory = map(7);
        // Constructing the client reports the initial state; with the mirror differing from the
        // host it is NotSynchronized.
        assertEquals("NotSynchronized", next(states));

        directory.synchronize(progressListener(null));
        // Three progress calls are expected for this file set; as float text 1/3 and 2/3 print as
        // 0.33333334 and 0.6666667, and the last is exactly 1.0, all before completed.
        assertEquals("progress 0.33333334", next(progress));
        assertEquals("progress 0.6666667", next(progress));
        assertEquals("progress 1.0", next(progress));
        assertEquals("completed", next(progress));
        assertEquals("Synchronized", next(states));
        assertEquals(SynchronizationState.Synchronized, directory.getSynchronizationState());
        assertEquals("alpha", read("a.txt"));
        assertEquals("beta", read("b.txt"));
        assertFalse(new File(mirror, "stale.txt").exists());

        // Mapping again onto the now matching mirror reports Synchronized straight away, without
        // calling synchronize.
        map(7);
        assertEquals("Synchronized", next(states));
    }

    @Test
    public void constructorChecksItsArguments() throws Exception {
        String path = mirror.getAbsolutePath();
        File file = folders.newFile("plain.txt");
        // Each row has one bad argument and the rest valid: a null or relative path, an id of zero
        // or below, a missing directory, a plain file, or a null listener.
        for (Object[] bad : new Object[][] {{1, null, listener}, {0, path, listener},
                {-1, path, listener}, {1, "relative/dir", listener},
                {1, path + "/missing", listener}, {1, file.getAbsolutePath(), listener},
                {1, path, null}}) {
            assertThrows(IllegalArgumentException.class, () -> new DirectorySyncClient(session,
                    (int) bad[0], (String) bad[1], (DirectorySyncClient.Listener) bad[2]));
        }
    }

    @Test
    public void unknownIdMakesTheDirectoryUnavailable() throws Exception {
        DirectorySyncClient directory = map(8);
        // The message names both the id and the host it was asked of.
        assertEquals("DirectoryUnavailable No directory 8 on test-host", next(states));
        assertEquals(SynchronizationState.DirectoryUnavailable, directory.getSynchronizationState());
    }

    @Test
    public void hostChangeMakesItNotSynchronized() throws Exception {
        DirectorySyncClient directory = map(7);
        // Drains the initial state so the next read is the one that synchronize produces.
        next(states);
        directory.synchronize(progressListener(null));
        assertEquals("Synchronized", next(states));

        // A file appearing in the served folder after synchronizing makes the host announce a
        // change, which the client turns into NotSynchronized.
        write(served, "c.txt", "new");
        host.await("directory 7 changed");
        assertEquals("NotSynchronized", next(states));
        assertEquals(SynchronizationState.NotSynchronized, directory.getSynchronizationState());
    }

    @Test
    public void abortStopsBeforeTheNextFileWithFailure() throws Exception {
        DirectorySyncClient directory = map(7);
        next(states);
        // Passing the client itself makes the progress listener abort at the first progress call.
        directory.synchronize(progressListener(directory));

        assertEquals("progress 0.33333334", next(progress));
        assertEquals("failed Synchronization aborted", next(progress));
        // stale.txt surviving shows the run stopped before the mirror matched the host.
        assertTrue(new File(mirror, "stale.txt").exists());
        assertEquals(SynchronizationState.NotSynchronized, directory.getSynchronizationState());
        // A null progress listener is refused with IllegalArgumentException, here after a failed
        // run.
        assertThrows(IllegalArgumentException.class, () -> directory.synchronize(null));
    }

    @Test
    public void replacedSessionMakesTheDirectoryStale() throws Exception {
        TestHost.Sessions sessions = new TestHost.Sessions();
        // The client is kept so it can connect again; that second connection replaces the session
        // the sync client holds.
        MessagingClient client = host.connect(sessions);
        DirectorySyncClient directory = new DirectorySyncClient(next(sessions.sessions), 7,
                mirror.getAbsolutePath(), listener);
        next(states);
        client.connectWithAddress(host.address, host.port);
        // Waits for the replacement session, so the old one is already stale when used below.
        next(sessions.sessions);

        // Both synchronize and abort fail with IOException on the stale session rather than doing
        // nothing.
        assertThrows(IOException.class, () -> directory.synchronize(progressListener(null)));
        assertThrows(IOException.class, directory::abortSynchronization);
    }

    private DirectorySyncClient map(int id) throws IOException {
        return new DirectorySyncClient(session, id, mirror.getAbsolutePath(), listener);
    }

    /** Queues each progress call, and aborts the given synchronization at its first progress. */
    private DirectorySyncClient.ProgressListener progressListener(DirectorySyncClient aborted) {
        return new DirectorySyncClient.ProgressListener() {
            @Override
            public void onProgress(float fraction) {
                progress.add("progress " + fraction);
                try {
                    // Only the abort test passes a client; the other tests just record progress.
                    if (aborted != null) {
                        aborted.abortSynchronization();
                    }
                } catch (IOException e) {
                    // An abort failure is queued as text, so a test expecting a progress line sees
                    // it there instead.
                    progress.add("abort failed " + e);
                }
            }

            @Override
            public void onCompleted() {
                progress.add("completed");
            }

            @Override
            public void onFailed(Exception e) {
                progress.add("failed " + e.getMessage());
            }
        };
    }

    private String read(String name) throws IOException {
        // Files.readString decodes as UTF-8, matching how write stores the content.
        return Files.readString(new File(mirror, name).toPath());
    }

    private static void write(File directory, String name, String content) throws IOException {
        Files.writeString(new File(directory, name).toPath(), content, UTF_8);
    }
}
