/*
 * Forwards each message received on a session to a managed listener: onMessageReceived passes the
 * message to a native method, which the Mono Android runtime binds through the table registered in
 * the static block. The constructor activates the managed peer only when this exact class is
 * instantiated.
 */
package mono.com.ncr.orderman.communicationservices;

public class CommSession_MessageListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.norsarel.orderman.communicationservices.CommSession.MessageListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onMessageReceived:(Lcom/norsarel/orderman/communicationservices/Message;)V:GetOnMessageReceived_Lcom_norsarel_orderman_communicationservices_Message_Handler:Com.Ncr.Orderman.Communicationservices.CommSession/IMessageListenerInvoker, OCSBinding\n" +
			"";
		mono.android.Runtime.register ("Com.Ncr.Orderman.Communicationservices.CommSession+IMessageListenerImplementor, OCSBinding", CommSession_MessageListenerImplementor.class, __md_methods);
	}


	public CommSession_MessageListenerImplementor ()
	{
		super ();
		if (getClass () == CommSession_MessageListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Ncr.Orderman.Communicationservices.CommSession+IMessageListenerImplementor, OCSBinding", "", this, new java.lang.Object[] {  });
	}


	public void onMessageReceived (com.norsarel.orderman.communicationservices.Message p0)
	{
		// No checks or copying happen here, so the message object reaches the native side exactly
		// as received.
		n_onMessageReceived (p0);
	}

	private native void n_onMessageReceived (com.norsarel.orderman.communicationservices.Message p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, so an instance that never receives a reference allocates
		// none.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
