/*
 * Java peer of a broadcast receiver that forwards every received intent to managed code through
 * its single native onReceive. Construction calls the BroadcastReceiver constructor and activates
 * the managed object only for this exact class. The constructor that takes an activity passes that
 * activity peer along, so the managed side can tie the receiver to it.
 */
package belrara;

public class WearableAppActivity_ExternalNavigationClickListener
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
		mono.android.Runtime.register ("Wearable.Android.WearableAppActivity+ExternalNavigationClickListener, Wearable.Android", WearableAppActivity_ExternalNavigationClickListener.class, __md_methods);
	}


	/**
	 * Android can create a receiver itself only through a public constructor with no arguments. In
	 * that case no activity reaches the managed constructor.
	 */
	public WearableAppActivity_ExternalNavigationClickListener ()
	{
		super ();
		if (getClass () == WearableAppActivity_ExternalNavigationClickListener.class) {
			mono.android.TypeManager.Activate ("Wearable.Android.WearableAppActivity+ExternalNavigationClickListener, Wearable.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public WearableAppActivity_ExternalNavigationClickListener (belrara.WearableAppActivity activity)
	{
		super ();
		if (getClass () == WearableAppActivity_ExternalNavigationClickListener.class) {
			// The signature string names the managed activity type that the activity argument is
			// matched against.
			mono.android.TypeManager.Activate ("Wearable.Android.WearableAppActivity+ExternalNavigationClickListener, Wearable.Android", "Wearable.Android.WearableAppActivity, Wearable.Android", this, new java.lang.Object[] { activity });
		}
	}


	/**
	 * The Context and Intent go to managed code as received, and any filtering by action happens
	 * there.
	 */
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	/**
	 * The list is lazily created and may contain duplicates, and clearing it when it was never
	 * created does nothing.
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
