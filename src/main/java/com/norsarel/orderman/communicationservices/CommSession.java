package com.norsarel.orderman.communicationservices;

import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Java side of one session. Calls guarded by checkInvalidated() throw IOException once
 * nativeObject is 0. invalidate() forces that state, and nothing here sets it back.
 */
public class CommSession  {
    public enum ConnectionState {
        /**
         * None is -1 and Unknown is 0. Native state numbers are matched against these values in
         * connectionStateForValue.
         */
        None(-1),
        Unknown(0),
        OSR(1),
        WiFi(2),
        Ethernet(3);

        private final int value;

        ConnectionState(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }
    }

    public interface MessageListener {
        /**
         * Called when a new Message is received.
         * @param message The received Message.
         */
        void onMessageReceived(Message message);
    }

    public interface ConnectionStateListener {
        /**
         * Called when the connection status changes.
         * @param newState New connection state.
         */
        void onConnectionStateChanged(ConnectionState newState);
    }

    private static final String TAG = "CommChannel";
    private final Set<ConnectionStateListener> connectionStateListeners =
            new HashSet<>();
    private final Set<DirectorySyncClient> mappedDirectories = new HashSet<>();
    private MessageListener messageListener;
    private long nativeObject;

    /**
     * Package-private because MessagingClient.setupChannel creates sessions.
     */
    CommSession(long nativeObject, long nativeMessagingClient) {
        initNative(nativeObject, nativeMessagingClient);
    }

    @Override
    protected void finalize() throws Throwable {
        destroyNative();
    }

    /**
     * Sets the listener for received messages.
     * @param listener Listener that will be called with received messages.
     */
    public void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    /**
     * Gets the current state of the connection.
     * @return Current state.
     * @throws IOException When there are IO problems.
     */
    public ConnectionState getConnectionState() throws IOException {
        checkInvalidated();

        return connectionStateForValue(getConnectionStateNative());
    }

    /**
     * Add a receiver to receive events about changes in media availability.
     * @param listener Receiver.
     */
    public void addConnectionStateListener(
            ConnectionStateListener listener) {

        synchronized (connectionStateListeners) {
            connectionStateListeners.add(listener);
        }
    }

    /**
     * Removes a receiver from the list of connection availability event
     * receivers.
     * @param listener Receiver to remove.
     */
    public void removeConnectionStateListener(ConnectionStateListener listener) {
        synchronized (connectionStateListeners) {
            connectionStateListeners.remove(listener);
        }
    }

    /**
     * Sends a message to the remote host.
     * @param message Message to send.
     */
    public void send(Message message) throws IOException {
        checkInvalidated();

        sendNative(message.getData());
    }

    /**
     * Sends a message to the remote host.
     * @param data Binary data to send.
     * @throws IOException When this session is stale.
     */
    public void send(byte[] data) throws IOException {
        checkInvalidated();

        sendNative(data);
    }

    void mapDirectory(int id, String localPath, DirectorySyncClient client)
            throws IOException {
        checkInvalidated();

        mapDirectoryNative(id, localPath, client);
    }

    /**
     * The client is recorded before success is reported, so a later invalidate() of this session
     * also invalidates the client.
     */
    private void mapDirectoryDone(DirectorySyncClient client, long id,
                                  boolean synchronizedState) {
        synchronized (mappedDirectories) {
            mappedDirectories.add(client);
        }

        client.onMappingSuccess(id, synchronizedState);
    }

    /**
     * messageListener is read once, so a concurrent setMessageListener(null) cannot clear it
     * between the check and the call. Listener exceptions are logged and not rethrown.
     */
    private void onMessageReceivedInternal(byte[] value, int id) {
        MessageListener listener = messageListener;
        if (listener != null) {
            try {
                listener.onMessageReceived(new Message(value));
            } catch (Exception e) {
                Log.e(TAG, "Error in onMessageReceived callback", e);
            }
        }
    }

    /**
     * Any number without a matching constant, e.g. 7, maps to Unknown rather than failing.
     */
    private static ConnectionState connectionStateForValue(int value) {
        for (ConnectionState state : ConnectionState.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }

        return ConnectionState.Unknown;
    }

    /**
     * Listeners are copied under the lock and called outside it, so a listener may add or remove
     * listeners during delivery. One try surrounds the whole loop, so an exception from one
     * listener ends delivery to the rest for this change.
     */
    private void onConnectionStatusChangedInternal(int newStateValue) {
        ConnectionState newState = connectionStateForValue(newStateValue);

        try {
            Set<ConnectionStateListener> listeners;
            synchronized (connectionStateListeners) {
                listeners = new HashSet<>(connectionStateListeners);
            }

            for (ConnectionStateListener listener : listeners) {
                listener.onConnectionStateChanged(newState);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onConnectionStateChanged callback", e);
        }
    }

    /**
     * Marks the session stale, so later checked calls throw IOException. Every directory mapped
     * through this session is invalidated as well.
     */
    void invalidate() {
        nativeObject = 0;

        synchronized (mappedDirectories) {
            for (DirectorySyncClient directorySyncClient : mappedDirectories) {
                directorySyncClient.invalidate();
            }
        }
    }

    private void checkInvalidated() throws IOException {
        if (nativeObject == 0) {
            throw new IOException("This CommChannel instance is stale (old" +
                    " session)");
        }
    }

    private native void initNative(long nativeCommSession,
                                   long nativeMessagingClient);

    private native void destroyNative();

    native void rejectSession(String reason);

    public native String getRemoteID();

    private native int getConnectionStateNative();

    private native void mapDirectoryNative(int id, String localPath,
                                           DirectorySyncClient directorySync)
            throws IOException;

    private native void sendNative(byte[] data);
}
