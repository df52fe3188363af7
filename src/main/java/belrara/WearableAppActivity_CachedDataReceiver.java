/*
 * Java peer of a broadcast receiver whose onReceive is handled entirely in managed code. Both
 * constructors call the BroadcastReceiver constructor and then, for this exact class, activate the
 * managed receiver. The second constructor also passes the activity peer to the managed
 * constructor, which lets the managed receiver be created for a specific activity.
 */
package belrara;

public class WearableAppActivity_CachedDataReceiver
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
		mono.android.Runtime.register ("Wearable.Android.WearableAppActivity+CachedDataReceiver, Wearable.Android", WearableAppActivity_CachedDataReceiver.class, __md_methods);
	}


	/**
	 * Android needs a public no-argument constructor to create a receiver itself. This one
	 * activates the managed object with no activity.
	 */
	public WearableAppActivity_CachedDataReceiver ()
	{
		super ();
		if (getClass () == WearableAppActivity_CachedDataReceiver.class) {
			mono.android.TypeManager.Activate ("Wearable.Android.WearableAppActivity+CachedDataReceiver, Wearable.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public WearableAppActivity_CachedDataReceiver (belrara.WearableAppActivity activity)
	{
		super ();
		if (getClass () == WearableAppActivity_CachedDataReceiver.class) {
			mono.android.TypeManager.Activate ("Wearable.Android.WearableAppActivity+CachedDataReceiver, Wearable.Android", "Wearable.Android.WearableAppActivity, Wearable.Android", this, new java.lang.Object[] { activity });
		}
	}


	/**
	 * The framework delivers a broadcast on the main thread unless the receiver was registered
	 * with a handler, so long managed work here blocks that thread.
	 */
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	/**
	 * Objects added here stay strongly reachable from this receiver until the list is cleared.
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
