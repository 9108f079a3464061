/*
 * Stand-in for the native library omchannel's session side (it can't be had here): a
 * Robolectric shadow for every native method of CommSession, working over the session's Link.
 */
package standin;

import com.norsarel.orderman.communicationservices.CommSession;
import com.norsarel.orderman.communicationservices.DirectorySyncClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

@Implements(CommSession.class)
public class ShadowCommSession {
    @RealObject
    private CommSession session;
    Link link;

    @Implementation
    protected void initNative(long nativeCommSession, long nativeMessagingClient) {
        ReflectionHelpers.setField(session, "nativeObject", nativeCommSession);
    }

    /** The link belongs to the client, which closes it. */
    @Implementation
    protected void destroyNative() {
    }

    @Implementation
    protected void rejectSession(String reason) {
        link.reject(reason);
    }

    @Implementation
    protected String getRemoteID() {
        return link.hostName;
    }

    /** WiFi (2), the stand-in's one medium, while linked; None (-1) after. */
    @Implementation
    protected int getConnectionStateNative() {
        return link.isOpen() ? 2 : -1;
    }

    /** Throws IOException when the link is gone, as the native library does. */
    @Implementation
    protected void sendNative(byte[] data) throws IOException {
        link.send(data);
    }

    @Implementation
    protected void mapDirectoryNative(int id, String localPath, DirectorySyncClient client)
            throws IOException {
        ShadowDirectorySyncClient directory = Shadow.extract(client);
        directory.link = link;
        directory.id = id;
        directory.directory = new File(localPath);
        link.map(directory);
    }
}
