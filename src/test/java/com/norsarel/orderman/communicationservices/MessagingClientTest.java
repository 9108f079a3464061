/*
 * Tests MessagingClient, CommSession, SessionRejectedException and Message against an in-process
 * TestHost that serves no directories. Each test starts a fresh host and closes it afterwards,
 * also clearing the system property one test uses to point the default connection at that host.
 * Sessions arrive on TestHost.Sessions queues and the host's printed lines are matched with await,
 * so checks wait on what the far side reported rather than on timing. Several tests show that once
 * a session is replaced, rejected or dropped, calls on the old CommSession throw IOException.
 */
package com.norsarel.orderman.communicationservices;

import static com.norsarel.orderman.communicationservices.TestHost.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.norsarel.orderman.communicationservices.CommSession.ConnectionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import mono.android.TypeManager;
import standin.ShadowMessagingClient;
import welvoto.OcsConnector_ClientListener;

@RunWith(RobolectricTestRunner.class)
public class MessagingClientTest {
    private TestHost host;

    @Before
    public void startHost() throws IOException {
        host = new TestHost(Map.of());
    }

    @After
    public void stopHost() throws IOException {
        host.close();
        // Cleared so a host address set by one test cannot steer connectToOrdermanHost in a later
        // test.
        System.clearProperty(ShadowMessagingClient.HOST_PROPERTY);
    }

    @Test
    public void connectsToTheDefaultHostThroughTheSettingAndCloses() throws Exception {
        // The property takes ADDRESS:PORT, pointing the default host lookup at this test host's
        // loopback port.
        System.setProperty(ShadowMessagingClient.HOST_PROPERTY, host.address + ":" + host.port);
        TestHost.Sessions sessions = new TestHost.Sessions();
        MessagingClient client = new MessagingClient("test-app", sessions);
        // No address is given here; the host comes from the property set above.
        client.connectToOrdermanHost(RuntimeEnvironment.getApplication());

        assertEquals(TestHost.NAME, next(sessions.sessions).getRemoteID());
        host.await("test-app connected");
        client.close();
        // Closing the client shows up at the host as test-app disconnecting.
        host.await("test-app disconnected");
    }

    @Test
    public void clientListenerWrapperHandsTheSessionToItsManagedPeer() throws Exception {
        // This listener is the wrapper type, which reports the new session by logging under the
        // TypeManager tag instead of queueing it.
        new MessagingClient("test-app", new OcsConnector_ClientListener())
                .connectWithAddress(host.address, host.port);
        host.await("test-app connected");

        // Only the prefix is matched, since the session's text form ends in an identity hash that
        // differs per run.
        assertTrue(ShadowLog.getLogsForTag(TypeManager.TAG).stream().anyMatch(line -> line.msg
                .startsWith("OCSWrapperClient.OcsConnector+ClientListener, OCSWrapperClient"
                        + " GetOnNewSession_Lcom_norsarel_orderman_communicationservices_CommSession_Handler"
                        + " [com.norsarel.orderman.communicationservices.CommSession@")));
    }

    @Test
    public void localRejectionTellsTheHostAndMakesTheSessionStale() throws Exception {
        // Queues the session first so the test can still reach it, then refuses it.
        TestHost.Sessions sessions = new TestHost.Sessions() {
            @Override
            public void onNewSession(CommSession session) throws SessionRejectedException {
                super.onNewSession(session);
                throw new SessionRejectedException("busy");
            }
        };
        host.connect(sessions);

        host.await("test-app rejected the session: busy");
        CommSession session = next(sessions.sessions);
        // After a local rejection the session refuses both sending and reading its connection
        // state.
        assertThrows(IOException.class, () -> session.send(new byte[] {0}));
        assertThrows(IOException.class, session::getConnectionState);
    }

    @Test
    public void remoteRefusalReportsTheHostReasonAndMessage() throws Exception {
        // This host accepts only other-app, so test-app is refused when it connects.
        try (TestHost picky = new TestHost(Map.of(), "other-app")) {
            TestHost.Sessions sessions = new TestHost.Sessions();
            picky.connect(sessions);

            // The rejection line joins the remote app name, the reason and the message, as
            // Sessions.onSessionRejected formats them.
            assertEquals("test-host APPLICATION_SPECIFIC Application test-app is not accepted by"
                    + " test-host", next(sessions.rejections));
            // A refused connection never hands out a session.
            assertTrue(sessions.sessions.isEmpty());
        }
    }

    @Test
    public void rejectionCodesMapToReasons() {
        assertEquals(SessionRejectedException.RejectionReason.UNSUPPORTED_PROTOCOL_VERSION,
                SessionRejectedException.RejectionReason.getByCode(1));
        assertEquals(SessionRejectedException.RejectionReason.APPLICATION_SPECIFIC,
                SessionRejectedException.RejectionReason.getByCode(100));
        // Codes with no matching reason give null rather than an exception.
        assertNull(SessionRejectedException.RejectionReason.getByCode(2));
    }

