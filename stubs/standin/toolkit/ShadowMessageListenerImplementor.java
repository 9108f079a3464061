/*
 * Stand-in for the toolkit runtime's native binding of CommSession_MessageListenerImplementor (a
 * Robolectric shadow): n_onMessageReceived goes to the runtime stand-in.
 */
package standin.toolkit;

import com.norsarel.orderman.communicationservices.Message;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import mono.android.Runtime;
import mono.com.ncr.orderman.communicationservices.CommSession_MessageListenerImplementor;

@Implements(CommSession_MessageListenerImplementor.class)
public class ShadowMessageListenerImplementor {
    @RealObject
    private CommSession_MessageListenerImplementor listener;

    @Implementation
    protected void n_onMessageReceived(Message message) {
        Runtime.invoke(CommSession_MessageListenerImplementor.class, listener,
                "n_onMessageReceived", null, message);
    }
}
