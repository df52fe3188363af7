/*
 * Java peer of an abstract managed login activity. The class registers itself with the Mono
 * runtime when loaded. Each constructor passes its arguments to the superclass, then activates the
 * managed object when the instance is exactly this class.
 */
package belrara;

public abstract class OAuth20LoginActivity
	extends belrara.WearableAppActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("Wearable.Android.OAuth20LoginActivity, Wearable.Android", OAuth20LoginActivity.class, __md_methods);
	}


	public OAuth20LoginActivity ()
	{
		super ();
		if (getClass () == OAuth20LoginActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.OAuth20LoginActivity, Wearable.Android", "", this, new java.lang.Object[] {  });
	}


	public OAuth20LoginActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		// The int is handed on as the managed System.Int32 parameter, after super has already
		// received it.
		if (getClass () == OAuth20LoginActivity.class)
			mono.android.TypeManager.Activate ("Wearable.Android.OAuth20LoginActivity, Wearable.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { contentLayoutId });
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
