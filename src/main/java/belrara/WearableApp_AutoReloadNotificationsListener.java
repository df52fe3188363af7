/*
 * Java peer of a broadcast receiver that passes each broadcast to a managed handler through its
 * single native onReceive. Both constructors call the BroadcastReceiver constructor and, for this
 * exact class, activate the managed receiver. The app constructor also gives the managed
 * constructor the application peer.
 */
package belrara;

public class WearableApp_AutoReloadNotificationsListener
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
		mono.android.Runtime.register ("Wearable.Android.WearableApp+AutoReloadNotificationsListener, Wearable.Android", WearableApp_AutoReloadNotificationsListener.class, __md_methods);
	}


	/**
	 * Android can create a receiver itself only through a public constructor with no arguments. In
	 * that case the managed receiver gets no application object.
	 */
	public WearableApp_AutoReloadNotificationsListener ()
	{
		super ();
		if (getClass () == WearableApp_AutoReloadNotificationsListener.class) {
			mono.android.TypeManager.Activate ("Wearable.Android.WearableApp+AutoReloadNotificationsListener, Wearable.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public WearableApp_AutoReloadNotificationsListener (wearable.WearableApp app)
	{
		super ();
		if (getClass () == WearableApp_AutoReloadNotificationsListener.class) {
			// The signature string names the managed application type that the app argument is
			// matched against.
			mono.android.TypeManager.Activate ("Wearable.Android.WearableApp+AutoReloadNotificationsListener, Wearable.Android", "Wearable.Android.WearableApp, Wearable.Android", this, new java.lang.Object[] { app });
		}
	}


	/**
	 * Broadcasts normally arrive on the main thread, so any work the managed handler does here
	 * runs there as well.
	 */
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	/**
	 * Objects pinned by the managed side are held here, duplicates included, until
	 * monodroidClearReferences runs.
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