    @Test
    public void sendsAndReceivesRawMessages() throws Exception {
        CommSession session = host.session();
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        session.setMessageListener(received::add);

        // A leading 0 byte marks a plain message: the host prints the text after it, and sendPlain
        // below arrives with that byte in front.
        session.send(new Message(new byte[] {0, 'h', 'i'}));
        host.await("test-app plain message: hi");
        // A frame with another leading byte comes back unchanged, as the next assertion shows.
        session.send(new byte[] {7, 'x'});
        assertArrayEquals(new byte[] {7, 'x'}, next(received).getData());
        host.host.sendPlain("yo");
        assertArrayEquals(new byte[] {0, 'y', 'o'}, next(received).getData());
    }

    @Test
    public void stateListenersHearNoneWhenTheHostGoesAwayUnlessRemoved() throws Exception {
        CommSession session = host.session();
        BlockingQueue<ConnectionState> heard = new LinkedBlockingQueue<>();
        BlockingQueue<ConnectionState> heardByRemoved = new LinkedBlockingQueue<>();
        // Removed before anything happens, so its queue must still be empty when the host goes
        // away.
        CommSession.ConnectionStateListener removed = heardByRemoved::add;
        session.addConnectionStateListener(removed);
        session.addConnectionStateListener(heard::add);
        session.removeConnectionStateListener(removed);
        // A loopback connection reports WiFi as its medium.
        assertEquals(ConnectionState.WiFi, session.getConnectionState());

        // Closing the host drops the link; the remaining listener hears None and the session
        // reports None too.
        host.close();
        assertEquals(ConnectionState.None, next(heard));
        assertEquals(ConnectionState.None, session.getConnectionState());
        assertTrue(heardByRemoved.isEmpty());
    }

    @Test
    public void throwingStateListenerLeavesTheConnectionUp() throws Exception {
        BlockingQueue<ConnectionState> heard = new LinkedBlockingQueue<>();
        TestHost.Sessions sessions = new TestHost.Sessions() {
            @Override
            public void onNewSession(CommSession session) throws SessionRejectedException {
                super.onNewSession(session);
                // This listener throws on every call; the message sent below shows the connection
                // survives that.
                session.addConnectionStateListener(state -> {
                    heard.add(state);
                    throw new IllegalStateException("listener fault");
                });
            }
        };
        host.connect(sessions);

        assertEquals(ConnectionState.WiFi, next(heard));
        next(sessions.sessions).send(new byte[] {0, 'u', 'p'});
        host.await("test-app plain message: up");
    }

    @Test
    public void disablingWifiDropsTheLinkAndOtherMediaLeaveItUp() throws Exception {
        TestHost.Sessions sessions = new TestHost.Sessions();
        MessagingClient client = host.connect(sessions);
        CommSession session = next(sessions.sessions);
        BlockingQueue<ConnectionState> heard = new LinkedBlockingQueue<>();
        session.addConnectionStateListener(heard::add);

        // Disabling media other than WiFi leaves the current WiFi link up.
        client.disableMedia(EnumSet.of(ConnectionState.OSR, ConnectionState.Ethernet));
        assertEquals(ConnectionState.WiFi, session.getConnectionState());
        client.disableMedia(EnumSet.of(ConnectionState.WiFi));
        assertEquals(ConnectionState.None, next(heard));
        assertEquals(ConnectionState.None, session.getConnectionState());
        // With WiFi disabled, a new connection attempt fails with IOException.
        assertThrows(IOException.class, () -> client.connectWithAddress(host.address, host.port));
    }

    @Test
    public void connectingAgainToTheSameHostMakesTheOldSessionStale() throws Exception {
        TestHost.Sessions sessions = new TestHost.Sessions();
        MessagingClient client = host.connect(sessions);
        CommSession old = next(sessions.sessions);
        // A second connection from the same client to the same host yields a new session and makes
        // the earlier one stale.
        client.connectWithAddress(host.address, host.port);
        CommSession current = next(sessions.sessions);

        assertThrows(IOException.class, () -> old.send(new byte[] {0}));
        current.send(new byte[] {0, 'o', 'k'});
        host.await("test-app plain message: ok");
    }

    @Test
    public void messageCopiesItsBytes() {
        byte[] data = {1, 2, 3};
        Message message = new Message(data);
        // Changing the array after construction does not reach the message, so the constructor
        // copies it.
        data[0] = 9;
        assertArrayEquals(new byte[] {1, 2, 3}, message.getData());
        // The offset and length form copies just that slice: offset 1, length 2 of {9, 2, 3} gives
        // {2, 3}.
        assertArrayEquals(new byte[] {2, 3}, new Message(data, 1, 2).getData());
        // A null array is accepted with zero length here but refused by the one-argument form
        // below.
        assertArrayEquals(new byte[0], new Message(null, 0, 0).getData());
        assertThrows(IllegalArgumentException.class, () -> new Message(data, -1, 1));
        assertThrows(IllegalArgumentException.class, () -> new Message(null));
    }
}
