/*
 * Abstract androidx Fragment base bound to a managed type in the same way. It is registered when
 * the class loads, with no bridged methods. Its constructors build the Fragment and then activate
 * the managed peer with matching argument types. A lazily created list keeps added objects
 * strongly reachable until cleared.
 */
package rentano;

public abstract class NielsenAppFragment
	extends androidx.fragment.app.Fragment
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Nielsen.Android.NielsenAppFragment, Nielsen.Android", NielsenAppFragment.class, __md_methods);
	}


	public NielsenAppFragment ()
	{
		super ();
		if (getClass () == NielsenAppFragment.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.NielsenAppFragment, Nielsen.Android", "", this, new java.lang.Object[] {  });
	}


	public NielsenAppFragment (int contentLayoutId)
	{
		super (contentLayoutId);
		// The check skips activation for subclasses, whose own constructors do it.
		if (getClass () == NielsenAppFragment.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.NielsenAppFragment, Nielsen.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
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
