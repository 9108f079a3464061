/*
 * Stand-in for the toolkit runtime's native binding of DirectorySyncClient_ListenerImplementor (a
 * Robolectric shadow): its three n_ methods go to the runtime stand-in.
 */
package standin.toolkit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import mono.android.Runtime;
import mono.com.ncr.orderman.communicationservices.DirectorySyncClient_ListenerImplementor;

@Implements(DirectorySyncClient_ListenerImplementor.class)
public class ShadowSyncListenerImplementor {
    private static final Class<?> TYPE = DirectorySyncClient_ListenerImplementor.class;
    @RealObject
    private DirectorySyncClient_ListenerImplementor listener;

    /**
     * All three are native in the toolkit binding, reaching managed code via JNI; here
     * Runtime.invoke runs.
     */
    @Implementation
    protected void n_onDirectoryUnavailable(Exception e) {
        Runtime.invoke(TYPE, listener, "n_onDirectoryUnavailable", null, e);
    }

    @Implementation
    protected void n_onNotSynchronized() {
        Runtime.invoke(TYPE, listener, "n_onNotSynchronized", null);
    }

    @Implementation
    protected void n_onSynchronized() {
        Runtime.invoke(TYPE, listener, "n_onSynchronized", null);
    }
}
