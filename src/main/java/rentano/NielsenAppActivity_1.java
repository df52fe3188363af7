/*
 * Abstract FragmentActivity base tied to a generic managed type through the mono.android runtime.
 * Class loading registers it with no bridged methods. Both constructors pass their arguments to
 * FragmentActivity and then activate the managed peer. refList holds whatever objects the runtime
 * adds until they are cleared.
 */
package rentano;

public abstract class NielsenAppActivity_1
	extends androidx.fragment.app.FragmentActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Nielsen.Android.NielsenAppActivity`1, Nielsen.Android", NielsenAppActivity_1.class, __md_methods);
	}


	public NielsenAppActivity_1 ()
	{
		super ();
		if (getClass () == NielsenAppActivity_1.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.NielsenAppActivity`1, Nielsen.Android", "", this, new java.lang.Object[] {  });
	}


	public NielsenAppActivity_1 (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == NielsenAppActivity_1.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.NielsenAppActivity`1, Nielsen.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
	}


	/**
	 * Created on the first add, so clearing before any add does nothing.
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
