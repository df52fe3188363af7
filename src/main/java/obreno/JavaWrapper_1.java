/*
 * Java peer for a generic managed type (the `1 suffix marks one type parameter). It overrides no
 * Java methods, so it only registers itself, activates its managed counterpart and holds
 * references for the garbage-collection bridge.
 */
package obreno;

public class JavaWrapper_1
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// An empty method table means no Java method is routed to managed code.
		__md_methods = 
			"";
		mono.android.Runtime.register ("Utils.Android.JavaWrapper`1, Utils", JavaWrapper_1.class, __md_methods);
	}


	public JavaWrapper_1 ()
	{
		super ();
		if (getClass () == JavaWrapper_1.class)
			mono.android.TypeManager.Activate ("Utils.Android.JavaWrapper`1, Utils", "", this, new java.lang.Object[] {  });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
