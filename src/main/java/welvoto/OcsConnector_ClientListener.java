/*
 * Extends the messaging client's listener class so that each new session it reports is handed to
 * managed code through a native method registered with the Mono Android runtime. The constructor
 * activates the managed peer for direct instances only.
 */
package welvoto;

public class OcsConnector_ClientListener
	extends com.norsarel.orderman.communicationservices.MessagingClient.Listener
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onNewSession:(Lcom/norsarel/orderman/communicationservices/CommSession;)V:GetOnNewSession_Lcom_norsarel_orderman_communicationservices_CommSession_Handler\n" +
			"";
		// Registration runs once at class initialization, so the native method is bound before the
		// first onNewSession call can reach it.
		mono.android.Runtime.register ("OCSWrapperClient.OcsConnector+ClientListener, OCSWrapperClient", OcsConnector_ClientListener.class, __md_methods);
	}


	public OcsConnector_ClientListener ()
	{
		super ();
		if (getClass () == OcsConnector_ClientListener.class)
			mono.android.TypeManager.Activate ("OCSWrapperClient.OcsConnector+ClientListener, OCSWrapperClient", "", this, new java.lang.Object[] {  });
	}


	public void onNewSession (com.norsarel.orderman.communicationservices.CommSession p0)
	{
		n_onNewSession (p0);
	}

	private native void n_onNewSession (com.norsarel.orderman.communicationservices.CommSession p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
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
