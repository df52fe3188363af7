/*
 * Application subclass bound to a managed type: the static block registers it with the
 * mono.android runtime, the no-argument constructor activates the managed peer only for this exact
 * class, and refList keeps added objects reachable until cleared.
 */
package wearable;

public class WearableApp
	extends android.app.Application
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Wearable.Android.WearableApp, Wearable.Android", WearableApp.class, __md_methods);
	}


	public WearableApp ()
	{
		super ();
		if (getClass () == WearableApp.class)
			mono.android.TypeManager.Activate ("Wearable.Android.WearableApp, Wearable.Android", "", this, new java.lang.Object[] {  });
	}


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
