/*
 * Abstract activity that extends belrara.WearableAppActivity and binds to a managed type. It is
 * registered with the mono.android runtime when the class loads and activated after the superclass
 * constructor runs. It holds runtime-added references in refList until monodroidClearReferences
 * empties it.
 */
package wearable;

public abstract class NavigationBarActivity
	extends belrara.WearableAppActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Wearable.Android.NavigationBarActivity, Wearable.Android", NavigationBarActivity.class, __md_methods);
	}


	public NavigationBarActivity ()
	{
		super ();
		if (getClass () == NavigationBarActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.NavigationBarActivity, Wearable.Android", "", this, new java.lang.Object[] {  });
	}


	public NavigationBarActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		// The integer reaches the managed constructor as its System.Int32 argument, matching the
		// signature string.
		if (getClass () == NavigationBarActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.NavigationBarActivity, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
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
