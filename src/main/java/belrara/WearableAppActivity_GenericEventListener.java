/*
 * Java peer of a broadcast receiver whose onReceive runs entirely in managed code. Either
 * constructor calls the BroadcastReceiver constructor and, when the runtime class is exactly this
 * one, activates the managed receiver. The activity overload also forwards the activity peer to
 * the managed constructor.
 */
package belrara;

public class WearableAppActivity_GenericEventListener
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
		mono.android.Runtime.register ("Wearable.Android.WearableAppActivity+GenericEventListener, Wearable.Android", WearableAppActivity_GenericEventListener.class, __md_methods);
	}


	/**
	 * The no-argument form is the one Android can use to create the receiver, and it supplies no
	 * activity to the managed side.
	 */
	public WearableAppActivity_GenericEventListener ()
	{
		super ();
		if (getClass () == WearableAppActivity_GenericEventListener.class) {
			mono.android.TypeManager.Activate ("Wearable.Android.WearableAppActivity+GenericEventListener, Wearable.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public WearableAppActivity_GenericEventListener (belrara.WearableAppActivity activity)
	{
		super ();
		if (getClass () == WearableAppActivity_GenericEventListener.class) {
			mono.android.TypeManager.Activate ("Wearable.Android.WearableAppActivity+GenericEventListener, Wearable.Android", "Wearable.Android.WearableAppActivity, Wearable.Android", this, new java.lang.Object[] { activity });
		}
	}


	/**
	 * Which broadcasts arrive depends on the filter used at registration. This method passes each
	 * one to managed code unchanged.
	 */
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	/**
	 * Every object added stays reachable from this receiver until monodroidClearReferences empties
	 * the list.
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
