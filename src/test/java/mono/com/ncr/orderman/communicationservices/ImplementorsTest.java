/*
 * Checks the listener implementor classes that pass CommSession and DirectorySyncClient callbacks
 * on to a managed peer. The first test calls each callback once and expects one line per call
 * under the TypeManager log tag, naming the binding type, the handler and the arguments in
 * brackets, in call order. The second shows that invoking a native name the implementor does not
 * register throws UnsatisfiedLinkError.
 */
package mono.com.ncr.orderman.communicationservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.norsarel.orderman.communicationservices.CommSession;
import com.norsarel.orderman.communicationservices.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import mono.android.Runtime;
import mono.android.TypeManager;

@RunWith(RobolectricTestRunner.class)
public class ImplementorsTest {
    /**
     * Prefix of the binding type names expected in every logged line.
     */
    private static final String BINDING = "Com.Ncr.Orderman.Communicationservices.";

    @Test
    public void eachImplementorForwardsItsCallbacksToItsManagedPeer() {
        Message message = new Message(new byte[] {1});
        IOException failure = new IOException("gone");
        // Each call below should log exactly one line, in this order, for the list compared at the
        // end.
        new CommSession_MessageListenerImplementor().onMessageReceived(message);
        new CommSession_ConnectionStateListenerImplementor()
                .onConnectionStateChanged(CommSession.ConnectionState.WiFi);
        DirectorySyncClient_ListenerImplementor sync = new DirectorySyncClient_ListenerImplementor();
        sync.onSynchronized();
        sync.onNotSynchronized();
        sync.onDirectoryUnavailable(failure);
        DirectorySyncClient_ProgressListenerImplementor progress =
                new DirectorySyncClient_ProgressListenerImplementor();
        progress.onProgress(0.5f);
        progress.onCompleted();
        progress.onFailed(failure);

        // Arguments appear in brackets by their text form, so the message and exception created
        // above are matched by their toString.
        String session = BINDING + "CommSession+I";
        String directory = BINDING + "DirectorySyncClient+I";
        // Lines starting with activated are filtered out, leaving only handler calls to compare.
        assertEquals(List.of(
                session + "MessageListenerImplementor, OCSBinding"
                        + " GetOnMessageReceived_Lcom_norsarel_orderman_communicationservices_Message_Handler"
                        + " [" + message + "]",
                session + "ConnectionStateListenerImplementor, OCSBinding"
                        + " GetOnConnectionStateChanged_Lcom_norsarel_orderman_communicationservices_CommSession_ConnectionState_Handler"
                        + " [WiFi]",
                directory + "ListenerImplementor, OCSBinding GetOnSynchronizedHandler []",
                directory + "ListenerImplementor, OCSBinding GetOnNotSynchronizedHandler []",
                directory + "ListenerImplementor, OCSBinding"
                        + " GetOnDirectoryUnavailable_Ljava_lang_Exception_Handler [" + failure + "]",
                directory + "ProgressListenerImplementor, OCSBinding GetOnProgress_FHandler [0.5]",
                directory + "ProgressListenerImplementor, OCSBinding GetOnCompletedHandler []",
                directory + "ProgressListenerImplementor, OCSBinding"
                        + " GetOnFailed_Ljava_lang_Exception_Handler [" + failure + "]"),
                ShadowLog.getLogsForTag(TypeManager.TAG).stream().map(line -> line.msg)
                        .filter(line -> !line.startsWith("activated")).collect(Collectors.toList()));
    }

    @Test
    public void unregisteredNativeNameIsRefused() {
        CommSession_MessageListenerImplementor listener = new CommSession_MessageListenerImplementor();
        // Asks for the state-change native on a message listener, a name that class does not
        // register.
        assertThrows(UnsatisfiedLinkError.class, () -> Runtime.invoke(
                CommSession_MessageListenerImplementor.class, listener, "n_onConnectionStateChanged",
                null, CommSession.ConnectionState.WiFi));
    }
}
