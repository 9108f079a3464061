/*
 * Stand-in for the toolkit runtime's native binding of
 * CommSession_ConnectionStateListenerImplementor (a Robolectric shadow):
 * n_onConnectionStateChanged goes to the runtime stand-in.
 */
package standin.toolkit;

import com.norsarel.orderman.communicationservices.CommSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import mono.android.Runtime;
import mono.com.ncr.orderman.communicationservices.CommSession_ConnectionStateListenerImplementor;

@Implements(CommSession_ConnectionStateListenerImplementor.class)
public class ShadowConnectionStateListenerImplementor {
    @RealObject
    private CommSession_ConnectionStateListenerImplementor listener;

    /**
     * Native in the toolkit binding, entering managed code via JNI; here Runtime.invoke runs
     * instead.
     */
    @Implementation
    protected void n_onConnectionStateChanged(CommSession.ConnectionState state) {
        Runtime.invoke(CommSession_ConnectionStateListenerImplementor.class, listener,
                "n_onConnectionStateChanged", null, state);
    }
}
