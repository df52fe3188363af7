/*
 * Java-side peer of a managed activity type. Loading the class registers it with the Mono runtime,
 * and constructing it creates the matching managed object. The backtick-2 in the managed name
 * marks a generic type with two type parameters. It adds no methods of its own, so all behaviour
 * comes from WearableAppActivity and the managed side.
 */
package belrara;

public abstract class AbstractHistoryViewPagerActivity_2
	extends belrara.WearableAppActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Empty: the peer declares no native methods, so only the type itself is registered.
		__md_methods = 
			"";
		mono.android.Runtime.register ("Wearable.Android.AbstractHistoryViewPagerActivity`2, Wearable.Android", AbstractHistoryViewPagerActivity_2.class, __md_methods);
	}


	public AbstractHistoryViewPagerActivity_2 ()
	{
		super ();
		// Activation runs only when the object is exactly this class; for a subclass the check
		// fails and nothing is activated here.
		if (getClass () == AbstractHistoryViewPagerActivity_2.class)
			mono.android.TypeManager.Activate ("Wearable.Android.AbstractHistoryViewPagerActivity`2, Wearable.Android", "", this, new java.lang.Object[] {  });
	}


	public AbstractHistoryViewPagerActivity_2 (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == AbstractHistoryViewPagerActivity_2.class)
			mono.android.TypeManager.Activate ("Wearable.Android.AbstractHistoryViewPagerActivity`2, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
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
