package com.norsarel.orderman.communicationservices;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class is used to mirror a directory on a host.
 */
public class DirectorySyncClient {
    /**
     * Starts as Unknown until the mapping reports success or failure.
     */
    public enum SynchronizationState {
        Unknown,
        Synchronized,
        NotSynchronized,
        DirectoryUnavailable;
    }

    public interface Listener {
        /**
         * Called when this object is in sync with the host.
         */
        void onSynchronized();

        /**
         * Called when this object determines it is not in sync with the host.
         */
        void onNotSynchronized();

        /**
         * Called when the directory this object is mirroring became
         * unavailable.
         *
         * @param e Exception describing the problem.
         */
        void onDirectoryUnavailable(Exception e);
    }

    public interface ProgressListener {
        /**
         * Called with the fraction of the synchronization complete.
         * @param fraction Completion fraction.
         */
        void onProgress(float fraction);

        /**
         * Called when synchronizing the files from the host completes.
         */
        void onCompleted();

        /**
         * Called when the synchronization operation failed.
         * @param e Exception describing the problem.
         */
        void onFailed(Exception e);
    }

    private final CommSession commSession;
    private SynchronizationState state = SynchronizationState.Unknown;
    private Listener listener;
    /**
     * synchronize and abortSynchronization hold the read lock and invalidate() holds the write
     * lock. This means native state cannot be destroyed while either call is using it.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private long nativeObject;

    /**
     * Constructs a DirectorySyncClient object that
     * mirrors the specified directory.
     * @param commSession Session the directory is mapped to.
     * @param id          A unique number that identifies the directory to sync
     *                    and maps to a directory on remote peer.
     * @param localPath   Valid path to a local directory to use as a mirror.
     * @param listener    Listener to get events about the status of this
     *                    object.
     * @throws IOException When there are IO problems. See message for details.
     */
    public DirectorySyncClient(CommSession commSession, int id,
                               String localPath, Listener listener)
            throws IOException {
        //
        // Validate input
        //
        if (localPath == null) {
            throw new IllegalArgumentException("localPath is null");
        } else if (id <= 0) {
            // id must be 1 or more. Both 0 and negative values are rejected.
            throw new IllegalArgumentException("id value is invalid");
        } else if (localPath == null) {
            throw new IllegalArgumentException("localPath is null");
        } else if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Only a leading slash counts as absolute, so "data/x" is rejected.
        if (!localPath.startsWith("/")) {
            throw new IllegalArgumentException(
                    "localPath must be an absolute path");
        }

        File directory = new File(localPath);

        if (!directory.exists()) {
            throw new IllegalArgumentException(
                    "Specified localPath does not exist");
        } else if (!directory.isDirectory()) {
            throw new IllegalArgumentException(
                    "Specified localPath is not a directory");
        }

        // Files are written into the mirror, so the directory must be writable.
        if (!directory.canWrite()) {
            throw new IllegalArgumentException(
                    "Specified localPath is not writable");
        }

        //
        // Construct local state
        //
        this.listener = listener;
        // Both fields are set before mapDirectory is called. CommSession.mapDirectoryDone calls
        // back onMappingSuccess, which uses listener.
        this.commSession = commSession;

        //
        // Request remote directory
        //
        commSession.mapDirectory(id, localPath, this);
    }

    @Override
    protected void finalize() throws Throwable {
        destroyNative();
    }

    /**
     * Queries this object for its current synchronized state.
     * @return The synchronization state.
     */
    public SynchronizationState getSynchronizationState() {
        // The value changes as onMappingSuccess, onMappingFailure, onChangeInternal and
        // onSyncSuccess run.
        return state;
    }

    /**
     * Synchronizes the local directory with the directory on the host,
     * notifying the ProgressListener as it goes.
     * @param receiver Receiver to receive completion and progress events.
     * @throws IOException When there are IO problems. See message for details.
     */
    public void synchronize(ProgressListener receiver) throws IOException {
        // While nativeObject is 0, as after invalidate(), this throws IOException instead of
        // reaching native code.
        readWriteLock.readLock().lock();
        try {
            if (nativeObject == 0) {
                throw new IOException("This PulledDirectory instance is stale" +
                        " (old session) or in unknown state");
            }

            // Staleness is checked first, so a stale object given a null receiver throws
            // IOException.
            if (receiver == null) {
                throw new IllegalArgumentException("receiver");
            }

            // Runs under the read lock, so invalidate() waits until this returns.
            synchronizeInternal(receiver);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Aborts synchronization if it is in progress.
     * @throws IOException When there are IO problems. See message for details.
     */
    public void abortSynchronization() throws IOException {
        // Same guard as synchronize. The call throws IOException once invalidated.
        readWriteLock.readLock().lock();
        try {
            if (nativeObject == 0) {
                throw new IOException("This PulledDirectory instance is stale" +
                        " (old session) or in unknown state");
            }

            abortSynchronizationInternal();
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /**
     * Sets the Listener for this object.
     * @param listener Object to get events from this object.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Waits for running synchronize and abortSynchronization calls, then releases native state.
     * Setting nativeObject to 0 makes later calls throw IOException.
     */
    void invalidate() {
        readWriteLock.writeLock().lock();
        destroyNative();
        nativeObject = 0;
        readWriteLock.writeLock().unlock();
    }

    /**
     * The state is updated before the listener is notified, so getSynchronizationState() already
     * reports NotSynchronized inside the callback.
     */
    private void onChangeInternal() {
        state = SynchronizationState.NotSynchronized;
        listener.onNotSynchronized();
    }

    private void onMappingFailure(Exception e) {
        state = SynchronizationState.DirectoryUnavailable;
        listener.onDirectoryUnavailable(e);
    }

    /**
     * The native handle arrives as the id passed by CommSession.mapDirectoryDone. It is attached
     * before the state is set and the listener is told.
     */
    void onMappingSuccess(long nativeObject, boolean synchronizedState) {
        initNative(nativeObject);
        if (synchronizedState) {
            state = SynchronizationState.Synchronized;
            listener.onSynchronized();
        } else {
            state = SynchronizationState.NotSynchronized;
            listener.onNotSynchronized();
        }
    }

    private void onSyncSuccess() {
        state = SynchronizationState.Synchronized;
        listener.onSynchronized();
    }

    /**
     * The ProgressListener will be called with updates on the progress of the
     * synchronization.
     * @param progressListener Listener to be called with progress updates.
     * @throws IOException  When there are IO problems. See message for details.
     */
    private native void synchronizeInternal(ProgressListener progressListener)
            throws IOException;

    private native void initNative(long nativeDirectoryClient);

    private native void destroyNative();

    private native void abortSynchronizationInternal();
}
