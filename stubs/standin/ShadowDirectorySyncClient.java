/*
 * Stand-in for the native library omchannel's directory mirroring (it can't be had here): a
 * Robolectric shadow for every native method of DirectorySyncClient. A transfer runs on the
 * link's thread when the host's files arrive.
 */
package standin;

import com.norsarel.orderman.communicationservices.DirectorySyncClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@Implements(DirectorySyncClient.class)
public class ShadowDirectorySyncClient {
    @RealObject
    DirectorySyncClient client;
    Link link;
    int id;
    File directory;
    DirectorySyncClient.ProgressListener progress;
    private volatile boolean stopped;

    @Implementation
    protected void initNative(long nativeDirectoryClient) {
        ReflectionHelpers.setField(client, "nativeObject", nativeDirectoryClient);
    }

    @Implementation
    protected void destroyNative() {
        stopped = true;
        if (link != null) {
            link.mapped.remove(this);
        }
    }

    @Implementation
    protected void synchronizeInternal(DirectorySyncClient.ProgressListener progressListener)
            throws IOException {
        progress = progressListener;
        stopped = false;
        link.synchronize(this);
    }

    @Implementation
    protected void abortSynchronizationInternal() {
        stopped = true;
    }

    /** Writes the host's files and deletes the local ones it lacks, reporting each step. */
    void transfer(Map<String, byte[]> files) {
        try {
            Set<String> names = new TreeSet<>(files.keySet());
            for (File local : Wire.files(directory)) {
                names.add(local.getName());
            }
            int done = 0;
            for (String name : names) {
                if (stopped) {
                    throw new IOException("Synchronization aborted");
                }
                Path path = directory.toPath().resolve(name);
                if (files.containsKey(name)) {
                    Files.write(path, files.get(name));
                } else {
                    Files.delete(path);
                }
                progress.onProgress(++done / (float) names.size());
            }
        } catch (IOException e) {
            progress.onFailed(e);
            return;
        }
        progress.onCompleted();
        ReflectionHelpers.callInstanceMethod(client, "onSyncSuccess");
    }
}
