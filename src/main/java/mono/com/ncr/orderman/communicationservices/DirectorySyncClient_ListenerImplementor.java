/*
 * Implements the directory sync client's listener by handing each of its three callbacks to a
 * matching native method that the Mono Android runtime binds to managed code. Registration in the
 * static block supplies the method table, and the constructor activates the managed peer for
 * direct instances.
 */
package mono.com.ncr.orderman.communicationservices;

public class DirectorySyncClient_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.norsarel.orderman.communicationservices.DirectorySyncClient.Listener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry pairs one native method below with its JNI signature and managed handler, so
		// the three entries match the three callbacks.
		__md_methods = 
			"n_onDirectoryUnavailable:(Ljava/lang/Exception;)V:GetOnDirectoryUnavailable_Ljava_lang_Exception_Handler:Com.Ncr.Orderman.Communicationservices.DirectorySyncClient/IListenerInvoker, OCSBinding\n" +
			"n_onNotSynchronized:()V:GetOnNotSynchronizedHandler:Com.Ncr.Orderman.Communicationservices.DirectorySyncClient/IListenerInvoker, OCSBinding\n" +
			"n_onSynchronized:()V:GetOnSynchronizedHandler:Com.Ncr.Orderman.Communicationservices.DirectorySyncClient/IListenerInvoker, OCSBinding\n" +
			"";
		mono.android.Runtime.register ("Com.Ncr.Orderman.Communicationservices.DirectorySyncClient+IListenerImplementor, OCSBinding", DirectorySyncClient_ListenerImplementor.class, __md_methods);
	}


	public DirectorySyncClient_ListenerImplementor ()
	{
		super ();
		if (getClass () == DirectorySyncClient_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Ncr.Orderman.Communicationservices.DirectorySyncClient+IListenerImplementor, OCSBinding", "", this, new java.lang.Object[] {  });
	}


	public void onDirectoryUnavailable (java.lang.Exception p0)
	{
		// The exception is passed as is, so the managed side receives the same object.
		n_onDirectoryUnavailable (p0);
	}

	private native void n_onDirectoryUnavailable (java.lang.Exception p0);


	public void onNotSynchronized ()
	{
		// Callbacks without arguments map to the ()V signature in the method table.
		n_onNotSynchronized ();
	}

	private native void n_onNotSynchronized ();


	public void onSynchronized ()
	{
		n_onSynchronized ();
	}

	private native void n_onSynchronized ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it allocated, and a call before any reference was
		// added does nothing.
		if (refList != null)
			refList.clear ();
	}
}
