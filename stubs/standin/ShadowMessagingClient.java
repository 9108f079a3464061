/*
 * Stand-in for the native library omchannel's client side (it can't be had here): a Robolectric
 * shadow for every native method of MessagingClient. It connects over TCP to the host stand-in
 * (Host) and drives the library's private callbacks by reflection, as the native library does.
 * Its one medium is WiFi.
 */
package standin;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;

import com.norsarel.orderman.communicationservices.CommSession;
import com.norsarel.orderman.communicationservices.MessagingClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@Implements(MessagingClient.class)
public class ShadowMessagingClient {
    /** The setting for the default host, ADDRESS:PORT; loopback and Host.DEFAULT_PORT if unset. */
    public static final String HOST_PROPERTY = "orderman.host";
    private static final long WIFI = 1 << 1;
    private static final AtomicLong handles = new AtomicLong();
    @RealObject
    private MessagingClient client;
    private String name;
    private long disabledMedia;
    /** One session id per host address, and the live link of each. */
    private final Map<String, Long> sessionIds = new HashMap<>();
    private final Map<Long, Link> links = new HashMap<>();

    static long newHandle() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected void createService(String name) {
        this.name = name;
        ReflectionHelpers.setField(client, "nativeObject", newHandle());
    }

    @Implementation
    protected synchronized void destroyService() {
        links.values().forEach(Link::close);
        links.clear();
    }

    @Implementation
    protected void connectToOrdermanHost(Context context) throws IOException {
        String host = System.getProperty(HOST_PROPERTY,
                InetAddress.getLoopbackAddress().getHostAddress() + ":" + Host.DEFAULT_PORT);
        int colon = host.lastIndexOf(':');
        connectWithAddress(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
    }

    @Implementation
    protected synchronized void connectWithAddress(String ip, int port) throws IOException {
        if ((disabledMedia & WIFI) != 0) {
            throw new IOException("WiFi is disabled");
        }
        Link link = new Link(client, ip, port, name);
        if (link.refusal != null) {
            ReflectionHelpers.callInstanceMethod(client, "reportRejection",
                    from(String.class, link.hostName), from(int.class, link.refusalCode),
                    from(String.class, link.refusal));
            return;
        }
        boolean accepted = ReflectionHelpers.callInstanceMethod(client, "onAcceptClientInternal",
                from(String.class, link.hostName));
        if (!accepted) {
            link.reject("Host " + link.hostName + " is not accepted");
            return;
        }
        long id = sessionIds.computeIfAbsent(ip + ":" + port, address -> sessionIds.size() + 1L);
        // The library replaces and invalidates an earlier session with this id.
        long handle = ReflectionHelpers.getField(client, "nativeObject");
        CommSession session = ReflectionHelpers.callInstanceMethod(client, "setupChannel",
                from(long.class, id), from(long.class, handle));
        ((ShadowCommSession) Shadow.extract(session)).link = link;
        Link old = links.put(id, link);
        if (old != null) {
            old.close();
        }
        ReflectionHelpers.callInstanceMethod(client, "onNewSessionInternal",
                from(CommSession.class, session));
        if ((long) ReflectionHelpers.getField(session, "nativeObject") != 0) {
            ReflectionHelpers.callInstanceMethod(session, "onConnectionStatusChangedInternal",
                    from(int.class, 2));
            link.start(session, id);
        }
    }

    /** WiFi (bit 1) drops every live link and makes connects fail; other bits change nothing. */
    @Implementation
    protected synchronized void disableMedia(long nativeStates) {
        disabledMedia = nativeStates;
        if ((nativeStates & WIFI) != 0) {
            links.values().forEach(Link::close);
        }
    }
}
