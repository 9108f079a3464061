/*
 * Bridges the connection-state listener interface to a managed .NET implementation under the Mono
 * Android runtime, forwarding each state change unchanged to a native method that the runtime
 * binds to managed code. The static block registers the class with its method table before any
 * instance is used, and the constructor then activates the managed peer.
 */
package mono.com.ncr.orderman.communicationservices;

public class CommSession_ConnectionStateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.norsarel.orderman.communicationservices.CommSession.ConnectionStateListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry names a native method, its JNI signature and the managed
		// handler that binds it, and the trailing empty string ends the list.
		__md_methods = 
			"n_onConnectionStateChanged:(Lcom/norsarel/orderman/communicationservices/CommSession$ConnectionState;)V:GetOnConnectionStateChanged_Lcom_norsarel_orderman_communicationservices_CommSession_ConnectionState_Handler:Com.Ncr.Orderman.Communicationservices.CommSession/IConnectionStateListenerInvoker, OCSBinding\n" +
			"";
		mono.android.Runtime.register ("Com.Ncr.Orderman.Communicationservices.CommSession+IConnectionStateListenerImplementor, OCSBinding", CommSession_ConnectionStateListenerImplementor.class, __md_methods);
	}


	public CommSession_ConnectionStateListenerImplementor ()
	{
		super ();
		// Activation runs only when this exact class is instantiated, so a subclass is left to
		// activate its own managed type.
		if (getClass () == CommSession_ConnectionStateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Ncr.Orderman.Communicationservices.CommSession+IConnectionStateListenerImplementor, OCSBinding", "", this, new java.lang.Object[] {  });
	}


	public void onConnectionStateChanged (com.norsarel.orderman.communicationservices.CommSession.ConnectionState p0)
	{
		n_onConnectionStateChanged (p0);
	}

	private native void n_onConnectionStateChanged (com.norsarel.orderman.communicationservices.CommSession.ConnectionState p0);

	/**
	 * Holds objects passed to monodroidAddReference, keeping them reachable from this Java object
	 * until monodroidClearReferences empties the list.
	 */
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
