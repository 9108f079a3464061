/*
 * Walks through the library as an app would use it: connect to the default host, open a
 * conversation, send a request and a plain message, then map a directory into a temporary folder
 * and synchronize it when needed. Each step waits on a queue, five seconds for most and thirty for
 * synchronization, and prints what arrived instead of asserting on it. The host address and
 * directory id come from system properties, with directory 1 by default.
 */
package example;

import com.norsarel.orderman.communicationservices.CommSession;
import com.norsarel.orderman.communicationservices.DirectorySyncClient;
import com.norsarel.orderman.communicationservices.Message;
import com.norsarel.orderman.communicationservices.MessagingClient;
import com.norsarel.orderman.communicationservices.conversation.Conversation;
import com.norsarel.orderman.communicationservices.conversation.IncomingRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library's example, run against a running host stand-in with
 * mvn -q test -Dtest=LibraryExample [-Dorderman.host=ADDRESS:PORT] [-Dexample.dir=ID]
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void run() throws Exception {
        BlockingQueue<CommSession> sessions = new LinkedBlockingQueue<>();
        // Only onNewSession is overridden; the listener's other callbacks keep their base
        // behaviour.
        MessagingClient client = new MessagingClient("example-app", new MessagingClient.Listener() {
            @Override
            public void onNewSession(CommSession session) {
                sessions.add(session);
            }
        });
        client.connectToOrdermanHost(RuntimeEnvironment.getApplication());
        // Waits up to five seconds for the session handed to the listener.
        CommSession session = sessions.poll(5, TimeUnit.SECONDS);
        System.out.println("session with " + session.getRemoteID() + ", state "
                + session.getConnectionState());

        Conversation conversation = new Conversation(session, new Conversation.Handler() {
            @Override
            public void onPlainMessageReceived(Message message) {
                System.out.println("plain message from host: " + text(message));
            }

            @Override
            public void onRequestReceived(IncomingRequest request) {
                try {
                    // Replies to every host request with its text prefixed by re: ; a failing
                    // reply is printed rather than passed on.
                    request.reply(("re: " + text(request.getMessage())).getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    System.out.println("reply failed: " + e);
                }
            }
        });
        BlockingQueue<Message> responses = new LinkedBlockingQueue<>();
        // responses::add receives the response Message, and the poll below waits up to five
        // seconds for it.
        conversation.createRequest("ping".getBytes(StandardCharsets.UTF_8)).send(responses::add);
        System.out.println("response to ping: " + text(responses.poll(5, TimeUnit.SECONDS)));
        conversation.sendPlainMessage("hello from example-app".getBytes(StandardCharsets.UTF_8));

        File mirror = Files.createTempDirectory("mirror").toFile();
        BlockingQueue<String> states = new LinkedBlockingQueue<>();
        DirectorySyncClient directory = new DirectorySyncClient(session,
                Integer.getInteger("example.dir", 1), mirror.getAbsolutePath(),
                new DirectorySyncClient.Listener() {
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
                        states.add("DirectoryUnavailable: " + e.getMessage());
                    }
                });
        // The first state line is the one reported when the client is constructed.
        System.out.println("mapped into " + mirror + ": " + states.poll(5, TimeUnit.SECONDS));
        // Synchronizes only when mapping reported NotSynchronized; Synchronized or
        // DirectoryUnavailable go straight to closing.
        if (directory.getSynchronizationState() == DirectorySyncClient.SynchronizationState.NotSynchronized) {
            directory.synchronize(new DirectorySyncClient.ProgressListener() {
                @Override
                public void onProgress(float fraction) {
                    System.out.println("progress " + fraction);
                }

                @Override
                public void onCompleted() {
                    System.out.println("synchronization completed");
                }

                @Override
                public void onFailed(Exception e) {
                    // On success the state line comes from onSynchronized; on failure this line
                    // takes its place on the same queue.
                    states.add("synchronization failed: " + e);
                }
            });
            System.out.println("state " + states.poll(30, TimeUnit.SECONDS) + ", files "
                    + String.join(", ", mirror.list()));
        }
        // Closing the client ends its connection to the host.
        client.close();
    }

    private static String text(Message message) {
        return new String(message.getData(), StandardCharsets.UTF_8);
    }
}
