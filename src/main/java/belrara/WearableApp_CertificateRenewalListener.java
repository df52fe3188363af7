/*
 * Java peer of a broadcast receiver whose onReceive is implemented in managed code. Each
 * constructor calls the BroadcastReceiver constructor and then, only when the runtime class is
 * exactly this one, activates the managed receiver. The overload that takes the application passes
 * that peer on to the managed constructor.
 */
package belrara;

public class WearableApp_CertificateRenewalListener
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	// Registers the managed type behind this Java peer.
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Wearable.Android.WearableApp+CertificateRenewalListener, Wearable.Android", WearableApp_CertificateRenewalListener.class, __md_methods);
	}


	/**
	 * A public constructor with no arguments is what Android needs to create a receiver on its
	 * own. This one activates the managed object without an application argument.
	 */
	public WearableApp_CertificateRenewalListener ()
	{
		super ();
		if (getClass () == WearableApp_CertificateRenewalListener.class) {
			mono.android.TypeManager.Activate ("Wearable.Android.WearableApp+CertificateRenewalListener, Wearable.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public WearableApp_CertificateRenewalListener (wearable.WearableApp app)
	{
		super ();
		if (getClass () == WearableApp_CertificateRenewalListener.class) {
			mono.android.TypeManager.Activate ("Wearable.Android.WearableApp+CertificateRenewalListener, Wearable.Android", "Wearable.Android.WearableApp, Wearable.Android", this, new java.lang.Object[] { app });
		}
	}


	/**
	 * The Context and Intent reach managed code unchanged, and any action filtering happens in the
	 * managed handler.
	 */
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	/**
	 * Objects added here stay reachable until the list is cleared, and nothing removes a single
	 * entry.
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
