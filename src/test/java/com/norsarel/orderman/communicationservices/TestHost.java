/*
 * Runs the Host from the standin package in-process on a loopback port and gives tests ways to
 * connect to it and wait on what it reports. Every line the Host reports lands on one queue; await
 * reads and discards lines up to the first match, so a line skipped by one await can never match a
 * later one. connect and session build MessagingClient instances named test-app whose sessions
 * arrive on a Sessions listener.
 */
package com.norsarel.orderman.communicationservices;

import static org.junit.Assert.assertNotNull;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Host;

/** The host stand-in, in-process on a loopback port, with what it prints queued. */
public final class TestHost implements Closeable {
    public static final String NAME = "test-host";
    public final Host host;
    /**
     * Loopback keeps all traffic on the local machine.
     */
    public final String address = InetAddress.getLoopbackAddress().getHostAddress();
    public final int port;
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * accepted lists app names the host takes; with none given test-app is accepted, with only
     * other-app it is refused.
     */
    public TestHost(Map<Integer, File> directories, String... accepted) throws IOException {
        host = new Host(NAME, directories, Set.of(accepted), events::add);
        // Port 0 lets the host pick a free port, which start returns.
        port = host.start(0);
    }

    /** Waits for the host to print a line that contains text, and returns it. */
    public String await(String text) throws InterruptedException {
        // Each poll waits up to five seconds; non-matching lines are dropped, and the error is
        // thrown only after five quiet seconds.
        for (String event; (event = events.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (event.contains(text)) {
                return event;
            }
        }
        throw new AssertionError("The host did not print " + text);
    }

    /** A new client named test-app, connected to this host by address. */
    public MessagingClient connect(Sessions sessions) throws IOException {
        MessagingClient client = new MessagingClient("test-app", sessions);
        client.connectWithAddress(address, port);
        return client;
    }

    /** A new client's session with this host. */
    public CommSession session() throws Exception {
        Sessions sessions = new Sessions();
        connect(sessions);
        return next(sessions.sessions);
    }

    @Override
    public void close() throws IOException {
        host.close();
    }

    /**
     * assertNotNull turns a five-second timeout into an AssertionError, so callers get either a
     * non-null item or a failed test.
     */
    public static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T item = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(item);
        return item;
    }

    /** Queues the sessions it is handed and the rejections it learns of. */
    public static class Sessions extends MessagingClient.Listener {
        public final BlockingQueue<CommSession> sessions = new LinkedBlockingQueue<>();
        public final BlockingQueue<String> rejections = new LinkedBlockingQueue<>();

        @Override
        public void onNewSession(CommSession session) throws SessionRejectedException {
            // Only queues the session; test subclasses call this first and may then reject.
            sessions.add(session);
        }

        @Override
        public void onSessionRejected(String remoteAppName, SessionRejectedException e) {
            rejections.add(remoteAppName + " " + e.getReason() + " " + e.getMessage());
        }
    }
}
