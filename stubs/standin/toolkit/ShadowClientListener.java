/*
 * Stand-in for the toolkit runtime's native binding of welvoto.OcsConnector_ClientListener (a
 * Robolectric shadow): n_onNewSession goes to the runtime stand-in.
 */
package standin.toolkit;

import com.norsarel.orderman.communicationservices.CommSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import mono.android.Runtime;
import welvoto.OcsConnector_ClientListener;

@Implements(OcsConnector_ClientListener.class)
public class ShadowClientListener {
    @RealObject
    private OcsConnector_ClientListener listener;

    @Implementation
    protected void n_onNewSession(CommSession session) {
        Runtime.invoke(OcsConnector_ClientListener.class, listener, "n_onNewSession", null,
                session);
    }
}
