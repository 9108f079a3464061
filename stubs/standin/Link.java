/*
 * Stand-in for the native library omchannel (it can't be had here): one TCP link from a
 * MessagingClient to the host stand-in, in Wire's format. Its thread reads what the host sends
 * and calls the library's private callbacks by reflection, as the native library does.
 */
package standin;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.util.Log;

import com.norsarel.orderman.communicationservices.CommSession;
import com.norsarel.orderman.communicationservices.DirectorySyncClient;
import com.norsarel.orderman.communicationservices.MessagingClient;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

final class Link implements Runnable {
    private static final String TAG = "omchannel";
    private static final int TIMEOUT_MILLIS = 5000;
    final String hostName;
    /** The host's refusal code and message; message null when the host accepted. */
    final int refusalCode;
    final String refusal;
    final Set<ShadowDirectorySyncClient> mapped = ConcurrentHashMap.newKeySet();
    private final Queue<ShadowDirectorySyncClient> mappings = new ConcurrentLinkedQueue<>();
    private final Queue<ShadowDirectorySyncClient> transfers = new ConcurrentLinkedQueue<>();
    private final Socket socket = new Socket();
    private final DataInputStream in;
    private final DataOutputStream out;
    private final MessagingClient client;
    private CommSession session;
    private long sessionId;

    /** Connects and says hello with the app's name. */
    Link(MessagingClient client, String ip, int port, String appName) throws IOException {
        this.client = client;
        try {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            Wire.send(out, Wire.HELLO, o -> o.writeUTF(appName));
            boolean refused = in.readByte() == Wire.REFUSE;
            hostName = in.readUTF();
            refusalCode = refused ? in.readInt() : 0;
            refusal = refused ? in.readUTF() : null;
            socket.setSoTimeout(0);
        } catch (IOException e) {
            close();
            throw e;
        }
        if (refusal != null) {
            close();
        }
    }

    /** Starts reading for the session that the library set up. */
    void start(CommSession session, long sessionId) {
        this.session = session;
        this.sessionId = sessionId;
        Thread thread = new Thread(this, "omchannel " + hostName);
        thread.setDaemon(true);
        thread.start();
    }

    boolean isOpen() {
        return !socket.isClosed();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            Log.w(TAG, "close", e);
        }
    }

    void send(byte[] frame) throws IOException {
        Wire.send(out, Wire.FRAME, o -> Wire.writeBytes(o, frame));
    }

    /** Tells the host why the session is rejected, and closes the link. */
    void reject(String reason) {
        try {
            Wire.send(out, Wire.REJECT, o -> o.writeUTF(String.valueOf(reason)));
        } catch (IOException e) {
            Log.w(TAG, "reject", e);
        }
        close();
    }

    void map(ShadowDirectorySyncClient directory) throws IOException {
        request(mappings, directory, Wire.MAP);
    }

    void synchronize(ShadowDirectorySyncClient directory) throws IOException {
        request(transfers, directory, Wire.SYNC);
    }

    /** Queued before sending: the host answers in order, on this link's thread. */
    private void request(Queue<ShadowDirectorySyncClient> waiting,
                         ShadowDirectorySyncClient directory, int type) throws IOException {
        waiting.add(directory);
        try {
            Wire.send(out, type, o -> o.writeInt(directory.id));
        } catch (IOException e) {
            waiting.remove(directory);
            throw e;
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                receive(in.readByte());
            }
        } catch (IOException e) {
            Log.i(TAG, "link to " + hostName + " lost: " + e);
        } finally {
            close();
            IOException lost = new IOException("Link to " + hostName + " lost");
            for (ShadowDirectorySyncClient directory; (directory = mappings.poll()) != null; ) {
                callback(directory.client, "onMappingFailure", from(Exception.class, lost));
            }
            for (ShadowDirectorySyncClient directory; (directory = transfers.poll()) != null; ) {
                DirectorySyncClient.ProgressListener progress = directory.progress;
                guarded("onFailed", () -> progress.onFailed(lost));
            }
            callback(session, "onConnectionStatusChangedInternal", from(int.class, -1));
        }
    }

    private void receive(int type) throws IOException {
        switch (type) {
            case Wire.FRAME:
                callback(session, "onMessageReceivedInternal",
                        from(byte[].class, Wire.readBytes(in)), from(int.class, (int) sessionId));
                break;
            case Wire.MAPPED:
                mapped(mappings.poll());
                break;
            case Wire.FILES:
                Map<String, byte[]> files = new TreeMap<>();
                for (int n = in.readInt(); n > 0; n--) {
                    files.put(in.readUTF(), Wire.readBytes(in));
                }
                ShadowDirectorySyncClient directory = transfers.poll();
                guarded("a progress callback", () -> directory.transfer(files));
                break;
            case Wire.CHANGED:
                int id = in.readInt();
                for (ShadowDirectorySyncClient changed : mapped) {
                    if (changed.id == id) {
                        callback(changed.client, "onChangeInternal");
                    }
                }
                break;
            default:
                throw new IOException("Unknown packet " + type);
        }
    }

    private void mapped(ShadowDirectorySyncClient directory) throws IOException {
        if (!in.readBoolean()) {
            callback(directory.client, "onMappingFailure",
                    from(Exception.class, new IOException(in.readUTF())));
            return;
        }
        boolean same = Wire.readStrings(in).equals(Wire.digests(directory.directory));
        mapped.add(directory);
        callback(session, "mapDirectoryDone", from(DirectorySyncClient.class, directory.client),
                from(long.class, ShadowMessagingClient.newHandle()), from(boolean.class, same));
        callback(client, "addSyncedDirectory", from(DirectorySyncClient.class, directory.client));
    }

    private static void callback(Object target, String method, ClassParameter<?>... args) {
        guarded(method, () -> ReflectionHelpers.callInstanceMethod(target, method, args));
    }

    /** A listener's exception is logged, as the native library does, and the link goes on. */
    private static void guarded(String what, Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            Log.e(TAG, "Error in " + what, e);
        }
    }
}
