/*
 * Relays a directory synchronization's progress to managed code: progress updates, completion and
 * failure each go through a Java method that calls its native counterpart, which the Mono Android
 * runtime binds from the registered method table. The constructor activates the managed peer only
 * for direct instances, leaving subclasses to their own activation.
 */
package mono.com.ncr.orderman.communicationservices;

public class DirectorySyncClient_ProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.norsarel.orderman.communicationservices.DirectorySyncClient.ProgressListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The onProgress entry uses the JNI signature (F)V, meaning one float argument and no
		// return value.
		__md_methods = 
			"n_onCompleted:()V:GetOnCompletedHandler:Com.Ncr.Orderman.Communicationservices.DirectorySyncClient/IProgressListenerInvoker, OCSBinding\n" +
			"n_onFailed:(Ljava/lang/Exception;)V:GetOnFailed_Ljava_lang_Exception_Handler:Com.Ncr.Orderman.Communicationservices.DirectorySyncClient/IProgressListenerInvoker, OCSBinding\n" +
			"n_onProgress:(F)V:GetOnProgress_FHandler:Com.Ncr.Orderman.Communicationservices.DirectorySyncClient/IProgressListenerInvoker, OCSBinding\n" +
			"";
		mono.android.Runtime.register ("Com.Ncr.Orderman.Communicationservices.DirectorySyncClient+IProgressListenerImplementor, OCSBinding", DirectorySyncClient_ProgressListenerImplementor.class, __md_methods);
	}


	public DirectorySyncClient_ProgressListenerImplementor ()
	{
		super ();
		if (getClass () == DirectorySyncClient_ProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Ncr.Orderman.Communicationservices.DirectorySyncClient+IProgressListenerImplementor, OCSBinding", "", this, new java.lang.Object[] {  });
	}


	public void onCompleted ()
	{
		n_onCompleted ();
	}

	private native void n_onCompleted ();


	public void onFailed (java.lang.Exception p0)
	{
		n_onFailed (p0);
	}

	private native void n_onFailed (java.lang.Exception p0);


	public void onProgress (float p0)
	{
		// The float is forwarded without range checks or rounding.
		n_onProgress (p0);
	}

	private native void n_onProgress (float p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Duplicates are kept, so adding the same object twice stores it twice.
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
