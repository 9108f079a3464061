package com.norsarel.orderman.communicationservices;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A messaging client on this host. To initialize this class, an instance of
 * Listener is used to handle the callbacks of this class.
 */
public class MessagingClient implements Closeable {
    /**
     * onSessionRejected has an empty default body, so only onNewSession must be overridden.
     */
    public abstract static class Listener {

        /**
         * Called when a new session is requested. The receiver can allow the
         * session by returning, or reject it by throwing a
         * SessionRejectedException.
         *
         * @param session CommSession for the new session.
         */
        public abstract void onNewSession(CommSession session) throws
                SessionRejectedException;

        /**
         * Called when a session is rejected.
         *
         * @param remoteAppName Name of the remote application involved in the
         *                      session.
         * @param e             Exception with the rejection reason.
         */
        public void onSessionRejected(String remoteAppName,
                                      SessionRejectedException e) {
        }
    }

    static {
        // The shared C++ runtime is loaded before omchannel, which links against it.
        System.loadLibrary("c++_shared");
        System.loadLibrary("omchannel");
    }

    private static final String TAG = "ChannelService";
    private final Listener listener;
    private final Set<DirectorySyncClient> directorySyncClients =
            new HashSet<>();
    /**
     * Keyed by the native session id passed to setupChannel.
     */
    private Map<Long, CommSession> commChannelMap =
            new HashMap<>();
    private long nativeObject;

    /**
     * Constructs a MessagingClient with the given name and listener.
     *
     * @param name     Name for client.
     * @param listener Value of listener.
     * @throws IOException When there are IO problems. See message for details.
     */
    public MessagingClient(String name, Listener listener)
            throws IOException {
        // A null listener makes the constructor throw, so a constructed client always has a
        // listener.
        this.listener = listener;

        if (this.listener == null) {
            throw new IllegalArgumentException("listener");
        }

        createService(name);
    }

    /**
     * Closes the MessagingClient client.
     */
    @Override
    public void close() throws IOException {
        // close() can be repeated because destroyService runs only while nativeObject is nonzero
        // and nativeObject is then zeroed. A finalize after close therefore does not destroy
        // twice.
        if (nativeObject != 0) {
            destroyService();
            nativeObject = 0;
        }

        commChannelMap.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
    }

    /**
     * Connects to the Orderman host.
     *
     * @param context Android context.
     * @throws IOException When there are IO problems. See message for details.
     */
    public native void connectToOrdermanHost(Context context) throws IOException;

    /**
     * Connects to a remote host at the given address.
     *
     * @param ip   IP address for remote host.
     * @param port Port for connection.
     * @throws IOException When there are IO problems. See message for details.
     */
    public native void connectWithAddress(String ip, int port)
            throws IOException;

    /**
     * Disables the given media. This function allows a MessagingClient
     * client to stop using the communication mediums within the states set.
     *
     * @param states Set of CommSession.ConnectionState values to disable.
     * @throws IOException When there are IO problems. See message for details.
     */
    public void disableMedia(Set<CommSession.ConnectionState> states)
            throws IOException {
        // OSR sets bit 0, WiFi bit 1 and Ethernet bit 2, so {OSR, Ethernet} gives 5. None and
        // Unknown add no bit, and a null or empty set passes 0.
        long nativeStates = 0;
        if (states != null) {
            for (CommSession.ConnectionState state : states) {
                switch (state) {
                    case OSR:
                        nativeStates |= 1;
                        break;
                    case WiFi:
                        nativeStates |= 1 << 1;
                        break;
                    case Ethernet:
                        nativeStates |= 1 << 2;
                        break;
                }
            }
        }

        disableMedia(nativeStates);
    }

    /**
     * There is one session per native id. A new session for an id already in the map replaces the
     * old one and invalidates it, so calls on the old object throw IOException.
     */
    private CommSession setupChannel(long id, long nativeMessagingClient) {
        CommSession channel = new CommSession(id,
                nativeMessagingClient);
        synchronized (commChannelMap) {
            CommSession old = commChannelMap.put(id, channel);
            if (old != null) {
                old.invalidate();
            }
        }

        return channel;
    }

    /**
     * Returning normally from onNewSession accepts the session. SessionRejectedException rejects
     * it with the exception message and then invalidates it. Any other exception is only logged
     * and leaves the session in place.
     */
    private void onNewSessionInternal(CommSession channel) {
        if (listener != null) {
            try {
                listener.onNewSession(channel);
            } catch (SessionRejectedException e) {
                Log.w(TAG, "Session has been locally rejected", e);
                channel.rejectSession(e.getMessage());
                channel.invalidate();
            } catch (Exception e) {
                Log.e(TAG, "Error in onNewSession callback", e);
            }
        }
    }

    /**
     * Every application name is accepted.
     */
    private boolean onAcceptClientInternal(String appName) {
        return true;
    }

    void addSyncedDirectory(DirectorySyncClient syncDir) {
        synchronized (directorySyncClients) {
            directorySyncClients.add(syncDir);
        }
    }

    /**
     * The native reason number is mapped through getByCode, so an unknown code yields a null
     * reason. Listener exceptions are logged and not rethrown.
     */
    private void reportRejection(String appName, int reason,
                                 String message) {
        try {
            if (listener != null) {
                SessionRejectedException.RejectionReason rejectionReason =
                        SessionRejectedException.RejectionReason.getByCode(reason);
                listener.onSessionRejected(appName,
                        new SessionRejectedException(rejectionReason, message));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in reportRejection callback", e);
        }
    }

    private native void createService(String name) throws IOException;

    private native void destroyService();

    private native void disableMedia(long nativeStates) throws IOException;
}
