/*
 * Stand-in for the toolkit runtime's native binding of
 * DirectorySyncClient_ProgressListenerImplementor (a Robolectric shadow): its three n_ methods go
 * to the runtime stand-in.
 */
package standin.toolkit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import mono.android.Runtime;
import mono.com.ncr.orderman.communicationservices.DirectorySyncClient_ProgressListenerImplementor;

@Implements(DirectorySyncClient_ProgressListenerImplementor.class)
public class ShadowProgressListenerImplementor {
    private static final Class<?> TYPE = DirectorySyncClient_ProgressListenerImplementor.class;
    @RealObject
    private DirectorySyncClient_ProgressListenerImplementor listener;

    /**
     * All three methods are native in the toolkit binding, reaching managed code via JNI; here
     * each calls Runtime.invoke.
     */
    @Implementation
    protected void n_onCompleted() {
        Runtime.invoke(TYPE, listener, "n_onCompleted", null);
    }

    @Implementation
    protected void n_onFailed(Exception e) {
        Runtime.invoke(TYPE, listener, "n_onFailed", null, e);
    }

    @Implementation
    protected void n_onProgress(float fraction) {
        Runtime.invoke(TYPE, listener, "n_onProgress", null, fraction);
    }
}
