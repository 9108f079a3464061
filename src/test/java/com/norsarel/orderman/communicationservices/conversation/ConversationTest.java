/*
 * Tests Conversation, which sits on a CommSession and splits its traffic into plain messages and
 * numbered requests with responses. Each test gets a fresh host and session, and the handler moves
 * plain message text and incoming requests onto queues. Requests from the device must reach their
 * own response callbacks, requests from the host can be answered only once through
 * IncomingRequest, and empty or unknown frames are skipped without disturbing later traffic.
 */
package com.norsarel.orderman.communicationservices.conversation;

import static com.norsarel.orderman.communicationservices.TestHost.next;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norsarel.orderman.communicationservices.CommSession;
import com.norsarel.orderman.communicationservices.Message;
import com.norsarel.orderman.communicationservices.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private final BlockingQueue<String> plain = new LinkedBlockingQueue<>();
    private final BlockingQueue<IncomingRequest> requests = new LinkedBlockingQueue<>();
    private TestHost host;
    private CommSession session;
    private Conversation conversation;

    @Before
    public void converse() throws Exception {
        host = new TestHost(Map.of());
        session = host.session();
        conversation = new Conversation(session, new Conversation.Handler() {
            @Override
            public void onPlainMessageReceived(Message message) {
                plain.add(text(message));
            }

            @Override
            public void onRequestReceived(IncomingRequest request) {
                requests.add(request);
            }
        });
    }

    @After
    public void stopHost() throws IOException {
        host.close();
    }

    @Test
    public void requestsGetTheirOwnResponsesAndPlainMessagesGoBothWays() throws Exception {
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        // Two requests are in flight at once; each response must reach the callback of the request
        // it answers.
        conversation.createRequest("one".getBytes(UTF_8)).send(response -> first.add(text(response)));
        conversation.createRequest(new Message("two".getBytes(UTF_8)))
                .send(response -> second.add(text(response)));
        // The host reports answering request 1 with one and request 2 with two, in sending order.
        host.await("request 1 answered: one");
        host.await("request 2 answered: two");
        assertEquals("one", next(first));
        assertEquals("two", next(second));

        conversation.sendPlainMessage("to host".getBytes(UTF_8));
        host.await("plain message: to host");
        host.host.sendPlain("to device");
        assertEquals("to device", next(plain));
    }

    @Test
    public void hostRequestIsRepliedOnlyOnce() throws Exception {
        host.host.sendRequest("question");
        IncomingRequest request = next(requests);
        assertEquals("question", text(request.getMessage()));

        request.reply("answer".getBytes(UTF_8));
        // The host prints the id of its own request along with the reply text.
        host.await("reply to request 64: answer");
        // A second reply to the same request throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> request.reply(new Message(new byte[0])));
    }

    @Test
    public void sixtyFourthOutstandingRequestIsRefused() throws Exception {
        // Detaching the session's message listener stops responses being taken in, so every
        // request sent below stays outstanding.
        session.setMessageListener(null);
        // 63 outstanding requests are allowed; the 64th, below, fails with IOException instead of
        // waiting.
        for (int i = 0; i < 63; i++) {
            conversation.createRequest(new byte[] {(byte) i}).send(response -> { });
        }
        assertThrows(IOException.class,
                () -> conversation.createRequest(new byte[] {1}).send(response -> { }));
    }

    @Test
    public void emptyAndUnexpectedFramesAreDroppedAndLaterTrafficStillRoutes() throws Exception {
        // An empty frame and one with an unexpected leading byte go out before a plain message;
        // only the plain message reaches the handler.
        host.host.send(new byte[0]);
        host.host.send(new byte[] {5, 'x'});
        host.host.sendPlain("after");

        assertEquals("after", next(plain));
        assertTrue(plain.isEmpty());
        assertTrue(requests.isEmpty());
        BlockingQueue<String> responses = new LinkedBlockingQueue<>();
        // A request sent after the dropped frames still gets its response.
        conversation.createRequest("still".getBytes(UTF_8)).send(response -> responses.add(text(response)));
        assertEquals("still", next(responses));
    }

    private static String text(Message message) {
        return new String(message.getData(), UTF_8);
    }
}
