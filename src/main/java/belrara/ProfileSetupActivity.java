/*
 * Java peer of a concrete managed activity, so Android can instantiate it directly. Loading the
 * class registers it with the Mono runtime, and constructing exactly this class activates the
 * managed object with the same arguments.
 */
package belrara;

public class ProfileSetupActivity
	extends belrara.WearableAppActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Wearable.Android.ProfileSetupActivity, Wearable.Android", ProfileSetupActivity.class, __md_methods);
	}


	public ProfileSetupActivity ()
	{
		super ();
		if (getClass () == ProfileSetupActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ProfileSetupActivity, Wearable.Android", "", this, new java.lang.Object[] {  });
	}


	public ProfileSetupActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == ProfileSetupActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.ProfileSetupActivity, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	/**
	 * Holds objects that the runtime adds so they stay reachable from this activity; the list is
	 * made on the first add.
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
